// Stand-in for the Zentaria host's PLY mesh writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PlyMeshWriter {
    private final String path;
    private final String record;

    public PlyMeshWriter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        this.path = path;
        this.record = NativeObject.record("PlyMeshWriter", MeshImportResult.withValues(path, radians, sdim, id, props));
    }

    public void write(GeomBuildOptions options, Mesh mesh) {
        String text = record + "\n" + NativeObject.record("write", options, mesh) + "\n";
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FlException("Error_writing_file").addParameterPair("file", path);
        }
    }
}
