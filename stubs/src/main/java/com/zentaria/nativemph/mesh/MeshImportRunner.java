// Stand-in for the Zentaria host's native mesh file reader and writer: a read records the call and reads a text file's element counts, geometric entity indices and vertex coordinates, a write stores the record as text.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.nativeutil.properties.PropSet;

public class MeshImportRunner extends MeshImportResult {
    public MeshImportRunner(String path, double radians, int sdim, PropSet props, MeshLog log, int id) {
        super(path, sdim, "MeshImportRunner", path, radians, sdim, props, id);
    }

    public MeshImportRunner(String path) {
        super(path, 0, "MeshImportRunner", path);
    }

    // A text file (.mphtxt): the count of each element type (its elements have the dimension of its type name: vtx, edg,
    // tri or quad, and tet, pyr, prism or hex), the geometric entity indices of its elements (numbered from 0, domains
    // from 1: the entities of a dimension are up to the highest index) and the mesh vertex coordinates. A binary file
    // (.mphbin) is not read.
    @Override
    void read(byte[] data, Mesh mesh) {
        String[] lines = lines(data);
        int dim = -1;
        int vertices = 0;
        int indices = 0;
        int[] entities = new int[4];
        for (int i = 0; i < lines.length; i++) {
            String[] w = lines[i].split("\\s+");
            String comment = lines[i].contains("#") ? lines[i].substring(lines[i].indexOf('#') + 1).trim() : "";
            double[] n = numbers(w, 0, 1);
            if (comment.equals("type name") && w.length > 1) {
                dim = w[1].startsWith("vtx") ? 0 : w[1].startsWith("edg") ? 1 : w[1].matches("(tri|quad).*") ? 2
                        : w[1].matches("(tet|pyr|prism|hex).*") ? 3 : -1;
            } else if (comment.equals("number of elements") && n.length == 1) {
                mesh.addElements(dim, (int) n[0]);
            } else if (comment.equals("number of mesh vertices") && n.length == 1) {
                vertices = (int) n[0];
            } else if (comment.equals("number of geometric entity indices") && n.length == 1) {
                indices = (int) n[0];
            } else if (comment.equals("Geometric entity indices") && dim >= 0) {
                for (int j = i + 1; j <= i + indices && j < lines.length; j++) {
                    double[] e = numbers(lines[j].split("\\s+"), 0, 1);
                    if (e.length == 1) {
                        entities[dim] = Math.max(entities[dim], (int) e[0] + (dim < mesh.getSDim() ? 1 : 0));
                    }
                }
            } else if (comment.equals("Mesh vertex coordinates")) {
                for (int j = i + 1; j <= i + vertices && j < lines.length; j++) {
                    mesh.addPoint(numbers(lines[j].split("\\s+"), 0, 3));
                }
            }
        }
        for (int d = 0; d < entities.length; d++) {
            mesh.addEntities(d, entities[d]);
        }
    }

    // The file's selections are not read, so there are none.
    public SelectionSerializable[] getSelections() {
        return new SelectionSerializable[0];
    }

    public void write(GeomBuildOptions options, SerializableData[] data, String[] names) {
        NativeObject.writeRecord(path, NativeObject.record("MeshImportRunner.write", path, options, data, names));
    }

    public static void embedIn3D(Mesh mesh, SelectionSerializable[] selections) {
    }

    public static Mesh enrich(Mesh mesh, MeshLog log, GeomBuildOptions options, SelectionSerializable[] selections, MeshErrorLog errors) {
        return new Mesh(NativeObject.record("enrich", mesh, log, selections), mesh.getSDim());
    }
}
