// Stand-in for the Zentaria host's VRML mesh reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

public class VrmlMeshImporter extends MeshImportResult {
    public VrmlMeshImporter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "VrmlMeshImporter", path, radians, sdim, id, props);
    }
}
