// Stand-in for the Zentaria host's extended (solution) mesh: no solver ran, so it holds no parts, meshes or values.
package com.zentaria.nativemph.xmesh;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.NativeObject;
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

    public Mesh createMesh(MeshLog params) {
        return new Mesh(NativeObject.record("Xmesh.createMesh", params), 0);
    }

    public Solution mapSolution(MeshLog params) { return new Solution(); }
    public void evaluate(MeshLog params, MeshLog results) {}
    public void adaptMesh(MeshLog params, MeshLog results, MeshLog solution) {}
    public void adaptMesh(MeshLog params, MeshLog results, Mesh mesh) {}
    public boolean adaptBySize(Mesh mesh, MeshLog params, MeshLog results) { return false; }
}
