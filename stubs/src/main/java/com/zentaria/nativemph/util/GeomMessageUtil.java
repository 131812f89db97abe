// Stand-in for the Zentaria host's geometry messages: entity counts as text; no computed geometry to describe.
package com.zentaria.nativemph.util;

import com.zentaria.nativemph.geom.Geom;

public class GeomMessageUtil {
    public static String entityCountText(int sdim, int dim, int count) {
        return DimensionNames.label(sdim, dim, count);
    }

    // No geometry was computed, so there is nothing to describe.
    public static String[] describeGeometry(String text, Geom geom, boolean flag1, boolean flag2) {
        return new String[0];
    }
}
