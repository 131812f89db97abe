// Stand-in for the Zentaria host's ECAD warning at coordinates (no file is parsed, so none is made).
package com.zentaria.ecad;

public class CoordinateWarning {
    private final String message;
    private final double[] x;
    private final double[] y;
    private final double[] z;

    CoordinateWarning(String message, double[] x, double[] y, double[] z) {
        this.message = message;
        this.x = x;
        this.y = y;
        this.z = z;
    }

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
