// Stand-in for the Zentaria host's work plane frame: computes no frame; records how it was made and changed, and gives back what it was made from.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.NativeObject;

import java.util.ArrayList;
import java.util.List;

public class CoordTransform {
    private final List<String> steps = new ArrayList<>();
    // The matrix the frame was made from (the plug-in's own values, a column per point or vector, as the plug-in's work
    // plane matrices are laid out); none for the identity. The steps are recorded, not applied.
    private final double[][] madeFrom;

    private CoordTransform(String record, double[][] madeFrom) {
        steps.add(record);
        this.madeFrom = copy(madeFrom);
    }

    public CoordTransform(double[] origin, double[] yDirection, double[] zDirection) {
        this(NativeObject.record("CoordTransform", origin, yDirection, zDirection), new double[][] {
            {origin[0], yDirection[0], zDirection[0]}, {origin[1], yDirection[1], zDirection[1]}, {origin[2], yDirection[2], zDirection[2]}});
    }

    public static CoordTransform identity() {
        return new CoordTransform(NativeObject.record("identity"), new double[0][]);
    }

    public static CoordTransform create(double[][] matrix) {
        return new CoordTransform(NativeObject.record("create", (Object) matrix), matrix);
    }

    // No frame is computed: the transform given is given back.
    public static double[][] fromTransform(double[][] transform) {
        return copy(transform);
    }

    private static double[][] copy(double[][] m) {
        double[][] c = new double[m.length][];
        for (int i = 0; i < m.length; i++) {
            c[i] = m[i].clone();
        }
        return c;
    }

    private void step(String call, Object... args) {
        steps.add(NativeObject.record(call, args));
    }

    public void cycleAxes() { step("cycleAxes"); }
    public void swapAxes() { step("swapAxes"); }
    public void reverse() { step("reverse"); }
    public void offset(double distance) { step("offset", distance); }
    public void offsetThrough(double[] point) { step("offsetThrough", point); }
    public void translate(double[] displacement) { step("translate", displacement); }
    public void rotate(double angle) { step("rotate", angle); }
    public void tilt(double angle) { step("tilt", angle); }
    public void setXAxis(double[] axis) { step("setXAxis", axis); }
    public void alignTo(double[] direction) { step("alignTo", direction); }

    // Nothing is computed: a point is given back as it came, the matrix is the one the frame was made from.
    public double[] toLocal(double[] point) { return point.clone(); }
    public double[] projectToPlane(double[] point) { return point.clone(); }
    public double[][] toMatrix(double scale) { return copy(madeFrom); }

    @Override
    public String toString() {
        return String.join(".", steps);
    }
}
