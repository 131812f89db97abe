// Stand-in for the Zentaria host's vector property: an array of expressions evaluated to numbers.
package com.zentaria.nativeutil.properties;

public class VectorProp extends ArrayProp {
    public VectorProp(String name, String description, double[] defaultValue) {
        this(name, description, strs(defaultValue), "0", null);
    }

    public VectorProp(String name, String description, double[] defaultValue, PropCheck check) {
        this(name, description, strs(defaultValue), "0", check);
    }

    public VectorProp(String name, String description, String[] defaultValue) {
        this(name, description, defaultValue, "0", null);
    }

    public VectorProp(String name, String description, String[] defaultValue, PropCheck check) {
        this(name, description, defaultValue, "0", check);
    }

    /** A default given as one string of elements separated by spaces or commas ("0, 1"). */
    public VectorProp(String name, String description, String defaultValue) {
        this(name, description, split(defaultValue), "0", null);
    }

    public VectorProp(String name, String description, String defaultValue, PropCheck check) {
        this(name, description, split(defaultValue), "0", check);
    }

    public VectorProp(String name, String description, String[] defaultValue, String elementDefault, PropCheck check) {
        super(name, description, defaultValue, elementDefault, check);
    }

    static String[] split(String value) {
        String v = value.trim();
        return v.isEmpty() ? new String[0] : v.split("\\s*,\\s*|\\s+");
    }

    @Override
    protected boolean isNumeric() {
        return true;
    }
}
