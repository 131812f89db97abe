// Stand-in for the Zentaria host's CAD midsurface kernel: computes nothing; the result records the call.
package com.zentaria.nativemph.operations;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class GeomRepairer {
    public static Geom3[] createMidsurface(Geom geom, GeomBuildOptions options, GeomBuildOptions results) {
        return new Geom3[] {new Geom3(NativeObject.record("createMidsurface", geom, options))};
    }
}
