// Stand-in for the Zentaria host's PLY mesh reader: checks the file is there, records the call, reads the face count of the header and a text file's vertices.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

public class PlyMeshImporter extends MeshImportResult {
    public PlyMeshImporter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "PlyMeshImporter", path, radians, sdim, id, props);
    }

    // The header's "element face N" (boundary elements) and "element vertex N"; in a text file ("format ascii") the N
    // lines after the header start with the vertices' coordinates.
    @Override
    void read(byte[] data, Mesh mesh) {
        String[] lines = lines(data);
        int vertices = 0;
        boolean ascii = false;
        for (int i = 0; i < lines.length; i++) {
            String[] w = lines[i].split("\\s+");
            double[] n = numbers(w, 2, 1);
            if (w[0].equals("element") && w.length > 2 && n.length == 1) {
                vertices = w[1].equals("vertex") ? (int) n[0] : vertices;
                mesh.addElements(w[1].equals("face") ? 2 : -1, (int) n[0]);
            } else if (w[0].equals("format")) {
                ascii = w.length > 1 && w[1].equals("ascii");
            } else if (w[0].equals("end_header")) {
                for (int j = i + 1; ascii && j <= i + vertices && j < lines.length; j++) {
                    mesh.addPoint(numbers(lines[j].split("\\s+"), 0, 3));
                }
                return;
            }
        }
    }
}
