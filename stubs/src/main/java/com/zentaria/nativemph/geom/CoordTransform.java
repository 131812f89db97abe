// Stand-in for the Zentaria host's work plane frame: computes no frame; records how it was made and changed, and has no matrix to give.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.NativeObject;

import java.util.ArrayList;
import java.util.List;

public class CoordTransform {
    private final List<String> steps = new ArrayList<>();

    private CoordTransform(String record) {
        steps.add(record);
    }

    public CoordTransform(double[] origin, double[] yDirection, double[] zDirection) {
        this(NativeObject.record("CoordTransform", origin, yDirection, zDirection));
    }

    public static CoordTransform identity() {
        return new CoordTransform(NativeObject.record("identity"));
    }

    public static CoordTransform create(double[][] matrix) {
        return new CoordTransform(NativeObject.record("create", (Object) matrix));
    }

    // No frame is computed, so there is no matrix to give.
    public static double[][] fromTransform(double[][] transform) {
        return new double[0][];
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

    public double[] toLocal(double[] point) { return new double[0]; }
    public double[] projectToPlane(double[] point) { return new double[0]; }
    public double[][] toMatrix(double scale) { return new double[0][]; }

    @Override
    public String toString() {
        return String.join(".", steps);
    }
}
