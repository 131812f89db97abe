// Stand-in for the Zentaria host's NASTRAN mesh writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;

public class NastranMeshWriter {
    private final String path;
    private final String record;

    public NastranMeshWriter(String path, double scale, PropSet props, MeshLog log, boolean flag, int sdim, int id) {
        this.path = path;
        this.record = NativeObject.record("NastranMeshWriter", MeshImportResult.withValues(path, scale, props, flag, sdim, id));
    }

    public void write(GeomBuildOptions options, Mesh mesh) {
        NativeObject.writeRecord(path, record, NativeObject.record("write", options, mesh));
    }
}
