// Stand-in for the Zentaria host's table property: a string matrix.
package com.zentaria.nativeutil.properties;

public class TableProp extends Property {
    /** An empty table of the given number of columns. */
    public TableProp(String name, String description, int columns) {
        this(name, description, new String[0][], null);
    }

    public TableProp(String name, String description, String[][] defaultValue) {
        this(name, description, defaultValue, null);
    }

    public TableProp(String name, String description, String[][] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    @Override
    protected boolean isArray() {
        return true;
    }
}
