// Stand-in for the Zentaria host's CAD loft kernel: lofts nothing; the result records the call.
package com.zentaria.nativemph.kernel;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class GeomRepairer {
    public static Geom3[] loft(Geom[] profiles, int[] ids, int[] startEntities, int[] endEntities, int[] startGuides, int[] endGuides,
                               GeomBuildOptions options, GeomBuildOptions results) {
        return new Geom3[] {new Geom3(NativeObject.record("loft", profiles, ids, startEntities, endEntities, startGuides, endGuides, options))};
    }
}
