// Stand-in for the Zentaria host's 3D geometry object: computes nothing, records the kernel call that made it.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativePropertyList;
import com.zentaria.nativeutil.runnable.GeomRunnable;

public class Geom3 extends Geom {
    public Geom3(String record) {
        super(record);
    }

    @Override
    public int getSDim() { return 3; }

    public static Geom3 createPoint(double x, double y, double z) {
        return (Geom3) new Geom3(record("createPoint", x, y, z)).withCoordinates(new double[][] {{x}, {y}, {z}}).withDim(0);
    }

    public static Geom3 createCone(int dim, GeomBuildOptions opts, LayerOptions layers) {
        return (Geom3) new Geom3(record("createCone", dim, opts, layers)).withDim(dim);
    }

    public static Geom createEccentricCone(int dim, GeomBuildOptions opts, boolean flag) {
        return new Geom3(record("createEccentricCone", dim, opts, flag)).withDim(dim);
    }

    public static Geom3 createHexahedron(int dim, GeomBuildOptions opts, String[] warnings) {
        return (Geom3) new Geom3(record("createHexahedron", dim, opts)).withDim(dim);
    }

    public static Geom3 createTetrahedron(int dim, GeomBuildOptions opts) {
        return (Geom3) new Geom3(record("createTetrahedron", dim, opts)).withDim(dim);
    }

    public static Geom createTorus(int dim, GeomBuildOptions opts) {
        return new Geom3(record("createTorus", dim, opts)).withDim(dim);
    }

    public static Geom createTorusProfile(double rmin) {
        return new Geom2(record("createTorusProfile", rmin));
    }

    public static Geom createPrimitive(int type, NativePropertyList props) {
        return new Geom3(record("createPrimitive", type, props)).withDim(type);
    }

    public static Geom createBox(double[][] domainBox, double[][] box) {
        return new Geom3(record("createBox", domainBox, box));
    }

    public static Geom createCurve(int sdim, double[] knots, double[][] controlPoints, double[] pos, double[] axis, double rot, double[][] workPlane, boolean flag) {
        return new Geom3(record("createCurve", sdim, knots, controlPoints, pos, axis, rot, workPlane, flag));
    }

    public static Geom createParametricCurve(int order, double[] knots, double[][] controlPoints, double[] pos, double[] axis, double rotation, double[][] workPlane, boolean reparameterize) {
        return new Geom3(record("createParametricCurve", order, knots, controlPoints, pos, axis, rotation, workPlane, reparameterize)).withEdgeRange(knots).withDim(1);
    }

    public static Geom createParametricSurface(int order, double[] knots1, double[] knots2, double[][][] controlPoints, double[] pos, double[] axis, double rotation, double tol, double[][] workPlane) {
        return new Geom3(record("createParametricSurface", order, knots1, knots2, controlPoints, pos, axis, rotation, tol, workPlane)).withDim(2);
    }

    public static Geom interpolationCurve(GeomBuildOptions opts) {
        return new Geom3(record("interpolationCurve", opts)).withDim(1).withPoints(opts.getDoubleMatrix("table"));
    }

    // The spine's parameter (paramRange: first, last) runs from 0 over its edges in turn, each over the span of its own
    // parameter range where the call that made it gave one, else over 0..1 (the range of a curve made from its points).
    public static Geom3 createSpine(Geom3[] geoms, int[][] edges, double tol, boolean reverse, double[] paramRange) {
        Geom3 spine = (Geom3) new Geom3(record("createSpine", geoms, edges, tol, reverse, paramRange)).withCoordinates(joined(geoms));
        double length = 0;
        for (int i = 0; i < geoms.length && i < edges.length; i++) {
            double[][] p = geoms[i].getEdgeParameters();
            for (int e : edges[i]) {
                double span = e < p[0].length ? p[1][e] - p[0][e] : Double.NaN;
                length += Double.isNaN(span) ? 1 : Math.abs(span);
            }
        }
        paramRange[0] = 0;
        paramRange[1] = length;
        return spine;
    }

    // The inputs' vertex coordinates together, in order.
    private static double[][] joined(Geom[] geoms) {
        double[][] all = new double[3][0];
        for (Geom g : geoms) {
            double[][] c = g.getCoordinates();
            for (int i = 0; i < c.length && i < 3; i++) {
                double[] row = java.util.Arrays.copyOf(all[i], all[i].length + c[i].length);
                System.arraycopy(c[i], 0, row, all[i].length, c[i].length);
                all[i] = row;
            }
        }
        return all[0].length == 0 ? new double[0][] : all;
    }

    public static Geom sweep(Geom3 profile, Geom3 spine, Geom3 scaleCurve, Geom3 twistCurve, GeomBuildOptions opts) {
        return new Geom3(record("sweep", profile, spine, scaleCurve, twistCurve, opts));
    }

    // The sketch object's entities, its points placed in the work plane (wrkpln: its origin and points along its x- and
    // y-axis, as columns).
    public static Geom3 embed(Geom2 geom, GeomBuildOptions opts) {
        double[][] m = opts.getDoubleMatrix("wrkpln");
        double[][] frame = m.length < 3 ? null : CoordTransform.create(m).toTransform();
        return (Geom3) geom.placed(new Geom3(record("embed", geom, opts)),
                p -> frame == null ? new double[] {Double.NaN, Double.NaN, Double.NaN} : global(frame, p, 1));
    }

