// Stand-in for the Zentaria host's list of allowed values with their descriptions; refuses any other value.
package com.zentaria.nativeutil.properties;

import java.util.Arrays;

public class PropChoices extends PropCheck {
    private final String[] values;
    private final String[] descriptions;
    /** Told of each value that a subclass checks (none unless the host sets one). */
    protected ValueListener valueListener;

    /** No fixed list: a subclass gives the allowed values. */
    public PropChoices() {
        this(new String[0], new String[0]);
    }

    public PropChoices(String[] values, String[] descriptions) {
        this.values = values;
        this.descriptions = descriptions;
    }

    @Override
    public String[] getAllowedValues() {
        return values.clone();
    }

    public String[] getDescriptions() {
        return descriptions.clone();
    }

    @Override
    public boolean isValid(String value) {
        return Arrays.asList(getAllowedValues()).contains(value);
    }

    @Override
    public String[] describeValid() {
        return getAllowedValues();
    }
}
