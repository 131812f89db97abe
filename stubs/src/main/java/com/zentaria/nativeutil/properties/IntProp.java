// Stand-in for the Zentaria host's integer property.
package com.zentaria.nativeutil.properties;

public class IntProp extends Property {
    public IntProp(String name, String description, int defaultValue) {
        this(name, description, defaultValue, null);
    }

    public IntProp(String name, String description, int defaultValue, PropCheck check) {
        super(name, description, new String[][] {{Integer.toString(defaultValue)}}, check);
    }

    public IntProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, new String[][] {{defaultValue}}, check);
    }

    @Override
    protected boolean isNumeric() {
        return true;
    }

    /** The stored value's number, read from the value itself (a kind may show it otherwise through getString). */
    @Override
    public double getDouble() {
        String[] v = getStringArray();
        return evaluate(v.length == 0 ? "" : v[0]);
    }
}
