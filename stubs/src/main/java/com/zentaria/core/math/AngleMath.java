// Stand-in for the Zentaria host's angle helpers.
package com.zentaria.core.math;

public final class AngleMath {
    /** The angle moved by whole turns into [lower, lower + 2 pi). */
    public static double normalizeAngle(double angle, double lower) {
        double twoPi = 2 * Math.PI;
        double a = (angle - lower) % twoPi;
        if (a < 0) {
            a += twoPi;
        }
        return lower + a;
    }
}
