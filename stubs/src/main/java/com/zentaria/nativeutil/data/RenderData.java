// Stand-in for the Zentaria host's rendering data of a geometry object: nothing is rendered, so it bounds nothing.
package com.zentaria.nativeutil.data;

public class RenderData {
    // One drawn object: its renderer and the tag of the object.
    public static class DrawInfo {
        public RenderData renderer;
        public String tag;
    }

    // Nothing is rendered: empty bounds {min u, max u, min v, max v}.
    public float[] computeBounds(double[][] plane, boolean selected, int[] edges, int[] faces) {
        return planeBounds(plane, selected, edges, faces);
    }

    public float[] planeBounds(double[][] plane, boolean flag, Object arg1, Object arg2) {
        return new float[] {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
    }
}
