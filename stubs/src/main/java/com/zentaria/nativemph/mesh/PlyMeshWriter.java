// Stand-in for the Zentaria host's PLY mesh writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;

public class PlyMeshWriter {
    private final String path;
    private final String record;

    public PlyMeshWriter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        this.path = path;
        this.record = NativeObject.record("PlyMeshWriter", MeshImportResult.withValues(path, radians, sdim, id, props));
    }

    public void write(GeomBuildOptions options, Mesh mesh) {
        NativeObject.writeRecord(path, record, NativeObject.record("write", options, mesh));
    }
}
