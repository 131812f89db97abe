// Stand-in for the Zentaria host's native mesh file reader and writer: parses no format; a read records the call, a write stores the record as text.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.nativeutil.properties.PropSet;

public class MeshImportRunner extends MeshImportResult {
    public MeshImportRunner(String path, double radians, int sdim, PropSet props, MeshLog log, int id) {
        super(path, sdim, "MeshImportRunner", path, radians, sdim, props, id);
    }

    public MeshImportRunner(String path) {
        super(path, 0, "MeshImportRunner", path);
    }

    // No file is parsed, so there are no stored selections.
    public SelectionSerializable[] getSelections() {
        return new SelectionSerializable[0];
    }

    public void write(GeomBuildOptions options, SerializableData[] data, String[] names) {
        NativeObject.writeRecord(path, NativeObject.record("MeshImportRunner.write", path, options, data, names));
    }

    public static void embedIn3D(Mesh mesh, SelectionSerializable[] selections) {
    }

    public static Mesh enrich(Mesh mesh, MeshLog log, GeomBuildOptions options, SelectionSerializable[] selections, MeshErrorLog errors) {
        return new Mesh(NativeObject.record("enrich", mesh, log, selections), mesh.getSDim());
    }
}
