// Stand-in for the Zentaria host's mesh copy kernel: copies nothing; run() makes a mesh that records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class MeshCopyOperation {
    private final String record;
    private final int sdim;
    private Mesh result;

    public MeshCopyOperation(Geom dstGeom, Mesh dstMesh, Geom srcGeom, Mesh srcMesh, GeomBuildOptions opts, MeshLog log) {
        this.record = NativeObject.record("MeshCopyOperation", dstGeom, dstMesh, srcGeom, srcMesh, opts);
        this.sdim = srcMesh == null ? 0 : srcMesh.getSDim();
    }

    public void run() {
        result = new Mesh(record, sdim);
    }

    public Mesh getResult() {
        return result;
    }
}
