// Stand-in for the Zentaria host's two-level jagged array of int groups, written into kernel options.
package com.zentaria.nativeutil.arrays;

import com.zentaria.nativeutil.GeomBuildOptions;

public class ArraySizeSync {
    private final int[][][] values;

    // sizes[i][j]: the size of group j of item i.
    public ArraySizeSync(int[][] sizes) {
        values = new int[sizes.length][][];
        for (int i = 0; i < sizes.length; i++) {
            values[i] = new int[sizes[i].length][];
            for (int j = 0; j < sizes[i].length; j++) {
                values[i][j] = new int[sizes[i][j]];
            }
        }
    }

    // index = {item, group}
    public void set(int[] index, int[] group) {
        values[index[0]][index[1]] = group;
    }

    public void writeTo(GeomBuildOptions options, String name) {
        options.set(name, values);
    }
}
