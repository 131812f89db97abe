// Stand-in for the Zentaria host's matrix property: a matrix of expressions.
package com.zentaria.nativeutil.properties;

public class MatrixProp extends Property {
    public MatrixProp(String name, String description, String[][] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    @Override
    protected boolean isArray() {
        return true;
    }
}
