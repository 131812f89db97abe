// Stand-in for the Zentaria host's work plane matrix conversion: computes no transform, so there is none to give.
package com.zentaria.nativemph.geom;

public class GeomMatrix {
    public static GeomMatrix create(double[][] matrix) {
        return new GeomMatrix();
    }

    public double[][] toTransform() {
        return new double[0][];
    }
}
