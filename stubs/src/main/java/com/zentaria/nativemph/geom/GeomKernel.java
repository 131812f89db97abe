// Stand-in for the Zentaria host's kernel interface of meshes and geometry objects (boundary mapping).
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;

public interface GeomKernel {
    void computeMapping(GeomBuildOptions options, GeomBuildOptions results, boolean flag);
}
