// Stand-in for the Zentaria host's mesh-to-mesh interpolation matrix: no matrix is computed, so it holds no values.
package com.zentaria.nativemph.mesh;

public class InterpolationMatrix {
    public void scale(double factor) {
    }

    public double[][] getValues() {
        return new double[0][];
    }
}
