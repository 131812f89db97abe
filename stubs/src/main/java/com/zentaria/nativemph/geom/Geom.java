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
        return ofDim(together(ofSDim(sdim, record("compose", in, sdim, dim, opts)), in), dim);
    }

    public static Geom coerce(Geom[] in, int sdim, int dim, GeomBuildOptions opts, GeomBuildOptions results) {
        return together(ofSDim(sdim, record("coerce", in, sdim, dim, opts)), in);
    }

    public static Geom convert(Geom[] in, int dim, int buildDim, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return ofDim(together(like(first(in), record("convert", in, dim, buildDim, opts)), in), buildDim);
    }

    public static Geom partition(Geom object, int[] domains, Geom[] tools, GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        return like(object, record("partition", object, domains, tools, opts));
    }

    /**
     * Projects vertices (projections: object index and zero-based vertex of each) onto edges (edges: object index and
     * zero-based edge of each). Each vertex goes to the closest of the edges, taken as the straight line between the edge's
     * end vertices; per edge object the results hold the edge of each of its vertices ("edges", the object's edges given
     * when none goes there), their relative parameters ("param") and projected coordinates one after the other ("coord").
     * NaN where coordinates are not known.
     */
    public static void projectVerticesOnEdges(Geom[] geoms, int[][] projections, int[][] edges, GeomBuildOptions opts) {
        int nobj = 0;
        for (int o : edges[0]) {
            nobj = Math.max(nobj, o + 1);
        }
        java.util.List<java.util.List<Integer>> onEdge = new java.util.ArrayList<>();
        java.util.List<java.util.List<Double>> param = new java.util.ArrayList<>();
        java.util.List<java.util.List<Double>> coord = new java.util.ArrayList<>();
        for (int i = 0; i < nobj; i++) {
            onEdge.add(new java.util.ArrayList<>());
            param.add(new java.util.ArrayList<>());
            coord.add(new java.util.ArrayList<>());
        }
        for (int v = 0; v < projections[0].length; v++) {
            double[] p = vertex(geoms[projections[0][v]], projections[1][v] + 1);
            int best = -1;
            double bestDistance = Double.POSITIVE_INFINITY;
            double[] bestPoint = null;
            double bestT = Double.NaN;
            for (int k = 0; k < edges[0].length; k++) {
                Geom g = geoms[edges[0][k]];
                int[][] se = g.getStartEnd();
                int e = edges[1][k];
                double[] a = vertex(g, e < se[0].length ? se[0][e] : 0);
                double[] b = vertex(g, e < se[1].length ? se[1][e] : 0);
                double ab2 = 0;
                double dot = 0;
                for (int d = 0; d < p.length; d++) {
                    ab2 += (b[d] - a[d]) * (b[d] - a[d]);
                    dot += (p[d] - a[d]) * (b[d] - a[d]);
                }
                double t = ab2 > 0 ? Math.min(Math.max(dot / ab2, 0), 1) : ab2 == 0 ? 0 : Double.NaN;
                double[] q = new double[p.length];
                double distance = 0;
                for (int d = 0; d < p.length; d++) {
                    q[d] = a[d] + t * (b[d] - a[d]);
                    distance += (p[d] - q[d]) * (p[d] - q[d]);
                }
                if (best < 0 || distance < bestDistance) {
                    best = k;
                    bestDistance = Double.isNaN(distance) ? Double.POSITIVE_INFINITY : distance;
                    bestPoint = q;
                    bestT = t;
                }
            }
            if (best >= 0) {
                int o = edges[0][best];
                onEdge.get(o).add(edges[1][best]);
                param.get(o).add(bestT);
                for (double x : bestPoint) {
                    coord.get(o).add(x);
                }
            }
        }
        int[][] outEdges = new int[nobj][];
        double[][] outParam = new double[nobj][];
        double[][] outCoord = new double[nobj][];
        for (int o = 0; o < nobj; o++) {
            if (onEdge.get(o).isEmpty()) {
                for (int k = 0; k < edges[0].length; k++) {
                    if (edges[0][k] == o) {
                        onEdge.get(o).add(edges[1][k]);
                    }
                }
            }
            outEdges[o] = onEdge.get(o).stream().mapToInt(Integer::intValue).toArray();
            outParam[o] = param.get(o).stream().mapToDouble(Double::doubleValue).toArray();
            outCoord[o] = coord.get(o).stream().mapToDouble(Double::doubleValue).toArray();
        }
        opts.setIntMatrix("edges", outEdges);
        opts.setDoubleMatrix("param", outParam);
        opts.setDoubleMatrix("coord", outCoord);
    }

    // The coordinates of a vertex (numbered from 1) as the object knows them, NaN where it does not.
    private static double[] vertex(Geom g, int v) {
        double[] p = new double[g.getSDim()];
        for (int d = 0; d < p.length; d++) {
            p[d] = v >= 1 && d < g.coordinates.length && v <= g.coordinates[d].length ? g.coordinates[d][v - 1] : Double.NaN;
        }
        return p;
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
        g.edgeCtrl = new double[][][] {coords};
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
        return ofSDim(rows.length > 0 ? rows[0].length - 1 : 0, record("createBezierCurve", (Object) rows)).withDim(1).withCtrl(rows);
    }

    public static Geom rationalBezier(double[][] rows) {
        return new Geom2(record("rationalBezier", (Object) rows)).withDim(1).withCtrl(rows);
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
    // A copy has the entities of the original.
    public Geom copy() { return together(derive("copy"), new Geom[] {this}); }
    public Geom scaled(double[] factors, double[] offset) { return derive("scaled", factors, offset); }
    public Geom mirror(double[] pos, double[] normal, double[][] workPlane) { return placed(derive("mirror", pos, normal, workPlane), reflect(pos, normal, workPlane)); }
    public Geom rotate(double angle, double[] axis, double[] pos, double[][] workPlane) { return placed(derive("rotate", angle, axis, pos, workPlane), turn(angle, axis, pos, workPlane)); }
    public Geom scale(double[] factors, double[] pos, double[][] workPlane) { return placed(derive("scale", factors, pos, workPlane), stretch(factors, pos, workPlane)); }
    // A rotation by Euler angles: a point is taken to the frame of matrix (the work plane about the rotation centre),
    // and from there by combined (that frame after the rotation).
    public Geom transform(double[][] matrix, double[][] combined) {
        double[][] back = inverse(matrix);
        return placed(derive("transform", matrix, combined), p -> java.util.Arrays.copyOf(global(combined, global(back, p, 1), 1), p.length));
    }
    public Geom deleteEntities(GeomBuildOptions opts, GeomBuildOptions results) { return derive("deleteEntities", opts); }
    public Geom[] decompose(GeomBuildOptions opts, GeomBuildOptions results) { return deriveAll("decompose", opts); }
    // The stand-in knows no parts: the one result has the object's entities.
    public Geom[] split(GeomBuildOptions opts, GeomBuildOptions results) { return new Geom[] {copyOf(derive("split", opts))}; }
    public Geom runVirtualOperation(MeshLog params, MeshLog output, GeomRunnable runnable) { return virtual("runVirtualOperation", params); }

    // A virtual geometry is a layer over its input object: it is virtual and has the input's entities (what the kernel
    // would ignore, collapse or merge is not computed).
    private boolean virtual;

    protected Geom virtual(String call, Object... args) {
        Geom g = together(derive(call, args), new Geom[] {this});
        g.virtual = true;
        return g;
    }

    // One result per row of displacements (per copy): result k keeps the call's record followed by [k], and has this
    // object's entities moved by row k.
    public Geom[] move(double[][] displacements, double[][] workPlane, TaskContext context) {
        return deriveEach(displacements, null, "move", displacements, workPlane);
    }

    // The displacements are given in the work plane, whose transform (when given) turns them to the global frame.
    public Geom[] createArrayCopies(double[][] coords, double[][] rotations, TaskContext context) {
        return deriveEach(coords, rotations, "createArrayCopies", coords, rotations);
    }

    protected Geom[] deriveEach(double[][] displacements, double[][] workPlane, String call, Object... args) {
        Geom[] out = new Geom[displacements.length];
        for (int k = 0; k < out.length; k++) {
            double[] d = global(workPlane, displacements[k], 0);
            out[k] = placed(like(this, record(call, withThis(args)) + "[" + k + "]"), p -> {
                double[] q = p.clone();
                for (int i = 0; i < q.length; i++) {
                    q[i] += d[i];
                }
                return q;
            });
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
        result.edgeCtrl = new double[se[0].length][][];
        result.edgeDegree = new int[se[0].length];
        result.edgeDeleted = new boolean[se[0].length];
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
                result.edgeCtrl[e] = in[k].edgeCtrl != null && j < in[k].edgeCtrl.length ? in[k].edgeCtrl[j] : null;
                result.edgeDegree[e] = in[k].edgeDegree != null && j < in[k].edgeDegree.length ? in[k].edgeDegree[j] : -1;
                result.edgeDeleted[e] = in[k].edgeDeleted != null && j < in[k].edgeDeleted.length && in[k].edgeDeleted[j];
            }
            v += nv;
        }
        result.coordinates = c;
        result.startEnd = se;
        return result;
    }

    /**
     * A result made from this object by a map of points (a transform, the embedding in a work plane): it has this object's
     * entities, its known vertices and edge control points mapped (the kernel's own result is not computed).
     */
    Geom placed(Geom result, java.util.function.UnaryOperator<double[]> map) {
        Geom g = copyOf(result);
        int n = getEntityCounts()[0];
        int sdim = getSDim();
        g.coordinates = coordinates.length == 0 ? coordinates : new double[g.getSDim()][n];
        for (int j = 0; g.coordinates.length > 0 && j < n; j++) {
            double[] p = map.apply(vertex(this, j + 1));
            for (int d = 0; d < g.coordinates.length; d++) {
                g.coordinates[d][j] = p[d];
            }
        }
        for (int e = 0; e < g.edgeCtrl.length; e++) {
            double[][] rows = g.edgeCtrl[e] == null ? null : new double[g.edgeCtrl[e].length][];
            for (int r = 0; rows != null && r < rows.length; r++) {
                double[] row = g.edgeCtrl[e][r];
                double[] p = map.apply(java.util.Arrays.copyOf(row, sdim));
                rows[r] = java.util.Arrays.copyOf(p, p.length + row.length - sdim);
                System.arraycopy(row, sdim, rows[r], p.length, row.length - sdim);
            }
            g.edgeCtrl[e] = rows;
        }
        return g;
    }

    private Geom copyOf(Geom result) { return together(result, new Geom[] {this}); }

    /**
     * A point turned by the angle about the axis through pos (in 2D, about pos), both given in the work plane, which the
     * transform (when given) takes to the global frame.
     */
    private static java.util.function.UnaryOperator<double[]> turn(double angle, double[] axis, double[] pos, double[][] workPlane) {
        double[] c = global(workPlane, pos, 1);
        double[] a = global(workPlane, axis == null ? new double[] {0, 0, 1} : axis, 0);
        double n = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        return p -> {
            double[] r = new double[3];
            double dot = 0;
            for (int i = 0; i < 3; i++) {
                r[i] = (i < p.length ? p[i] : 0) - c[i];
                dot += r[i] * a[i] / n;
            }
            double[] q = new double[p.length];
            for (int i = 0; i < q.length; i++) {
                double cross = (a[(i + 1) % 3] * r[(i + 2) % 3] - a[(i + 2) % 3] * r[(i + 1) % 3]) / n;
                q[i] = c[i] + r[i] * Math.cos(angle) + cross * Math.sin(angle) + a[i] / n * dot * (1 - Math.cos(angle));
            }
            return q;
        };
    }

    /**
     * A point mirrored in the plane (in 2D, the line) through pos with the normal, both given in the work plane, which
     * the transform (when given) takes to the global frame.
     */
    private static java.util.function.UnaryOperator<double[]> reflect(double[] pos, double[] normal, double[][] workPlane) {
        double[] c = global(workPlane, pos, 1);
        double[] n = global(workPlane, normal, 0);
        double nn = n[0] * n[0] + n[1] * n[1] + n[2] * n[2];
        return p -> {
            double dot = 0;
            for (int i = 0; i < 3; i++) {
                dot += ((i < p.length ? p[i] : 0) - c[i]) * n[i];
            }
            double[] q = new double[p.length];
            for (int i = 0; i < q.length; i++) {
                q[i] = p[i] - 2 * dot / nn * n[i];
            }
            return q;
        };
    }

    // A point scaled by the factors about pos, along the axes of the work plane (both given in it).
    private static java.util.function.UnaryOperator<double[]> stretch(double[] factors, double[] pos, double[][] workPlane) {
        double[][] toLocal = inverse(workPlane);
        return p -> {
            double[] q = global(toLocal, p, 1);
            for (int i = 0; i < factors.length; i++) {
                q[i] = pos[i] + factors[i] * (q[i] - pos[i]);
            }
            return java.util.Arrays.copyOf(global(workPlane, q, 1), p.length);
        };
    }

    // The inverse of a homogeneous transform (none: none).
    private static double[][] inverse(double[][] transform) {
        double[][] inverse = transform == null ? null : new double[4][4];
        if (transform != null) {
            com.zentaria.nativemph.util.MatrixUtil.invert(transform, inverse);
        }
        return inverse;
    }

    // A point (h = 1) or a direction (h = 0) of up to three coordinates, taken by a homogeneous transform (none: as it is).
    static double[] global(double[][] transform, double[] v, double h) {
        double[] g = new double[3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3 && j < v.length; j++) {
                g[i] += transform == null ? (i == j ? v[j] : 0) : transform[i][j] * v[j];
            }
            g[i] += transform == null ? 0 : transform[i][3] * h;
        }
        return g;
    }

    /**
     * The virtual result, with the tolerances left to the kernel (-1) that it chose: to collapse faces to vertices and
     * narrow face regions, a thousandth of this object's size (as Remove details relates sizes by the default relative
     * size); none when no size is known.
     */
    Geom withTolerances(Geom result, GeomBuildOptions opts, GeomBuildOptions results) {
        for (String key : new String[] {"collfactovtxtol", "collfacnarrowtol"}) {
            if (opts.has(key) && opts.getDouble(key) < 0 && size() > 0) {
                results.setDouble(key, 1e-3 * size());
            }
        }
        return result;
    }

    // The object's size: the largest side of its box (0 where nothing is known).
    double size() {
        int sdim = getSDim();
        double[] min = new double[sdim];
        double[] max = new double[sdim];
        java.util.Arrays.fill(min, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(max, Double.NEGATIVE_INFINITY);
        box(min, max);
        double largest = 0;
        for (int d = 0; d < sdim; d++) {
            largest = Math.max(largest, max[d] - min[d]);
        }
        return largest;
    }

    /**
     * Widens the box (lowest and highest coordinates) to hold what the stand-in knows of the object: its known vertices,
     * and the positions with the sizes, radii, semi-axes or heights that the kernel calls making it were given (as its
     * record holds them).
     */
    public void box(double[] min, double[] max) {
        int sdim = min.length;
        for (int d = 0; d < sdim && d < coordinates.length; d++) {
            for (double v : coordinates[d]) {
                include(min, max, d, v, 0);
            }
        }
        // each option map of a call: a position with a size (from a corner, or around the centre) or radii around it
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{([^{}]*)\\}").matcher(toString());
        while (m.find()) {
            // vertices given as a row of values for each coordinate (a hexahedron's, a tetrahedron's)
            java.util.regex.Matcher p = java.util.regex.Pattern.compile("(?:^|, )p=\\[(\\[.*?\\])\\]").matcher(m.group(1));
            String[] rows = p.find() ? p.group(1).split("\\], \\[") : new String[0];
            for (int d = 0; d < sdim && d < rows.length; d++) {
                for (double v : numbers("p=[" + rows[d] + "]", "p")) {
                    include(min, max, d, v, 0);
                }
            }
            double[] pos = numbers(m.group(1), "pos");
            if (pos.length < sdim) {
                continue;
            }
            double[] size = numbers(m.group(1), "size");
            // a radius, or the semi-axes of an ellipse or ellipsoid
            double[] r = numbers(m.group(1), "r");
            double[][] semi = {r.length > 0 ? r : numbers(m.group(1), "a"), r.length > 0 ? r : numbers(m.group(1), "b"),
                    r.length > 0 ? r : numbers(m.group(1), "c")};
            boolean corner = m.group(1).contains("base=corner");
            // a height along an axis (cylinder, cone): the radii lie across the axis, at the base and at the top
            // (a cone's less by h tan(ang))
            double[] h = numbers(m.group(1), "h"), axis = numbers(m.group(1), "axis"), ang = numbers(m.group(1), "ang");
            double norm = Math.sqrt(java.util.Arrays.stream(axis).map(a -> a * a).sum());
            boolean tall = h.length > 0 && axis.length == sdim && norm > 0;
            for (int d = 0; d < sdim; d++) {
                double extent = size.length > 0 ? size[Math.min(d, size.length - 1)] : 0;
                double from = size.length > 0 && corner ? pos[d] : pos[d] - extent / 2;
                include(min, max, d, from, size.length > 0 ? extent : 0);
                double across = tall ? Math.sqrt(1 - axis[d] * axis[d] / (norm * norm)) : 1;
                if (semi[d].length > 0) {
                    include(min, max, d, pos[d] - semi[d][0] * across, 2 * semi[d][0] * across);
                }
                if (tall) {
                    double top = semi[d].length > 0 ? (semi[d][0] - h[0] * Math.tan(ang.length > 0 ? ang[0] : 0)) * across : 0;
                    include(min, max, d, pos[d] + h[0] * axis[d] / norm - top, 2 * top);
                }
            }
        }
    }

    private static void include(double[] min, double[] max, int d, double from, double extent) {
        if (!Double.isNaN(from) && !Double.isNaN(extent)) {
            min[d] = Math.min(min[d], from);
            max[d] = Math.max(max[d], from + extent);
        }
    }

    // The numbers of an option ("name=1.5" or "name=[1.0, 2.0]") in the text of an option map, or none.
    private static double[] numbers(String options, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|, )" + name + "=(\\[[^\\]]*\\]|[^,]*)").matcher(options);
        try {
            return m.find() ? java.util.Arrays.stream(m.group(1).replaceAll("[\\[\\]]", "").split(",\\s*")).mapToDouble(Double::parseDouble).toArray() : new double[0];
        } catch (NumberFormatException e) {
            return new double[0];
        }
    }

    /**
     * A result of the inputs' entities given the dimension it is made of: the entities above it are gone, and where the
     * inputs have none of it, the kernel forms one (a domain of a closed loop; its boundary not computed).
     */
    private static Geom ofDim(Geom result, int dim) {
        int[] counts = result.inputCounts;
        if (dim < 0 || dim >= counts.length) {
            return result;
        }
        for (int d = dim + 1; d < counts.length; d++) {
            counts[d] = 0;
        }
        if (dim == 0) {
            result.startEnd = new int[2][0];
        }
        if (counts[dim] == 0) {
            counts[dim] = 1;
            if (dim == 1) {
                result.startEnd = new int[2][1];
            }
        }
        return result;
    }

    /** Sets a curve's end points (columns): its vertices 1 and 2, its one edge running from the first to the second. */
    Geom withEnds(double[][] columns) {
        startEnd = new int[][] {{1}, {2}};
        return withDim(1).withCoordinates(columns);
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

    // The control points (rows: coordinates, weight[, knot]) of each edge where the calls that made the object gave them
    // (a curve's points) or an edit set them, else null; the degree an edit set (else -1); the edges an edit deleted.
    private double[][][] edgeCtrl;
    private int[] edgeDegree;
    private boolean[] edgeDeleted;

    /** Sets the control points of a curve's one edge (rows: coordinates and weight). */
    Geom withCtrl(double[][] rows) {
        edgeCtrl = new double[][][] {rows};
        return this;
    }

    /**
     * The control points of an edge (numbered from 1), rows of coordinates and weight: those the object was given, else
     * the edge's end vertices with unit weights (NaN where the vertex or its coordinates are unknown).
     */
    public double[][] getEdgeCtrl(int edge) {
        int e = edge - 1;
        if (edgeCtrl != null && e >= 0 && e < edgeCtrl.length && edgeCtrl[e] != null) {
            return edgeCtrl[e].clone();
        }
        int[][] se = getStartEnd();
        double[][] rows = new double[2][getSDim() + 1];
        for (int end = 0; end < 2; end++) {
            int v = e >= 0 && e < se[end].length ? se[end][e] : 0;
            for (int d = 0; d < getSDim(); d++) {
                rows[end][d] = v > 0 && d < coordinates.length && v <= coordinates[d].length ? coordinates[d][v - 1] : Double.NaN;
            }
            rows[end][getSDim()] = 1;
        }
        return rows;
    }

    /** The degree of an edge: the one an edit set, else one less than its number of control points. */
    public int getEdgeDeg(int edge) {
        int e = edge - 1;
        return edgeDegree != null && e >= 0 && e < edgeDegree.length && edgeDegree[e] > 0 ? edgeDegree[e] : getEdgeCtrl(edge).length - 1;
    }

    /** Whether an edit deleted the edge. */
    public boolean isEdgeDeleted(int edge) {
        return edgeDeleted != null && edge >= 1 && edge <= edgeDeleted.length && edgeDeleted[edge - 1];
    }

    // ---- an edit of the object in place, vertex by vertex and edge by edge (the host's edit object): each change is added
    // to the record, and the vertices, edges and control points the object reports follow it

    /** An object of the same record and entities, to be edited in place. */
    public Geom editObject() {
        return together(like(this, toString()), new Geom[] {this});
    }

    /** Adds a vertex (its coordinates not yet given); answers its number. */
    public int vertexNew() {
        addRecord("vertexNew");
        return addVertex();
    }

    private int addVertex() {
        int n = ++inputCounts[0];
        knownCoordinates();
        for (int d = 0; d < coordinates.length; d++) {
            coordinates[d] = java.util.Arrays.copyOf(coordinates[d], n);
            coordinates[d][n - 1] = Double.NaN;
        }
        return n;
    }

    // The vertex coordinates as a row per space dimension, NaN where none are known.
    private void knownCoordinates() {
        if (coordinates.length == 0) {
            coordinates = new double[getSDim()][inputCounts[0]];
            for (double[] c : coordinates) {
                java.util.Arrays.fill(c, Double.NaN);
            }
        }
    }

    /** Moves a vertex; the edges that start or end there move their first or last control point with it. */
    public void setVtxCoord(int vertex, double x, double y) {
        addRecord("setVtxCoord", vertex, x, y);
        moveVertex(vertex, new double[] {x, y});
    }

    private void moveVertex(int vertex, double[] xy) {
        if (vertex < 1 || vertex > inputCounts[0]) {
            return;
        }
        knownCoordinates();
        for (int d = 0; d < coordinates.length && d < xy.length; d++) {
            coordinates[d][vertex - 1] = xy[d];
        }
        for (int e = 0; e < startEnd[0].length; e++) {
            for (int end = 0; end < 2; end++) {
                if (startEnd[end][e] == vertex && edgeCtrl[e] != null && edgeCtrl[e].length > 0) {
                    double[] row = edgeCtrl[e][end == 0 ? 0 : edgeCtrl[e].length - 1].clone();
                    System.arraycopy(xy, 0, row, 0, Math.min(xy.length, row.length));
                    edgeCtrl[e] = edgeCtrl[e].clone();
                    edgeCtrl[e][end == 0 ? 0 : edgeCtrl[e].length - 1] = row;
                }
            }
        }
    }

    /** Deletes a vertex: it keeps its number, with no coordinates. */
    public void vertexDelete(int vertex) {
        addRecord("vertexDelete", vertex);
        moveVertex(vertex, new double[] {Double.NaN, Double.NaN});
    }

    /** Snaps a vertex to the closest edge (the kernel's projection is not computed: the call is recorded). */
    public void vertexSnap(int vertex) {
        addRecord("vertexSnap", vertex);
    }

    /** Adds an edge (no vertices, no control points yet); answers its number. */
    public int edgeNew() {
        addRecord("edgeNew");
        int n = ++inputCounts[1];
        startEnd = new int[][] {java.util.Arrays.copyOf(startEnd[0], n), java.util.Arrays.copyOf(startEnd[1], n)};
        edgeCtrl = java.util.Arrays.copyOf(edgeCtrl, n);
        edgeDegree = java.util.Arrays.copyOf(edgeDegree, n);
        edgeDegree[n - 1] = -1;
        edgeDeleted = java.util.Arrays.copyOf(edgeDeleted, n);
        return n;
    }

    /** Deletes an edge: it keeps its number, marked deleted. */
    public void edgeDelete(int edge) {
        addRecord("edgeDelete", edge);
        if (edge >= 1 && edge <= edgeDeleted.length) {
            edgeDeleted[edge - 1] = true;
        }
    }

    /** Makes the vertex the edge's start or end. */
    public void setEdgeVertex(int edge, boolean end, int vertex) {
        addRecord("setEdgeVertex", edge, end, vertex);
        if (edge >= 1 && edge <= startEnd[0].length) {
            startEnd[end ? 1 : 0][edge - 1] = vertex;
        }
    }

    /** Gives the edge a new start or end vertex of its own, where the shared one was. */
    public void vertexDisconnect(int edge, boolean end) {
        addRecord(end ? "endVertexDisconnect" : "startVertexDisconnect", edge);
        if (edge >= 1 && edge <= startEnd[0].length) {
            int old = startEnd[end ? 1 : 0][edge - 1];
            int v = addVertex();
            for (int d = 0; old > 0 && d < coordinates.length; d++) {
                coordinates[d][v - 1] = coordinates[d][old - 1];
            }
            startEnd[end ? 1 : 0][edge - 1] = v;
        }
    }

    public void setEdgeMfdDegree(int edge, int degree) {
        addRecord("setEdgeMfdDegree", edge, degree);
        if (edge >= 1 && edge <= edgeDegree.length) {
            edgeDegree[edge - 1] = degree;
        }
    }

    /** Sets an edge's degree and control points; its end vertices move to the first and last control point. */
    public void setEdgeMfdCtrl(int edge, int degree, double[][] ctrl) {
        addRecord("setEdgeMfdCtrl", edge, degree, ctrl);
        if (edge < 1 || edge > edgeCtrl.length) {
            return;
        }
        edgeCtrl[edge - 1] = ctrl;
        edgeDegree[edge - 1] = degree;
        knownCoordinates();
        for (int end = 0; end < 2 && ctrl.length > 0; end++) {
            int v = startEnd[end][edge - 1];
            double[] row = ctrl[end == 0 ? 0 : ctrl.length - 1];
            for (int d = 0; v >= 1 && v <= inputCounts[0] && d < coordinates.length && d < row.length; d++) {
                coordinates[d][v - 1] = row[d];
            }
        }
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
    // The points that a curve was made to pass through (an interpolation curve's table), a row each; other objects have none.
    private double[][] throughPoints = new double[0][];

    /** Sets the points the curve passes through: its one edge spans the parameters 0 to 1. */
    Geom withPoints(double[][] rows) {
        throughPoints = rows;
        edgeRange = rows.length > 1 ? new double[] {0, 1} : new double[0];
        return this;
    }

    /**
     * Values and derivatives along edges, [coordinate][parameter][order]: of a curve through known points, those of the
     * polyline through them, its segments spread evenly over the parameters 0 to 1 (the kernel's smooth curve is not
     * computed); other objects' are computed by the kernel only: the stand-in refuses.
     */
    public double[][][] evalDerivatives(int[] edges, double[] params, int order) {
        if (throughPoints.length < 2) {
            throw new com.zentaria.util.exceptions.FlException("Derivatives_are_computed_by_the_geometry_kernel");
        }
        int n = throughPoints.length - 1;
        double[][][] d = new double[getSDim()][params.length][order + 1];
        for (int i = 0; i < params.length; i++) {
            double t = Math.min(Math.max(params[i], 0), 1) * n;
            int k = Math.min((int) t, n - 1);
            for (int c = 0; c < d.length; c++) {
                double a = c < throughPoints[k].length ? throughPoints[k][c] : 0;
                double b = c < throughPoints[k + 1].length ? throughPoints[k + 1][c] : 0;
                d[c][i][0] = a + (t - k) * (b - a);
                if (order > 0) {
                    d[c][i][1] = n * (b - a);
                }
            }
        }
        return d;
    }
    // The adjacency tables as the geometry info gives them (an edge and its end vertices, both ways).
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

    // The map from source to destination entities ("matrixhom", homogeneous): the kernel computes it from their shapes;
    // the stand-in takes the translation from the known vertices on the source side (of the source edges, the edges and
    // vertices of edge and point maps) to those on the destination side, centroid to centroid. Faces have no vertices
    // that the stand-in knows; where a side has none, no map can be derived and the call is refused.
    @Override
    public void computeMapping(GeomBuildOptions options, GeomBuildOptions results, boolean flag) {
        boolean edges = options.has("copydimension") && options.getInt("copydimension") == 1;
        double[] from = centroid(edges ? options.getIntArray("source") : new int[0], options.getIntArray("sourceedg"),
                options.getIntArray("sourcevtx"));
        double[] to = centroid(edges ? options.getIntArray("target") : new int[0], options.getIntArray("targetedg"),
                options.getIntArray("destinationvtx"));
        if (from == null || to == null) {
            throw new com.zentaria.util.exceptions.FlException("Mapping_is_computed_by_the_geometry_kernel");
        }
        int sdim = getSDim();
        double[][] m = new double[sdim + 1][sdim + 1];
        for (int i = 0; i <= sdim; i++) {
            m[i][i] = 1;
            if (i < sdim) {
                m[i][sdim] = to[i] - from[i];
            }
        }
        results.put("matrixhom", m);
    }

    // The mean of the known coordinates of the given edges' end vertices and of the given vertices (numbered from 0), or
    // null when none is known.
    private double[] centroid(int[] edges, int[] moreEdges, int[] vertices) {
        java.util.Set<Integer> v = new java.util.TreeSet<>();
        int[][] se = getStartEnd();
        for (int[] list : new int[][] {edges, moreEdges}) {
            for (int e = 0; e < list.length; e++) {
                for (int k = 0; k < 2 && list[e] >= 0 && list[e] < se[0].length; k++) {
                    if (se[k][list[e]] > 0) {
                        v.add(se[k][list[e]] - 1);
                    }
                }
            }
        }
        for (int i = 0; i < vertices.length; i++) {
            v.add(vertices[i]);
        }
        int sdim = getSDim();
        double[] sum = new double[sdim];
        int n = 0;
        for (int i : v) {
            boolean known = coordinates.length == sdim && i >= 0 && i < (sdim > 0 ? coordinates[0].length : 0);
            for (int d = 0; known && d < sdim; d++) {
                known = !Double.isNaN(coordinates[d][i]);
            }
            if (known) {
                for (int d = 0; d < sdim; d++) {
                    sum[d] += coordinates[d][i];
                }
                n++;
            }
        }
        if (n == 0) {
            return null;
        }
        for (int d = 0; d < sdim; d++) {
            sum[d] /= n;
        }
        return sum;
    }

    public com.zentaria.nativejni.geom.Geom getNativeGeom() {
        return new com.zentaria.nativejni.geom.Geom(toString());
    }

    public com.zentaria.nativejni.geom.Geom getRenderData() {
        return getNativeGeom();
    }
}
