// Stand-in for the Zentaria host's matrix property: rows of expressions evaluated to numbers.
package com.zentaria.nativeutil.properties;

public class DoubleMatrixProp extends MatrixProp {
    public DoubleMatrixProp(String name, String description, double[][] defaultValue) {
        this(name, description, strs(defaultValue), null);
    }

    public DoubleMatrixProp(String name, String description, double[][] defaultValue, PropCheck check) {
        this(name, description, strs(defaultValue), check);
    }

    public DoubleMatrixProp(String name, String description, String[][] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    /** A matrix whose rows have the given number of columns (the rows of the default have it already). */
    public DoubleMatrixProp(String name, String description, int columns, String[][] defaultValue, PropCheck check) {
        this(name, description, defaultValue, check);
    }

    /** The element default is what the host's table gives new elements (no table is edited here). */
    public DoubleMatrixProp(String name, String description, String[][] defaultValue, String elementDefault, PropCheck check) {
        this(name, description, defaultValue, check);
    }

    @Override
    protected boolean isNumeric() {
        return true;
    }
}
