// Stand-in for the Zentaria host's rendered work plane: holds the plane, its bounds and the operation to draw on it; draws nothing.
package com.zentaria.nativeutil.data;

public class RenderWorkPlane {
    public enum WorkPlaneRenderOperation {
        EXTRUDE, REVOLVE
    }

    private final double[][] plane;
    private final float[] bounds;
    private WorkPlaneRenderOperation operation;
    private float[] operationData;

    public RenderWorkPlane(double[][] plane, float[] bounds) {
        this.plane = plane;
        this.bounds = bounds;
    }

    public double[][] getWorkPlane() { return plane; }
    public double[][] getDefiningPoints() { return plane; }
    public float[] getBounds() { return bounds; }

    public void setOperation(WorkPlaneRenderOperation operation, float[] data) {
        this.operation = operation;
        this.operationData = data;
    }

    public void setRenderOperation(WorkPlaneRenderOperation operation, float[] data) {
        setOperation(operation, data);
    }
}
