// Stand-in for the Zentaria host's drawn geometry of an object: nothing is drawn, so every measure is 0.
package com.zentaria.nativeutil.data;

public class RenderDraw {
    public double measure(int dim, int[] entities) {
        return 0;
    }
}
