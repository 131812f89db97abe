// Stand-in for the Zentaria host's sectionwise mesh reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class SectionwiseMeshImporter extends MeshImportResult {
    public SectionwiseMeshImporter(String path, IUnitConverter converter, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "SectionwiseMeshImporter", path, radians, sdim, id, props);
    }
}
