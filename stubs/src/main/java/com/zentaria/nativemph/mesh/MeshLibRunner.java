// Stand-in for the Zentaria host's mesher: meshes nothing; run() makes a mesh that records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class MeshLibRunner {
    private final String record;
    private final int sdim;
    private final GeomBuildOptions log;
    private Mesh result;

    public MeshLibRunner(Mesh mesh, Geom geom, GeomBuildOptions options, GeomBuildOptions log, MeshLibOperation operation) {
        this.record = NativeObject.record("MeshLibRunner", operation, mesh, geom, options);
        this.sdim = geom != null ? geom.getSDim() : mesh != null ? mesh.getSDim() : 0;
        this.log = log;
    }

    public static MeshLibRunner run(Mesh mesh, Geom geom, GeomBuildOptions options, GeomBuildOptions log, MeshLibOperation operation) {
        MeshLibRunner runner = new MeshLibRunner(mesh, geom, options, log, operation);
        runner.run();
        return runner;
    }

    public static MeshLibRunner buildMesh(Mesh mesh, Geom geom, GeomBuildOptions options, GeomBuildOptions log, MeshLibOperation operation) {
        return run(mesh, geom, options, log, operation);
    }

    /** Makes the result mesh; the log reports no meshed domains (per dimension), as nothing is meshed. */
    public void run() {
        result = new Mesh(record, sdim);
        if (log != null && !log.has("mesheddom")) {
            log.put("mesheddom", new int[sdim + 1]);
        }
    }

    public Mesh getMesh() { return result; }
    public Mesh getResult() { return result; }
    public Mesh getResultMesh() { return result; }
}
