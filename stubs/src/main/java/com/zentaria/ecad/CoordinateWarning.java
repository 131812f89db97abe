// Stand-in for the Zentaria host's ECAD warning at coordinates (no file is parsed, so none is made).
package com.zentaria.ecad;

public class CoordinateWarning {
    private String message;
    private double[] x;
    private double[] y;
    private double[] z;

    public String getMessage() { return message; }
    public double[] getX() { return x; }
    public double[] getY() { return y; }
    public double[] getZ() { return z; }

    // Scales and shifts the coordinates: x' = x * scaling + offset, per axis.
    public void transform(double[] scaling, double[] offset) {
        double[][] c = {x, y, z};
        for (int d = 0; d < Math.min(3, scaling.length); d++) {
            for (int i = 0; i < c[d].length; i++) c[d][i] = c[d][i] * scaling[d] + offset[d];
        }
    }
}
