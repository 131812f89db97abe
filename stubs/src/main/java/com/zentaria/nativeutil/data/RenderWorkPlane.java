// Stand-in for the Zentaria host's rendered work plane: holds the plane and its bounds; draws nothing (so keeps no operation to draw).
package com.zentaria.nativeutil.data;

public class RenderWorkPlane {
    public enum WorkPlaneRenderOperation {
        EXTRUDE, REVOLVE
    }

    private final double[][] plane;
    private final float[] bounds;

    public RenderWorkPlane(double[][] plane, float[] bounds) {
        this.plane = plane;
        this.bounds = bounds;
    }

    public double[][] getWorkPlane() { return plane; }
    public double[][] getDefiningPoints() { return plane; }
    public float[] getBounds() { return bounds; }

    public void setOperation(WorkPlaneRenderOperation operation, float[] data) {
    }

    public void setRenderOperation(WorkPlaneRenderOperation operation, float[] data) {
    }
}
