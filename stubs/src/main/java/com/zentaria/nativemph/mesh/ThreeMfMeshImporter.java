// Stand-in for the Zentaria host's 3MF mesh reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class ThreeMfMeshImporter extends MeshImportResult {
    public ThreeMfMeshImporter(String path, IUnitConverter converter, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "ThreeMfMeshImporter", path, radians, sdim, id, props);
    }
}
