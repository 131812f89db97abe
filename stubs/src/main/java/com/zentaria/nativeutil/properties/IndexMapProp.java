// Stand-in for the Zentaria host's index map property: one integer array per entity level.
package com.zentaria.nativeutil.properties;

public class IndexMapProp extends DoubleMatrixProp {
    public IndexMapProp(String name, String description, int levels, String elementDefault, PropCheck check) {
        super(name, description, filled(levels, elementDefault), check);
    }

    private static String[][] filled(int levels, String value) {
        String[][] v = new String[levels][];
        for (int i = 0; i < levels; i++) {
            v[i] = new String[] {value};
        }
        return v;
    }
}
