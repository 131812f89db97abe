// Stand-in for the Zentaria host's axis helpers: a vector perpendicular to an axis, and keeping an axis vector in step with its type.
package com.zentaria.core.coordinates;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.PropFeature;

public final class AxisUtil {
    /** A unit vector perpendicular to the axis. */
    public static double[] perpendicularVector(double[] axis) {
        double[] a = axis;
        double[] helper = Math.abs(a[0]) <= Math.abs(a[1]) && Math.abs(a[0]) <= Math.abs(a[2]) ? new double[] {1, 0, 0}
                : Math.abs(a[1]) <= Math.abs(a[2]) ? new double[] {0, 1, 0} : new double[] {0, 0, 1};
        double[] p = {a[1] * helper[2] - a[2] * helper[1], a[2] * helper[0] - a[0] * helper[2], a[0] * helper[1] - a[1] * helper[0]};
        double n = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        return new double[] {p[0] / n, p[1] / n, p[2] / n};
    }

    /** Sets the axis vector (ax3) and its spherical angles (ax2) to the axis its type (axistype: x, y, z) names. */
    public static void updateAxisProperties(PropFeature feature) {
        updateAxisProperties(feature, "");
    }

    /** The same for the properties named with the prefix (the rotation properties' axis). */
    public static void updateAxisProperties(PropFeature feature, String prefix) {
        if (!feature.hasProperty(prefix + "axistype") || !feature.hasProperty(prefix + "ax3")) {
            return;
        }
        switch (feature.getString(prefix + "axistype")) {
            case "x":
                feature.set(prefix + "ax3", new String[] {"1", "0", "0"});
                setAngles(feature, prefix, 90, 0);
                break;
            case "y":
                feature.set(prefix + "ax3", new String[] {"0", "1", "0"});
                setAngles(feature, prefix, 90, 90);
                break;
            case "z":
                feature.set(prefix + "ax3", new String[] {"0", "0", "1"});
                setAngles(feature, prefix, 0, 0);
                break;
            default:
                break;
        }
    }

    // The spherical angles (theta from the z-axis, phi from the x-axis, in degrees), in the sequence's angular unit.
    private static void setAngles(PropFeature feature, String prefix, double theta, double phi) {
        if (feature.hasProperty(prefix + "ax2")) {
            double f = feature instanceof GeomFeature ? ((GeomFeature) feature).getSequence().getRotation(Math.PI / 180) : 1;
            feature.set(prefix + "ax2", new double[] {theta * f, phi * f});
        }
    }
}
