// Stand-in for the Zentaria host's geometry kernel object: computes nothing, keeps the record of the kernel call that made it.
package com.zentaria.nativemph.geom;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeGeom;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.nativeutil.runnable.progress.TaskContext;
import com.zentaria.util.classes.GeomAdj;

public class Geom extends NativeGeom implements GeomKernel {
    public Geom(String record) {
        super(record);
    }

    // A new result of the same kind (space dimension) as the given object.
    public static Geom like(Geom g, String record) {
        return g == null ? new Geom(record) : ofSDim(g.getSDim(), record);
    }

    public static Geom ofSDim(int sdim, String record) {
        switch (sdim) {
            case 1: return new Geom1(record);
            case 2: return new Geom2(record);
            case 3: return new Geom3(record);
            default: return new Geom(record);
        }
    }

    private static Geom first(Geom[] geoms) {
        return geoms == null || geoms.length == 0 ? null : geoms[0];
    }

    protected Geom derive(String call, Object... args) {
        return like(this, record(call, withThis(args)));
    }

    protected Object[] withThis(Object[] args) {
        Object[] all = new Object[args.length + 1];
        all[0] = this;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    protected Geom[] deriveAll(String call, Object... args) {
        return new Geom[] {derive(call, args)};
    }

    // ---- kernel operations on several objects
    public static Geom union(Geom[] in, int sdim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return together(ofSDim(sdim, record("union", in, sdim, opts)), in);
    }

    public static Geom intersect(Geom[] in, int sdim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return together(ofSDim(sdim, record("intersect", in, sdim, opts)), in);
    }

    public static Geom assembly(Geom[] in, int sdim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return together(ofSDim(sdim, record("assembly", in, sdim, opts)), in);
    }

    public static Geom compose(Geom[] in, int sdim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return together(ofSDim(sdim, record("compose", in, sdim, opts)), in);
    }

    public static Geom compose(Geom[] in, int sdim, GeomBuildOptions opts, GeomBuildOptions results) {
        return together(ofSDim(sdim, record("compose", in, sdim, opts)), in);
    }

    public static Geom compose(Geom[] in, int sdim, int dim, GeomBuildOptions opts, GeomBuildOptions results) {
        return together(ofSDim(sdim, record("compose", in, sdim, dim, opts)), in);
    }

    public static Geom coerce(Geom[] in, int sdim, int dim, GeomBuildOptions opts, GeomBuildOptions results) {
        return together(ofSDim(sdim, record("coerce", in, sdim, dim, opts)), in);
    }

    public static Geom convert(Geom[] in, int dim, int buildDim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return like(first(in), record("convert", in, dim, buildDim, opts));
    }

    public static Geom partition(Geom object, int[] domains, Geom[] tools, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return like(object, record("partition", object, domains, tools, opts));
    }

    public static void projectVerticesOnEdges(Geom[] geoms, int[][] projections, int[][] edges, GeomBuildOptions opts) {
    }

    public static Geom createEmpty(int sdim) {
        return ofSDim(sdim, record("createEmpty", sdim));
    }

    public static Geom createCurve(double[][] coords) {
        // rows are points with their weight last: a curve of the rows' space dimension; its vertices are its first and
        // last point, its one edge runs from vertex 1 to vertex 2
        int sdim = coords.length > 0 ? coords[0].length - 1 : 0;
        double[][] ends = coords.length > 0 ? new double[][] {coords[0], coords[coords.length - 1]} : coords;
        Geom g = ofSDim(sdim, record("createCurve", (Object) coords)).withDim(1).withCoordinates(columns(ends, sdim));
        g.startEnd = new int[][] {{1}, {2}};
        return g;
    }

    // Points given as rows, as columns of their first sdim values.
    private static double[][] columns(double[][] rows, int sdim) {
        double[][] c = new double[sdim][rows.length];
        for (int i = 0; i < sdim; i++) {
            for (int j = 0; j < rows.length; j++) {
                c[i][j] = rows[j][i];
            }
        }
        return c;
    }

    public static Geom createBezierCurve(double[][] rows) {
        return ofSDim(rows.length > 0 ? rows[0].length - 1 : 0, record("createBezierCurve", (Object) rows)).withDim(1);
    }

    public static Geom rationalBezier(double[][] rows) {
        return new Geom2(record("rationalBezier", (Object) rows)).withDim(1);
    }

    public static com.zentaria.nativejni.geom.Geom[] toNative(Geom[] geoms) {
        com.zentaria.nativejni.geom.Geom[] out = new com.zentaria.nativejni.geom.Geom[geoms.length];
        for (int i = 0; i < geoms.length; i++) {
            out[i] = geoms[i].getNativeGeom();
        }
        return out;
    }

    public static com.zentaria.nativejni.geom.Geom[] toNativeArray(Geom[] geoms) {
        return toNative(geoms);
    }

    // ---- kernel operations on this object
    public Geom copy() { return derive("copy"); }
    public Geom scaled(double[] factors, double[] offset) { return derive("scaled", factors, offset); }
    public Geom mirror(double[] pos, double[] normal, double[][] workPlane) { return derive("mirror", pos, normal, workPlane); }
    public Geom rotate(double angle, double[] axis, double[] pos, double[][] workPlane) { return derive("rotate", angle, axis, pos, workPlane); }
    public Geom scale(double[] factors, double[] pos, double[][] workPlane) { return derive("scale", factors, pos, workPlane); }
    public Geom transform(double[][] matrix, double[][] combined) { return derive("transform", matrix, combined); }
    public Geom deleteEntities(GeomBuildOptions opts, GeomBuildOptions results) { return derive("deleteEntities", opts); }
    public Geom[] decompose(GeomBuildOptions opts, GeomBuildOptions results) { return deriveAll("decompose", opts); }
    public Geom[] split(GeomBuildOptions opts, GeomBuildOptions results) { return deriveAll("split", opts); }
    public Geom runVirtualOperation(MeshLog params, MeshLog output, GeomRunnable runnable) { return virtual("runVirtualOperation", params); }

    // A virtual geometry is a layer over its input object: it is virtual and has the input's entities (what the kernel
    // would ignore, collapse or merge is not computed).
    private boolean virtual;

    protected Geom virtual(String call, Object... args) {
        Geom g = together(derive(call, args), new Geom[] {this});
        g.virtual = true;
        return g;
    }

    // One result per row of displacements (per copy): result k keeps the call's record followed by [k].
    public Geom[] move(double[][] displacements, double[][] workPlane, TaskContext context) {
        return deriveEach(displacements.length, "move", displacements, workPlane);
    }

    public Geom[] createArrayCopies(double[][] coords, double[][] rotations, TaskContext context) {
        return deriveEach(coords.length, "createArrayCopies", coords, rotations);
    }

    protected Geom[] deriveEach(int n, String call, Object... args) {
        Geom[] out = new Geom[n];
        for (int k = 0; k < n; k++) {
            out[k] = like(this, record(call, withThis(args)) + "[" + k + "]");
        }
        return out;
    }

    // ---- changes in place: nothing is computed, the call is added to the record
    public void scale(double[] factors, double[] offset) { addRecord("scale", factors, offset); }
    public void transform(double[] scaling, double[] offset) { addRecord("transform", scaling, offset); }
    public void transform(double[][] matrix) { addRecord("transform", (Object) matrix); }
    public void clear() { addRecord("clear"); }
    public void convertToCad() { addRecord("convertToCad"); }
    public void flipOrientation() { addRecord("flipOrientation"); }
    public void reverseOrientation() { addRecord("reverseOrientation"); }
    public void finalizeGeom() {}
    public void clearNativeGeom() { dropped = true; }
    public void markUnchanged() {}

    // ---- queries: no geometry was computed; an object is one entity of its dimension (given to the call that made it,
    // else the space dimension) and has as vertices the points whose coordinates the call gave (a point, a curve's ends)
    private int objectDim = -1;
    // A dropped native geometry: the object holding it has none until it is given the geometry again (host side).
    private boolean dropped;

    public boolean isDropped() { return dropped; }
    public void restore() { dropped = false; }
    // A result made from several input objects counts the inputs' entities together.
    private int[] inputCounts;

    private static Geom together(Geom result, Geom[] in) {
        int[] sum = new int[result.getSDim() + 1];
        for (int k = 0; in != null && k < in.length; k++) {
            int[] c = in[k].getEntityCounts();
            for (int i = 0; i < sum.length && i < c.length; i++) {
                sum[i] += c[i];
            }
        }
        result.inputCounts = sum;
        // and their vertices and edges one after the other: an input's vertex numbers are offset by the vertices of the
        // inputs before it; the coordinates of vertices whose input gave none are NaN (not computed), and all are
        // unknown when no input gave any
        int sdim = result.getSDim();
        boolean known = false;
        for (int k = 0; in != null && k < in.length; k++) {
            known |= sdim > 0 && in[k].coordinates.length == sdim;
        }
        double[][] c = new double[known ? sdim : 0][sum[0]];
        int[][] se = new int[2][sum.length > 1 ? sum[1] : 0];
        for (int k = 0, v = 0, e = 0; in != null && k < in.length; k++) {
            int nv = in[k].getEntityCounts()[0];
            for (int d = 0; d < c.length; d++) {
                for (int j = 0; j < nv; j++) {
                    c[d][v + j] = in[k].coordinates.length == sdim && j < in[k].coordinates[d].length ? in[k].coordinates[d][j] : Double.NaN;
                }
            }
            int[][] s = in[k].getStartEnd();
            for (int j = 0; j < s[0].length && e < se[0].length; j++, e++) {
                se[0][e] = s[0][j] == 0 ? 0 : s[0][j] + v;
                se[1][e] = s[1][j] == 0 ? 0 : s[1][j] + v;
            }
            v += nv;
        }
        result.coordinates = c;
        result.startEnd = se;
        return result;
    }

    /** Sets the dimension that the call making the object was given. */
    Geom withDim(int dim) {
        objectDim = dim;
        return this;
    }

    // The parameter range of a curve made from a knot vector: its one edge spans the first to the last knot.
    private double[] edgeRange = new double[0];

    Geom withEdgeRange(double[] knots) {
        edgeRange = knots.length == 0 ? new double[0] : new double[] {knots[0], knots[knots.length - 1]};
        return this;
    }

    /** Sets the entities of each dimension that the object counts (a geometry made from a mesh has the mesh's). */
    Geom withCounts(int[] counts) {
        inputCounts = counts.clone();
        return this;
    }

    // The vertex coordinates given to the call that made the object (a point, the points of a segment), a column each;
    // other objects have none.
    private double[][] coordinates = new double[0][];

    Geom withCoordinates(double[][] columns) {
        coordinates = columns;
        return this;
    }

    // The start and end vertex (numbered from 1) of each edge where the calls that made the object gave them, else 0.
    private int[][] startEnd;

    public int[][] getStartEnd() {
        int edges = getEntityCounts().length > 1 ? getEntityCounts()[1] : 0;
        return startEnd != null ? new int[][] {startEnd[0].clone(), startEnd[1].clone()} : new int[2][edges];
    }

    public int getSDim() { return 0; }
    public int getSpaceDim() { return getSDim(); }
    public int getDim() { return getMaxDim(); }
    public int dimension() { return getMaxDim(); }
    public int getMaxDim() {
        if (inputCounts == null) {
            return objectDim < 0 ? getSDim() : objectDim;
        }
        int dim = inputCounts.length - 1;
        while (dim >= 0 && inputCounts[dim] == 0) {
            dim--;
        }
        return dim;
    }
    public int getNumDomains() { return getEntityCounts()[getSDim()]; }
    /** The stand-in knows no parts of an object: it is its own one child, unless the call that made it tells its parts. */
    public int getNumChildren() { return children; }

    private int children = 1;

    Geom withChildren(int n) {
        children = n;
        return this;
    }
    public int[] getNEntities() { return getEntityCounts(); }
    public int[] getEntityCounts() {
        if (inputCounts != null) {
            return inputCounts.clone();
        }
        int[] counts = new int[getSDim() + 1];
        if (getSDim() > 0) {
            counts[getMaxDim()] = 1;
        }
        if (coordinates.length > 0) {
            // the vertices are those whose coordinates the call gave
            counts[0] = coordinates[0].length;
        }
        return counts;
    }
    public int[] getTypeCodes() { return new int[0]; }
    public int[] getKindToInput() { return new int[0]; }
    public boolean isEmpty() { return false; }
    public boolean isVirtual() { return virtual; }
    public boolean isComposite() { return false; }
    public boolean isCached() { return false; }
    public boolean needsRepair() { return false; }
    public double[] getBoundingBox(boolean exact) { return new double[2 * getSDim()]; }
    public double[] boundingBox(boolean exact) { return new double[2 * getSDim()]; }
    public double[][] getBoundingBox() { return new double[2][getSDim()]; }
    public boolean exists() { return true; }
    public double[][] getCoordinates() { return coordinates.clone(); }
    public double[] getEdgeParameterRanges(boolean all) { return edgeRange.clone(); }
    /** Start and end parameter of each edge: a knot vector's range where the call gave one, else NaN (not computed). */
    public double[][] getEdgeParameters() {
        int edges = getEntityCounts().length > 1 ? getEntityCounts()[1] : 0;
        double[][] p = new double[2][edges];
        for (int e = 0; e < edges; e++) {
            p[0][e] = edgeRange.length == 2 ? edgeRange[0] : Double.NaN;
            p[1][e] = edgeRange.length == 2 ? edgeRange[1] : Double.NaN;
        }
        return p;
    }
    /** Derivatives along edges are computed by the kernel; the stand-in refuses. */
    public double[][][] evalDerivatives(int[] edges, double[] params, int order) {
        throw new com.zentaria.util.exceptions.FlException("Derivatives_are_computed_by_the_geometry_kernel");
    }
    // The adjacency tables as the geometry info gives them: a row per entity, no adjacent entities known.
    public GeomAdj getAdjacency(int[][] dims, boolean all) { return new com.zentaria.model.dbimodel.GeomInfoBase(this, getSDim()).getGeomAdj(); }
    public int getBirthTag() { return 0; }
    public int getTagOffset() { return 0; }
    public int getIndexOffset() { return 0; }
    public int getRevision() { return 0; }

    // Tags and checksums are taken from the record, so that different calls give different tags.
    public int checksum() { return toString().hashCode(); }
    public int getChecksum() { return toString().hashCode(); }
    public long getContentHash() { return toString().hashCode(); }
    public long getIdentifyingTag() { return identifyingTag != 0 ? identifyingTag : toString().hashCode(); }
    // The tag the host gives the object when a feature registers it as an output (the feature's cache tag).
    private long identifyingTag;

    public void setIdentifyingTag(long tag) { identifyingTag = tag; }

    // No mapping is computed.
    @Override
    public void computeMapping(GeomBuildOptions options, GeomBuildOptions results, boolean flag) {}

    public com.zentaria.nativejni.geom.Geom getNativeGeom() {
        return new com.zentaria.nativejni.geom.Geom(toString());
    }

    public com.zentaria.nativejni.geom.Geom getRenderData() {
        return getNativeGeom();
    }
}
