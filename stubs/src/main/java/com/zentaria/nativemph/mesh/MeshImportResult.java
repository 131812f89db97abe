// Stand-in for the Zentaria host's mesh file reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public abstract class MeshImportResult {
    final String path;
    private final String record;
    private final int sdim;
    private Mesh[] meshes = new Mesh[0];

    protected MeshImportResult(String path, int sdim, String call, Object... args) {
        this.path = path;
        this.sdim = sdim;
        this.record = NativeObject.record(call, withValues(args));
    }

    // A mesh file reader or writer reads its options from a property set: the record holds their values.
    static Object[] withValues(Object... args) {
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] instanceof PropSet) {
                GeomBuildOptions options = new GeomBuildOptions();
                ((PropSet) out[i]).toProp(options);
                out[i] = options;
            }
        }
        return out;
    }

    // Refuses a missing file as the host would; otherwise the result is one mesh that records the reader call.
    public void run() {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        meshes = new Mesh[] {new Mesh(record, sdim)};
    }

    public Mesh[] getMeshes() {
        return meshes;
    }

    public MeshErrorLog getErrorLog() {
        return new MeshErrorLog();
    }

    // The host's default values of the mesh import options are not known to the stand-in: 0.
    public static double getDefault(String name, boolean is3d) {
        return 0;
    }

    public static double lookupDouble(String name, boolean is3d) {
        return 0;
    }

    public static void addFaceOptions(double radians, boolean is3d, PropSet props, GeomBuildOptions options) {
    }

    public static void initOptions(double radians, boolean is3d, int sdim, int id, PropSet props, MeshLog log) {
    }
}
