// Stand-in for the Zentaria host's jagged double array, written into kernel options.
package com.zentaria.nativeutil.arrays;

import com.zentaria.nativeutil.GeomBuildOptions;

public class DoubleJaggedArray {
    private final double[][] values;

    public DoubleJaggedArray(int[] sizes) {
        values = new double[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            values[i] = new double[sizes[i]];
        }
    }

    public void set(int i, double[] row) {
        values[i] = row;
    }

    public void writeTo(GeomBuildOptions options, String name, boolean flag) {
        options.set(name, values);
    }
}
