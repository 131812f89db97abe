// Stand-in for the Zentaria host's extended (solution) mesh: no solver ran, so it holds no parts or values; one made from a model's meshes holds the mesh of each geometry.
package com.zentaria.nativemph.xmesh;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class Xmesh {
    // A part of the extended mesh: the geometry it belongs to.
    public static class Part {
        public int getGeomNum() { return 0; }
    }

    // The geometry data of the extended mesh.
    public static class GeometryInfo {
        public double getGeometryScale(int geom) { return 0; }
    }

    // The mesh of each geometry (geometry number k: meshes[k - 1], null when it has none).
    private final Mesh[] meshes;

    public Xmesh(Mesh... meshes) {
        this.meshes = meshes;
    }

    public static String parseSizeExpressions(String[] expressions, MeshLog params, IUnitConverter converter) {
        return NativeObject.record("parseSizeExpressions", expressions, params);
    }

    public static String toExpression(String[] expressions, MeshLog params, IUnitConverter converter) {
        return NativeObject.record("toExpression", expressions, params);
    }

    public int findIndex(String name) { return -1; }
    public int[] getIndices() { return new int[0]; }
    public Part getPart(int index) { return new Part(); }
    public String[] getGeomNames() { return new String[0]; }
    public int getGeomNumber(String tag) { return 0; }
    public GeometryInfo getGeometryInfo() { return new GeometryInfo(); }
    public boolean hasMesh(int geom) { return false; }
    public int getDofCount(int index) { return 0; }
    public double[][] getDeformation(int geom, double[] data) { return new double[0][]; }

    public Mesh getMesh(int geom, int mesh) {
        return new Mesh(NativeObject.record("Xmesh.getMesh", geom, mesh), 0);
    }

    // A mesh made from the mesh of the geometry numbered "geomnum"; a geometry without a mesh has none to make it from.
    public Mesh createMesh(MeshLog params) {
        int geom = params.has("geomnum") ? params.getInt("geomnum") : 1;
        if (geom < 1 || geom > meshes.length || meshes[geom - 1] == null) {
            throw new FlException("A_mesh_has_been_lost_Try_to_rebuild_all_meshing_sequences");
        }
        return meshes[geom - 1].derive("Xmesh.createMesh", params);
    }

    public Solution mapSolution(MeshLog params) { return new Solution(); }
    public void evaluate(MeshLog params, MeshLog results) {}
    public void adaptMesh(MeshLog params, MeshLog results, MeshLog solution) {}
    public void adaptMesh(MeshLog params, MeshLog results, Mesh mesh) {}
    public boolean adaptBySize(Mesh mesh, MeshLog params, MeshLog results) { return false; }
}
