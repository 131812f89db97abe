// Stand-in for the Zentaria host's jagged int array, written into kernel options.
package com.zentaria.nativeutil.arrays;

import com.zentaria.nativeutil.GeomBuildOptions;

public class IntJaggedArray {
    private final int[][] values;

    public IntJaggedArray(int[] sizes) {
        values = new int[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            values[i] = new int[sizes[i]];
        }
    }

    public void set(int i, int[] row) {
        values[i] = row;
    }

    public void writeTo(GeomBuildOptions options, String name) {
        options.set(name, values);
    }
}
