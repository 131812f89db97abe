// Stand-in for the Zentaria host's sectionwise mesh writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;

public class SectionwiseMeshWriter {
    private final String path;
    private final String record;

    public SectionwiseMeshWriter(String path, IUnitConverter converter, double scale, int sdim, int id, PropSet props, MeshLog log) {
        this.path = path;
        this.record = NativeObject.record("SectionwiseMeshWriter", MeshImportResult.withValues(path, scale, sdim, id, props));
    }

    public void write(GeomBuildOptions options, Mesh mesh) {
        NativeObject.writeRecord(path, record, NativeObject.record("write", options, mesh));
    }
}
