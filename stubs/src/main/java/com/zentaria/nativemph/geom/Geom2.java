// Stand-in for the Zentaria host's 2D geometry object: computes nothing, records the kernel call that made it.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;

public class Geom2 extends Geom {
    public Geom2(String record) {
        super(record);
    }

    @Override
    public int getSDim() { return 2; }

    public static Geom createPoint(double x, double y) {
        return new Geom2(record("createPoint", x, y)).withCoordinates(new double[][] {{x}, {y}}).withDim(0);
    }

    public static Geom createCircle(int dim, GeomBuildOptions opts, LayerOptions layers) {
        return new Geom2(record("createCircle", dim, opts, layers)).withDim(dim);
    }

    public static Geom createRectangle(int dim, GeomBuildOptions opts, LayerAssoc layers) {
        return new Geom2(record("createRectangle", dim, opts, layers)).withDim(dim);
    }

    public static Geom createCircularArc(double x1, double y1, double x2, double y2, double r, boolean clockwise, boolean shortArc) {
        return new Geom2(record("createCircularArc", x1, y1, x2, y2, r, clockwise, shortArc)).withEnds(new double[][] {{x1, x2}, {y1, y2}});
    }

    public static Geom bspline(int order, double[] knots, double[][] controlPoints, double[] pos, double rot, boolean closed) {
        return new Geom2(record("bspline", order, knots, controlPoints, pos, rot, closed));
    }

    public static Geom createParametricCurve(int order, double[] knots, double[][] controlPoints, double[] pos, double rotation, boolean reparameterize) {
        return new Geom2(record("createParametricCurve", order, knots, controlPoints, pos, rotation, reparameterize)).withEdgeRange(knots).withDim(1);
    }

    public static Geom interpolationCurve(GeomBuildOptions opts) {
        return new Geom2(record("interpolationCurve", opts)).withDim(1).withPoints(opts.getDoubleMatrix("table"));
    }

    public static Geom[] createLineTools(Geom[] objects, int[][] domains, Geom2[] tools, int[][] toolEntities, GeomBuildOptions opts) {
        return new Geom[] {new Geom2(record("createLineTools", objects, domains, tools, toolEntities, opts))};
    }

    public static Geom[] createEdgeTools(Geom[] objects, int[][] domains, Geom2[] tools, int[][] toolEntities, GeomBuildOptions opts) {
        return new Geom[] {new Geom2(record("createEdgeTools", objects, domains, tools, toolEntities, opts))};
    }

    // The point counts of a circle (index 1: front, 2: arc, 3: all); the stand-in's circle has no vertices, so all are 0.
    public static int[] getCirclePointCounts(double angle, boolean addLayerPoint) {
        return new int[4];
    }

    public Geom fillet(GeomBuildOptions opts, GeomBuildOptions results) { return derive("fillet", opts); }
    public Geom chamfer(GeomBuildOptions opts, GeomBuildOptions results) { return derive("chamfer", opts); }
    public Geom partitionEdges(int[] edges, GeomBuildOptions opts) { return derive("partitionEdges", edges, opts); }
    public Geom createVirtualGeom(GeomBuildOptions opts, GeomBuildOptions results) { return withTolerances(virtual("createVirtualGeom", opts), opts, results); }
    public Geom getNonVirtual() { return derive("getNonVirtual"); }

    public Geom2 tangent(Geom2 other, double[] point, GeomBuildOptions opts, GeomBuildOptions results) {
        return new Geom2(record("tangent", this, other, point, opts));
    }

    /** Data of the object: an edge's ("getedgedata"): whether it is deleted, its control points, start and end vertex. */
    public void queryData(GeomBuildOptions opts, GeomBuildOptions results) {
        if ("getedgedata".equals(opts.getString("action"))) {
            int edge = opts.getInt("edge");
            int[][] se = getStartEnd();
            results.setInt("deleted", isEdgeDeleted(edge) ? 1 : 0);
            results.setDoubleMatrix("ctrlpoints", getEdgeCtrl(edge));
            results.setInt("start", edge >= 1 && edge <= se[0].length ? se[0][edge - 1] : 0);
            results.setInt("end", edge >= 1 && edge <= se[1].length ? se[1][edge - 1] : 0);
        }
    }

    public int getNEdges() { return getEntityCounts()[1]; }
}
