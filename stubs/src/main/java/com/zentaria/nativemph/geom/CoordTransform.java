// Stand-in for the Zentaria host's work plane frame: an origin and three orthonormal axes, changed by the plug-in's steps, given back as the plug-in's work plane matrix.
package com.zentaria.nativemph.geom;

import com.zentaria.util.exceptions.WorkPlaneException;

public class CoordTransform {
    // The frame: origin, local x-, y- and z-axis (the plane's normal), in global coordinates. None (null) when it was
    // made from a matrix that holds no frame (the stand-in's face and edge frames are not computed): the steps then
    // change nothing and the matrix given back is the empty one it was made from.
    private double[] o;
    private double[] x;
    private double[] y;
    private double[] z;

    private CoordTransform() {
    }

    /** The frame at the origin whose x-axis has the first direction and whose y-axis lies towards the second. */
    public CoordTransform(double[] origin, double[] xDirection, double[] yDirection) {
        double[] ex = norm(xDirection) == 0 ? xDirection : scale(xDirection, 1 / norm(xDirection));
        double[] ey = sub(yDirection, scale(ex, dot(yDirection, ex)));
        if (norm(ex) == 0 || norm(ey) <= 1e-10 * norm(yDirection)) {
            throw new WorkPlaneException("Points_do_not_span_a_plane");
        }
        o = origin.clone();
        x = ex;
        y = scale(ey, 1 / norm(ey));
        z = cross(x, y);
    }

    public static CoordTransform identity() {
        return new CoordTransform(new double[3], new double[] {1, 0, 0}, new double[] {0, 1, 0});
    }

    /** The frame through three points given as the matrix's columns: the origin, a point on the x-axis, a point towards y. */
    public static CoordTransform create(double[][] matrix) {
        if (matrix.length < 3 || matrix[0].length < 3) {
            return new CoordTransform();
        }
        double[] origin = column(matrix, 0);
        return new CoordTransform(origin, sub(column(matrix, 1), origin), sub(column(matrix, 2), origin));
    }

    /** The work plane matrix of a homogeneous transform (columns x-, y-, z-axis, origin; last row 0 0 0 1). */
    public static double[][] fromTransform(double[][] transform) {
        double[] origin = column(transform, 3);
        return matrix(origin, add(origin, column(transform, 0)), add(origin, column(transform, 1)));
    }

    /** The frame's axes turn x to y, y to z, z to x: the xy-plane becomes the zx-plane, the zx-plane the yz-plane. */
    public void cycleAxes() {
        if (o != null) {
            double[] t = z;
            z = y;
            y = x;
            x = t;
        }
    }

    /** The x- and y-axis swap; the normal turns over. */
    public void swapAxes() {
        if (o != null) {
            double[] t = x;
            x = y;
            y = t;
            z = scale(z, -1);
        }
    }

    /** The normal turns over (and the y-axis with it). */
    public void reverse() {
        if (o != null) {
            y = scale(y, -1);
            z = scale(z, -1);
        }
    }

    /** Moves the plane along its normal. */
    public void offset(double distance) {
        if (o != null) {
            o = add(o, scale(z, distance));
        }
    }

    /** Moves the plane along its normal until it goes through the point. */
    public void offsetThrough(double[] point) {
        if (o != null) {
            offset(dot(sub(point, o), z));
        }
    }

    /** Moves the origin by a displacement in local coordinates (x, y and, where given, z). */
    public void translate(double[] displacement) {
        if (o != null) {
            double[][] axes = {x, y, z};
            for (int i = 0; i < displacement.length && i < 3; i++) {
                o = add(o, scale(axes[i], displacement[i]));
            }
        }
    }

    /** Turns the plane's axes about its normal by the angle (radians). */
    public void rotate(double angle) {
        if (o != null) {
            double[] nx = add(scale(x, Math.cos(angle)), scale(y, Math.sin(angle)));
            y = add(scale(x, -Math.sin(angle)), scale(y, Math.cos(angle)));
            x = nx;
        }
    }

    /** Turns the plane about its local y-axis by the angle (radians): the x-axis towards the normal. */
    public void tilt(double angle) {
        if (o != null) {
            double[] nx = add(scale(x, Math.cos(angle)), scale(z, Math.sin(angle)));
            z = add(scale(x, -Math.sin(angle)), scale(z, Math.cos(angle)));
            x = nx;
        }
    }

    /** Turns the plane about its normal so that its x-axis has the direction given in local coordinates (x, y). */
    public void setXAxis(double[] axis) {
        if (o != null) {
            double[] nx = add(scale(x, axis[0]), scale(y, axis[1]));
            y = cross(z, nx);
            x = nx;
        }
    }

    /** Turns the plane about its local y-axis so that its x-axis has the direction given by local (x, z) coordinates. */
    public void alignTo(double[] direction) {
        if (o != null) {
            double[] nx = add(scale(x, direction[0]), scale(z, direction[1]));
            z = cross(nx, y);
            x = nx;
        }
    }

    /** The local coordinates (x, y) of a point's projection onto the plane. */
    public double[] toLocal(double[] point) {
        return o == null ? point.clone() : new double[] {dot(sub(point, o), x), dot(sub(point, o), y)};
    }

    /** The local coordinates (x, z) of a point's projection onto the plane through the origin normal to the y-axis. */
    public double[] projectToPlane(double[] point) {
        return o == null ? point.clone() : new double[] {dot(sub(point, o), x), dot(sub(point, o), z)};
    }

    /** The plug-in's work plane matrix: the origin, the points at the given distance along the x- and the y-axis, as columns. */
    public double[][] toMatrix(double scale) {
        if (o == null) {
            return new double[0][];
        }
        double s = scale > 0 ? scale : 1;
        return matrix(o, add(o, scale(x, s)), add(o, scale(y, s)));
    }

    // The frame as a homogeneous transform (see GeomMatrix.toTransform).
    double[][] toTransform() {
        return new double[][] {{x[0], y[0], z[0], o[0]}, {x[1], y[1], z[1], o[1]}, {x[2], y[2], z[2], o[2]}, {0, 0, 0, 1}};
    }

    static double[] column(double[][] m, int j) {
        return new double[] {m[0][j], m[1][j], m[2][j]};
    }

    static double[][] matrix(double[] c0, double[] c1, double[] c2) {
        return new double[][] {{c0[0], c1[0], c2[0]}, {c0[1], c1[1], c2[1]}, {c0[2], c1[2], c2[2]}};
    }

    static double[] add(double[] a, double[] b) {
        return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] scale(double[] a, double s) {
        return new double[] {a[0] * s, a[1] * s, a[2] * s};
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
