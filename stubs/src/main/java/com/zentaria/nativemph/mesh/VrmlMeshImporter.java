// Stand-in for the Zentaria host's VRML mesh reader: checks the file is there, records the call, counts the faces and lines of the indexed sets and reads their points.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

import java.nio.charset.StandardCharsets;

public class VrmlMeshImporter extends MeshImportResult {
    public VrmlMeshImporter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "VrmlMeshImporter", path, radians, sdim, id, props);
    }

    // Each polygon of an IndexedFaceSet's coordIndex (ended by -1 or by the list's end) is a boundary element, each
    // polyline of an IndexedLineSet's an edge element; a point list's values are points, three a point.
    @Override
    void read(byte[] data, Mesh mesh) {
        String text = new String(data, StandardCharsets.ISO_8859_1).replaceAll("#[^\\n]*", " ").replaceAll("[,\\[\\]{}]", " $0 ");
        String[] t = text.trim().split("[\\s,]+");
        int dim = 2;
        for (int i = 0; i + 1 < t.length; i++) {
            dim = t[i].equals("IndexedFaceSet") ? 2 : t[i].equals("IndexedLineSet") ? 1 : dim;
            if ((t[i].equals("coordIndex") || t[i].equals("point")) && t[i + 1].equals("[")) {
                int j = i + 2;
                for (boolean open = false; j < t.length && !t[j].equals("]"); j++) {
                    if (t[i].equals("point") && (j - i - 2) % 3 == 2) {
                        mesh.addPoint(numbers(t, j - 2, 3));
                    } else if (t[i].equals("coordIndex") && (t[j].equals("-1") || open && j + 1 < t.length && t[j + 1].equals("]"))) {
                        mesh.addElements(dim, 1);
                    }
                    open = t[i].equals("coordIndex") && !t[j].equals("-1");
                }
                i = j;
            }
        }
    }
}
