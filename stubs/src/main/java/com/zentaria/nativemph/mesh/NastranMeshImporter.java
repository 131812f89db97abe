// Stand-in for the Zentaria host's NASTRAN mesh reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

public class NastranMeshImporter extends MeshImportResult {
    public NastranMeshImporter(String path, double radians, PropSet props, MeshLog log, boolean selections, int sdim, int id) {
        super(path, sdim, "NastranMeshImporter", path, radians, props, selections, sdim, id);
    }

    // No file is parsed, so there are no bulk data entries.
    public NastranEntry[] getNastranEntries() {
        return new NastranEntry[0];
    }
}
