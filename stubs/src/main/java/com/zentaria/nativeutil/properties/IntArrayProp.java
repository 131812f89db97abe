// Stand-in for the Zentaria host's integer array property.
package com.zentaria.nativeutil.properties;

public class IntArrayProp extends DoubleMatrixProp {
    public IntArrayProp(String name, String description, int[] defaultValue) {
        this(name, description, defaultValue, null);
    }

    public IntArrayProp(String name, String description, int[] defaultValue, PropCheck check) {
        super(name, description, new String[][] {strs(defaultValue)}, check);
    }
}
