// Stand-in for the Zentaria host's vector helpers.
package com.zentaria.nativemph.util;

public class VectorUtil {
    // The unit vector of the spherical angles {theta (from the z axis), phi (in the xy-plane from the x axis)}.
    public static double[] sphericalToUnit(double[] angles) {
        double theta = angles[0];
        double phi = angles[1];
        return new double[] {Math.sin(theta) * Math.cos(phi), Math.sin(theta) * Math.sin(phi), Math.cos(theta)};
    }
}
