// Stand-in for the Zentaria host's native mesh file reader and writer: parses no format; a read records the call, a write stores the record as text.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MeshImportRunner extends MeshImportResult {
    private final String path;

    public MeshImportRunner(String path, double radians, int sdim, PropSet props, MeshLog log, int id) {
        super(path, sdim, "MeshImportRunner", path, radians, sdim, props, id);
        this.path = path;
    }

    public MeshImportRunner(String path) {
        super(path, 0, "MeshImportRunner", path);
        this.path = path;
    }

    // No file is parsed, so there are no stored selections.
    public SelectionSerializable[] getSelections() {
        return new SelectionSerializable[0];
    }

    public void write(GeomBuildOptions options, SerializableData[] data, String[] names) {
        String text = NativeObject.record("MeshImportRunner.write", path, options, data, names) + "\n";
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FlException("Error_writing_file").addParameterPair("file", path);
        }
    }

    public static void embedIn3D(Mesh mesh, SelectionSerializable[] selections) {
    }

    public static Mesh enrich(Mesh mesh, MeshLog log, GeomBuildOptions options, SelectionSerializable[] selections, MeshErrorLog errors) {
        return new Mesh(NativeObject.record("enrich", mesh, log, selections), mesh.getSDim());
    }
}
