// Stand-in for the Zentaria host's STL mesh reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

public class StlMeshImporter extends MeshImportResult {
    public StlMeshImporter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "StlMeshImporter", path, radians, sdim, id, props);
    }

    // No file is parsed, so there are no solid selections.
    public int[][] getSelections() {
        return new int[0][];
    }

    public String[] getSelectionNames() {
        return new String[0];
    }
}
