// Stand-in for the Zentaria host's length match check: an array as long as another property's array.
package com.zentaria.nativeutil.properties;

public class LengthMatchCheck extends PropCheck {
    private final Property other;

    public LengthMatchCheck(Property other) {
        this.other = other;
    }

    @Override
    public boolean isValid(String[] values) {
        return values.length == other.getStringArray().length;
    }

    @Override
    public String[] describeValid() {
        return new String[] {other.getStringArray().length + " element(s), as " + other.getName()};
    }
}