    public static Geom toWorkPlane(Geom3 geom, GeomBuildOptions opts) {
        return new Geom2(record("toWorkPlane", geom, opts));
    }

    public static Geom[] createFaceTools(Geom[] objects, int[][] domains, Geom3[] tools, int[][] toolEntities, GeomBuildOptions opts) {
        return new Geom[] {new Geom3(record("createFaceTools", objects, domains, tools, toolEntities, opts))};
    }

    public static Geom partitionSolids(Geom geom, int[] domains, Geom[] tools, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return new Geom3(record("partitionSolids", geom, domains, tools, opts));
    }

    public static Geom3 partitionFaces(Geom3 geom, int[] faces, Geom3[][] tools, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return new Geom3(record("partitionFaces", geom, faces, tools, opts));
    }

    // An extruded object's parts: one per level (each distance, and the input faces when they are included and no
    // distance is 0) and one per layer between two levels.
    public Geom extrude(GeomBuildOptions opts) {
        double[] distances = opts.has("distance") ? opts.<double[][]>get("distance")[0] : new double[0];
        boolean inputLevel = opts.has("includeinput") && opts.getInt("includeinput") == 1
                && java.util.Arrays.stream(distances).noneMatch(d -> d == 0.0);
        int levels = distances.length + (inputLevel ? 1 : 0);
        return derive("extrude", opts).withChildren(Math.max(1, 2 * levels - 1));
    }
    public Geom extrudeFaces(GeomBuildOptions opts) { return derive("extrudeFaces", opts); }
    public Geom revolve(GeomBuildOptions opts, GeomBuildOptions results) { return derive("revolve", opts); }
    public Geom revolveFaces(GeomBuildOptions opts, GeomBuildOptions results) { return derive("revolveFaces", opts); }
    public Geom partitionEdges(int[] edges, GeomBuildOptions opts) { return derive("partitionEdges", edges, opts); }
    public Geom createVirtualGeom(GeomBuildOptions opts, GeomBuildOptions results) { return withTolerances(virtual("createVirtualGeom", opts), opts, results); }
    public Geom getNonVirtual() { return derive("getNonVirtual"); }

    public Geom3[][] createCurveSegmentTools(int[] faces, int[] edges, GeomBuildOptions opts) {
        return new Geom3[][] {{new Geom3(record("createCurveSegmentTools", this, faces, edges, opts))}};
    }

    public Geom3[][] createExtendedEdgeTools(int[] faces, int[] edges) {
        return new Geom3[][] {{new Geom3(record("createExtendedEdgeTools", this, faces, edges))}};
    }

    public void transform(double[] pos, double[] axis, double rot, double[][] workPlane) { addRecord("transform", pos, axis, rot, workPlane); }
    public void transformFromWorkPlane(double[] pos, double[] axis, double rot, double[][] workPlane) { addRecord("transformFromWorkPlane", pos, axis, rot, workPlane); }
    public void applyWorkPlane(double[] pos, double[] axis, double rot, double[][] workPlane) { addRecord("applyWorkPlane", pos, axis, rot, workPlane); }

    // ---- queries: nothing was computed, so coordinate data is empty and counts are 0
    public double[][] faceFrame(int face, String origin, boolean flag) { return new double[0][]; }
    public double[][] edgeFrame(int edge, boolean atStart) { return new double[0][]; }
    public double[][] edgeAngleFrame(int edge, int face, double angle, boolean reverse) { return new double[0][]; }
    public double[][] circleFrame(int edge, boolean atStart) { return new double[0][]; }
    public int faceSense(int face) { return 0; }
    // vertex coordinates are those given to the calls that made the object (see getCoordinates)
    public double[] vertexCoord(int vertex) {
        double[][] c = getCoordinates();
        return c.length == 0 ? new double[0] : new double[] {c[0][vertex], c[1][vertex], c[2][vertex]};
    }
    public double[][] getVertexCoordinates() { return getCoordinates(); }
    public int getNumVertices() { return getCoordinates().length == 0 ? 0 : getCoordinates()[0].length; }
    public double[] getEdgeLengths() { return new double[0]; }
    // A face's parameter range (a row for the first and the last values, a column per parameter) and its points at
    // parameter values (a row per coordinate; per parameter point, the value and the derivatives up to the order): no
    // surface was computed, so all are NaN (not computed).
    public double[][] getFaceParamRange(int face) { return new double[][] {{Double.NaN, Double.NaN}, {Double.NaN, Double.NaN}}; }
    public double[][][] evaluateFaces(int[] faces, double[][] params, int order) {
        double[][][] values = new double[3][params.length > 0 ? params[0].length : 0][(order + 1) * (order + 2) / 2];
        for (double[][] coordinate : values) {
            for (double[] point : coordinate) {
                java.util.Arrays.fill(point, Double.NaN);
            }
        }
        return values;
    }
}
