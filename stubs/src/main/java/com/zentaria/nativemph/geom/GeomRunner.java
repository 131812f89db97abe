// Stand-in for the Zentaria host's mesh-to-geometry kernel: computes nothing; run() makes a geometry that records the call and counts the mesh's entities.
package com.zentaria.nativemph.geom;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class GeomRunner {
    private final Mesh mesh;
    private final String record;
    private Geom result;

    public GeomRunner(Mesh mesh, GeomBuildOptions options) {
        this.mesh = mesh;
        this.record = NativeObject.record("GeomRunner", mesh, options);
    }

    public void run() {
        result = Geom.ofSDim(mesh.getSDim(), record).withCounts(mesh.getEntityCounts());
    }

    public Geom getResult() {
        return result;
    }
}
