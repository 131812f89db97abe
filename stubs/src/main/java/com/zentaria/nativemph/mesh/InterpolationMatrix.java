// Stand-in for the Zentaria host's mesh-to-mesh interpolation matrix: holds the values that an evaluation put on it (none otherwise), scaled as asked.
package com.zentaria.nativemph.mesh;

import java.util.Arrays;

public class InterpolationMatrix {
    private double[][] values = new double[0][];

    public void scale(double factor) {
        for (double[] row : values) {
            for (int i = 0; i < row.length; i++) {
                row[i] *= factor;
            }
        }
    }

    public double[][] getValues() {
        return values.clone();
    }

    /** Sets the values (the extended mesh's evaluation fills the matrix it is handed). */
    public void setValues(double[][] values) {
        this.values = values;
    }

    @Override
    public String toString() {
        return "InterpolationMatrix(" + Arrays.deepToString(values) + ")";
    }
}
