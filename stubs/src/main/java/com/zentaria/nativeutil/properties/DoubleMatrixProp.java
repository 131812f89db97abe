// Stand-in for the Zentaria host's matrix property: rows of expressions evaluated to numbers.
package com.zentaria.nativeutil.properties;

public class DoubleMatrixProp extends Property {
    /** The value that new elements of the matrix get. */
    private final String elementDefault;

    public DoubleMatrixProp(String name, String description, double[][] defaultValue) {
        this(name, description, strs(defaultValue), "0", null);
    }

    public DoubleMatrixProp(String name, String description, double[][] defaultValue, PropCheck check) {
        this(name, description, strs(defaultValue), "0", check);
    }

    public DoubleMatrixProp(String name, String description, String[][] defaultValue, PropCheck check) {
        this(name, description, defaultValue, "0", check);
    }

    /** A matrix whose rows have the given number of columns (the rows of the default have it already). */
    public DoubleMatrixProp(String name, String description, int columns, String[][] defaultValue, PropCheck check) {
        this(name, description, defaultValue, "0", check);
    }

    public DoubleMatrixProp(String name, String description, String[][] defaultValue, String elementDefault, PropCheck check) {
        super(name, description, defaultValue, check);
        this.elementDefault = elementDefault;
    }

    @Override
    protected boolean isNumeric() {
        return true;
    }

    @Override
    protected boolean isArray() {
        return true;
    }
}
