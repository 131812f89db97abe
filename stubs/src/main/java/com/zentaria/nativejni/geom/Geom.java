// Stand-in for the Zentaria host's native peer of a geometry object: holds the record of its geometry; renders nothing.
package com.zentaria.nativejni.geom;

import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class Geom extends NativeObject {
    public Geom(String record) {
        super(record);
    }

    // No rendering data is computed by the stand-in.
    public void assembleRenderingMeshCache(Geom[] inputs, GeomManager manager, GeomBuildOptions options) {
    }
}
