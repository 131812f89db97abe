// Stand-in for the Zentaria host's CAD kernel operations and CAD length units: runs no CAD kernel; records each call on the geometry.
package com.zentaria.nativemph.cad;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;

public class GeomRepairer {
    // The CAD length units by code, with their size in meters.
    public static final String[] unitNames = {"m", "km", "dm", "cm", "mm", "um", "nm", "in", "ft", "yd", "mi", "mil"};
    public static final double[] unitScales = {1, 1e3, 0.1, 0.01, 1e-3, 1e-6, 1e-9, 0.0254, 0.3048, 0.9144, 1609.344, 2.54e-5};

    public static void filletChamfer(Geom geom, int[] entities, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("filletChamfer", entities, options);
    }

    public static void thicken(Geom geom, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("thicken", options);
    }

    public static void capFaces(Geom geom, int[] faces, GeomBuildOptions options) {
        geom.addRecord("capFaces", faces, options);
    }
}
