// Stand-in for the Zentaria host's STL mesh reader: checks the file is there, records the call, counts the facets and reads their vertices; each solid section is a boundary and a selection.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class StlMeshImporter extends MeshImportResult {
    private final List<String> names = new ArrayList<>();

    public StlMeshImporter(String path, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "StlMeshImporter", path, radians, sdim, id, props);
    }

    // The facets are boundary elements. A text file's "solid NAME" lines start its sections (one without a name is
    // "unnamed", or "unnamedK" when it is the K-th section), each a boundary; a binary file (an 80-byte header, the facet
    // count, 50 bytes a facet) has no sections.
    @Override
    void read(byte[] data, Mesh mesh) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length >= 84 && 84 + 50L * Integer.toUnsignedLong(b.getInt(80)) == data.length) {
            for (int f = 84; f < data.length; f += 50) {
                mesh.addElements(2, 1);
                for (int v = f + 12; v < f + 48; v += 12) {
                    mesh.addPoint(b.getFloat(v), b.getFloat(v + 4), b.getFloat(v + 8));
                }
            }
            return;
        }
        for (String line : lines(data)) {
            String[] w = line.split("\\s+");
            if (w[0].equalsIgnoreCase("solid")) {
                String name = line.substring(5).trim();
                names.add(!name.isEmpty() ? name : names.isEmpty() ? "unnamed" : "unnamed" + (names.size() + 1));
            } else if (w[0].equalsIgnoreCase("facet")) {
                mesh.addElements(2, 1);
            } else if (w[0].equalsIgnoreCase("vertex")) {
                mesh.addPoint(numbers(w, 1, 3));
            }
        }
        mesh.addEntities(2, names.size());
    }

    // The boundary that each section makes (section k: boundary k).
    public int[][] getSelections() {
        int[][] selections = new int[names.size()][];
        for (int k = 0; k < selections.length; k++) {
            selections[k] = new int[] {k + 1};
        }
        return selections;
    }

    public String[] getSelectionNames() {
        return names.toArray(new String[0]);
    }
}
