// Stand-in for the Zentaria host's extended (solution) mesh: the meshes of the geometries a set-up of variables or the model's meshes gave it (none otherwise); no values are solved, a size expression is evaluated on a grid over each geometry.
package com.zentaria.nativemph.xmesh;

import com.zentaria.nativemph.mesh.InterpolationMatrix;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

public class Xmesh {
    // A part of the extended mesh: the geometry it belongs to (numbered from 1; 0 for none).
    public static class Part {
        private final int geomNum;

        public Part() {
            this(0);
        }

        Part(int geomNum) {
            this.geomNum = geomNum;
        }

        public int getGeomNum() { return geomNum; }
    }

    // The geometries (by name) whose meshes the extended mesh holds, the box around each geometry (lowest and highest
    // coordinates), and the model's parameters that expressions on it may name.
    private final String[] geomNames;
    private final Mesh[] meshes;
    private final double[][][] boxes;
    private final Map<String, String> params;

    public Xmesh() {
        this(new String[0], new Mesh[0], new double[0][][], Map.of());
    }

    public Xmesh(String[] geomNames, Mesh[] meshes, double[][][] boxes, Map<String, String> params) {
        this.geomNames = geomNames;
        this.meshes = meshes;
        this.boxes = boxes;
        this.params = params;
    }

    // The geometry data of the extended mesh.
    public static class GeometryInfo {
        public double getGeometryScale(int geom) { return 0; }
    }

    /** The parsed form of size expressions (a size, or the entries of a metric): the stand-in keeps their texts, one a line. */
    public static String parseSizeExpressions(String[] expressions, MeshLog params, IUnitConverter converter) {
        return String.join("\n", expressions);
    }

    public static String toExpression(String[] expressions, MeshLog params, IUnitConverter converter) {
        return NativeObject.record("toExpression", expressions, params);
    }

    /** The number (from 1) of the geometry with the name, or -1. */
    public int findIndex(String name) { return Arrays.asList(geomNames).indexOf(name) < 0 ? -1 : Arrays.asList(geomNames).indexOf(name) + 1; }
    public int[] getIndices() { return IntStream.rangeClosed(1, geomNames.length).toArray(); }
    public Part getPart(int index) { return new Part(index >= 1 && index <= geomNames.length ? index : 0); }
    public String[] getGeomNames() { return geomNames.clone(); }
    public int getGeomNumber(String tag) { return 0; }
    public GeometryInfo getGeometryInfo() { return new GeometryInfo(); }
    public boolean hasMesh(int geom) { return false; }
    public int getDofCount(int index) { return 0; }
    public double[][] getDeformation(int geom, double[] data) { return new double[0][]; }

    public Mesh getMesh(int geom, int mesh) {
        if (geom >= 1 && geom <= meshes.length && meshes[geom - 1] != null) {
            return meshes[geom - 1];
        }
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
    /**
     * Evaluates the size expressions (sizeexpr) on the geometry (geomnum) where the stand-in knows points: the nodes of
     * the grid over the box around the geometry, numcell cells per side (or cells of side cellsize when the grid type
     * is cellsize), the first coordinate running fastest. The values (a row for each expression) fill the interpolation
     * matrix, which the results then hold.
     */
    public void evaluate(MeshLog params, MeshLog results) {
        int g = (int) params.getDouble("geomnum");
        InterpolationMatrix matrix = params.getMatrix("interpolationmatrix");
        if (g < 1 || g > boxes.length || matrix == null || !params.has("sizeexpr")) {
            return;
        }
        double[][] box = boxes[g - 1];
        int sdim = box[0].length;
        // the grid settings are among the feature's values that the results (the size field's log) hold
        GeomBuildOptions grid = results.has("gridtype") ? results : params;
        int[] cells = new int[sdim];
        int nodes = 1;
        for (int d = 0; d < sdim; d++) {
            double side = box[1][d] > box[0][d] ? box[1][d] - box[0][d] : 0;
            cells[d] = "cellsize".equals(grid.getString("gridtype")) && grid.getDouble("cellsize") > 0
                    ? (int) Math.max(1, Math.ceil(side / grid.getDouble("cellsize"))) : Math.max(1, grid.getInt("numcell"));
            nodes *= cells[d] + 1;
        }
        String[] expressions = params.getString("sizeexpr").split("\n");
        double[][] values = new double[expressions.length][nodes];
        Map<String, String> names = new HashMap<>(this.params);
        String[] coordinates = {"x", "y", "z"};
        for (int n = 0; n < nodes; n++) {
            for (int d = 0, rest = n; d < sdim; rest /= cells[d] + 1, d++) {
                double side = box[1][d] > box[0][d] ? box[1][d] - box[0][d] : 0;
                names.put(coordinates[d], Double.toString(box[0][d] + side * (rest % (cells[d] + 1)) / cells[d]));
            }
            for (int e = 0; e < expressions.length; e++) {
                values[e][n] = ParamEvaluator.evaluate(expressions[e], names, null);
            }
        }
        matrix.setValues(values);
        results.put("interpolationmatrix", matrix);
    }
    public void adaptMesh(MeshLog params, MeshLog results, MeshLog solution) {}
    public void adaptMesh(MeshLog params, MeshLog results, Mesh mesh) {}
    public boolean adaptBySize(Mesh mesh, MeshLog params, MeshLog results) { return false; }
}
