// Stand-in for the Zentaria host's mesh copy kernel: copies nothing; run() makes a mesh that records the call and logs the target entities as meshed.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class MeshCopyOperation {
    private final String record;
    private final int sdim;
    private final Geom geom;
    private final GeomBuildOptions opts;
    private final MeshLog log;
    private Mesh result;

    public MeshCopyOperation(Geom dstGeom, Mesh dstMesh, Geom srcGeom, Mesh srcMesh, GeomBuildOptions opts, MeshLog log) {
        this.record = NativeObject.record("MeshCopyOperation", dstGeom, dstMesh, srcGeom, srcMesh, opts);
        this.sdim = srcMesh == null ? 0 : srcMesh.getSDim();
        this.geom = dstGeom != null ? dstGeom : srcGeom;
        this.opts = opts;
        this.log = log;
    }

    /** Makes the result mesh; the log flags, per dimension and entity, the target entities (zero-based) as meshed. */
    public void run() {
        result = new Mesh(record, sdim);
        if (log != null && !log.has("mesheddom")) {
            int[] counts = geom == null ? new int[0] : geom.getEntityCounts();
            int[][] meshed = new int[sdim + 1][];
            for (int d = 0; d <= sdim; d++) {
                meshed[d] = new int[d < counts.length ? counts[d] : 0];
            }
            int dim = opts.getInt("copydimension");
            for (int e : opts.getIntArray("target")) {
                if (dim >= 0 && dim <= sdim && e >= 0 && e < meshed[dim].length) {
                    meshed[dim][e] = 1;
                }
            }
            log.put("mesheddom", meshed);
        }
    }

    public Mesh getResult() {
        return result;
    }
}
