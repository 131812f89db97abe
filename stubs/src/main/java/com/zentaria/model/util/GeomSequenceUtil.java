// Stand-in for the Zentaria host's geometry sequence helpers: level labels, tags, units and angles, vertex tests and the selections of work planes.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public final class GeomSequenceUtil {
    private static final String[] LEVELS = {"pnt", "edg", "bnd", "dom"};

    /** The label of an entity level: "dom", "bnd", "edg", "pnt" (by the dimension below sdim), "obj" for -1. */
    public static String getLevelLabel(int sdim, int entityDim) {
        if (entityDim < 0) {
            return "obj";
        }
        if (entityDim == sdim) {
            return "dom";
        }
        if (entityDim == sdim - 1 && entityDim > 0) {
            return "bnd";
        }
        return entityDim == 0 ? "pnt" : LEVELS[entityDim];
    }

    /** The entity dimension of a level label. */
    public static int getLevelLabelInv(int sdim, String label) {
        for (int d = -1; d <= sdim; d++) {
            if (getLevelLabel(sdim, d).equals(label)) {
                return d;
            }
        }
        throw new FlException("Unknown_level_X#" + label);
    }

    /** The description of the group of result-selection properties in a kind of sequence. */
    public static String getShowSelectionDescription(GEOMSEQUENCE_TYPES type) {
        return type == GEOMSEQUENCE_TYPES.WORK_PLANE || type == GEOMSEQUENCE_TYPES.SUBSEQUENCE
                ? "Resulting_objects_selection" : "Selections_of_resulting_entities";
    }

    /** A coordinate name of a sequence (x, y, z). */
    public static String getCoordName(GeomSequence sequence, int coord) {
        return sequence == null ? new String[] {"x", "y", "z"}[coord] : sequence.getCoordName(coord, false);
    }

    /** The common entity dimension of two selections (-2 when they differ, the other when one is unset). */
    public static int combineDim(int dim1, int dim2) {
        if (dim1 == -2 || dim1 == Integer.MIN_VALUE) {
            return dim2;
        }
        if (dim2 == -2 || dim2 == Integer.MIN_VALUE) {
            return dim1;
        }
        return dim1 == dim2 ? dim1 : -2;
    }

    /** A tag without its feature part (the part after the last dot). */
    public static String trimmedTag(String tag) {
        int i = tag.lastIndexOf('.');
        return i < 0 ? tag : tag.substring(i + 1);
    }

    /** A tag for a model selection made from a sequence selection, unique among the model's selections. */
    public static String makeUniqueTagForSelectionFromGeom(GeomSequence sequence, String selectionTag, String suffix) {
        String base = "geom" + sequence.tag() + "_" + selectionTag + (suffix == null ? "" : suffix);
        Model m = sequence.getModel();
        if (m == null || !m.selection().hasTag(base)) {
            return base;
        }
        return m.selection().uniquetag(base);
    }

    /** The full tag of the 2D selection of a cross section's 3D input selection. */
    public static String get2DSelectionFullTag(String featureTag, String selectionTag, int dim) {
        return featureTag + "_" + selectionTag;
    }

    /** The work plane's 2D sequence selection that a 3D selection comes from, or null. */
    public static GeomObjectSelectionFeature get2DSelection(WorkPlaneFeature workPlane, GeomObjectSelectionFeature selection3D) {
        GeomSequence seq2D = workPlane.getSequence2D();
        String tag = trimmedTag(selection3D.tag());
        return seq2D.selection().hasTag(tag) ? seq2D.selection(tag) : null;
    }

    /** The 3D selection of the work plane's sequence made from a selection of its 2D sequence (made when create). */
    public static GeomObjectSelectionFeature get3DSelection(WorkPlaneFeature workPlane, GeomObjectSelectionFeature selection2D,
            boolean create) {
        String tag = workPlane.tag() + "." + selection2D.tag();
        GeomSequence seq = workPlane.getSequence();
        if (seq.selection().hasTag(tag)) {
            return seq.selection(tag);
        }
        if (!create) {
            return null;
        }
        GeomObjectSelectionFeature sel = workPlane.getCreateObjectSelection(tag);
        sel.setEntityName(selection2D.getEntityName());
        return sel;
    }

    /** The factor from the length unit of one sequence to that of another. */
    public static double getScaleFactor(GeomSequence to, GeomSequence from) {
        return from.lengthUnitValue() / to.lengthUnitValue();
    }

    /** An angle in the angular unit, in radians. */
    public static double getRadian(double angle, String angularUnit) {
        return angle * ParamEvaluator.siFactor(angularUnit);
    }

    /** An angle in degrees, in the angular unit. */
    public static double getRotationFromDegree(double degrees, String angularUnit) {
        return degrees * ParamEvaluator.siFactor("deg") / ParamEvaluator.siFactor(angularUnit);
    }

    public static void throwMethodNotAllowed(String method) {
        throw new FlException("Method_X_not_allowed#" + method).addParameterPair("method", method);
    }

    /** Whether the feature and the features before it are built. */
    public static boolean isInValidState(GeomFeature feature) {
        GeomSequence s = feature.getSequence();
        return s != null && s.isCurrentStateCorrectIgnoreCumSelKey(feature.tag()) && feature.isBuilt();
    }

    public static boolean isInValidStateIgnoreCumSelKey(GeomFeature feature) {
        return isInValidState(feature);
    }

    /** Whether a part file is password protected (the stand-in's parts are not). */
    public static boolean isPartModelProtected(Model model, String filename) {
        return false;
    }

    // ---- vertex tests ---------------------------------------------------------------------

    private static double[] vertex(double[][] coords, int i) {
        double[] v = new double[coords.length];
        for (int d = 0; d < coords.length; d++) {
            v[d] = coords[d][i];
        }
        return v;
    }

    private static int nVertices(double[][] coords) {
        return coords.length == 0 ? 0 : coords[0].length;
    }

    private static CsBitSet vertexSet(GeomObject object, java.util.function.Predicate<double[]> inside) {
        double[][] c = object.getVertexCoord();
        int n = nVertices(c);
        List<Integer> hits = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (inside.test(vertex(c, i))) {
                hits.add(i + 1);
            }
        }
        CsBitSet set = new CsBitSet(n + 1);
        set.setBits(hits.stream().mapToInt(Integer::intValue).toArray());
        return set;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    private static double[] sub(double[] a, double[] b) {
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            d[i] = a[i] - (i < b.length ? b[i] : 0);
        }
        return d;
    }

    /** The vertices of an object within a ball. */
    public static CsBitSet findVerticesInBall(GeomObject object, int sdim, double radius, double[] center) {
        return vertexSet(object, v -> {
            double[] d = sub(v, center);
            return dot(d, d) <= radius * radius;
        });
    }

    /** The vertices of an object within a box (bounds: min and max per coordinate). */
    public static CsBitSet findVerticesInBox(GeomObject object, int sdim, double[] bounds) {
        return vertexSet(object, v -> {
            for (int d = 0; d < v.length && 2 * d + 1 < bounds.length; d++) {
                if (v[d] < bounds[2 * d] || v[d] > bounds[2 * d + 1]) {
                    return false;
                }
            }
            return true;
        });
    }

    /** The vector rotation turned about the axis by the angle (Rodrigues' formula). */
    public static double[] rotate3Dvector(double[] axis, double[] rotation, double angle) {
        double[] k = axis.clone();
        double n = Math.sqrt(dot(k, k));
        for (int i = 0; i < k.length; i++) {
            k[i] /= n;
        }
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double kv = dot(k, rotation);
        double[] cross = {k[1] * rotation[2] - k[2] * rotation[1], k[2] * rotation[0] - k[0] * rotation[2],
            k[0] * rotation[1] - k[1] * rotation[0]};
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = rotation[i] * c + cross[i] * s + k[i] * kv * (1 - c);
        }
        return r;
    }

    /**
     * Whether a vertex is inside a cylinder sector: between the radii (squared), between bottom and top along the
     * axis from the center, and within the sector from v1 (normal n1) to v2 (normal n2) of the given opening angle.
     */
    public static boolean isVertexInsideCylinder(double[] vertex, double[] center, double outerRadius2, double innerRadius2,
            double top, double bottom, double[] axis, double angle, double[] v1, double[] v2, double[] n1, double[] n2) {
        double[] d = sub(vertex, center);
        double h = dot(d, axis);
        if (h < bottom || h > top) {
            return false;
        }
        double[] radial = new double[3];
        for (int i = 0; i < 3; i++) {
            radial[i] = d[i] - h * axis[i];
        }
        double r2 = dot(radial, radial);
        if (r2 > outerRadius2 || r2 < innerRadius2) {
            return false;
        }
        return inSector(radial, angle, v1, v2, n1, n2);
    }

    private static boolean inSector(double[] radial, double angle, double[] v1, double[] v2, double[] n1, double[] n2) {
        if (angle >= 2 * Math.PI - 1e-12 || dot(radial, radial) == 0) {
            return true;
        }
        boolean after1 = dot(radial, n1) >= 0;
        boolean before2 = dot(radial, n2) <= 0;
        return angle <= Math.PI ? after1 && before2 : after1 || before2;
    }

    /** Whether a 2D vertex is inside a disk sector (radii squared; sector from v1 to v2 of the given angle). */
    public static boolean isVertexInsideDisk(double[] vertex, double[] center, double outerRadius2, double innerRadius2,
            double angle, double[] v1, double[] v2) {
        double[] d = sub(vertex, center);
        double r2 = dot(d, d);
        if (r2 > outerRadius2 || r2 < innerRadius2) {
            return false;
        }
        double[] n1 = {-v1[1], v1[0]};
        double[] n2 = {-v2[1], v2[0]};
        return inSector(d, angle, v1, v2, n1, n2);
    }

    public static CsBitSet findVerticesInCylinder(GeomObject object, double[] center, double[] axis, double[] rotation,
            double outerRadius, double innerRadius, double top, double bottom, double startAngle, double endAngle) {
        double[] v1 = rotate3Dvector(axis, rotation, startAngle);
        double[] v2 = rotate3Dvector(axis, rotation, endAngle);
        double[] n1 = {axis[1] * v1[2] - axis[2] * v1[1], axis[2] * v1[0] - axis[0] * v1[2], axis[0] * v1[1] - axis[1] * v1[0]};
        double[] n2 = {axis[1] * v2[2] - axis[2] * v2[1], axis[2] * v2[0] - axis[0] * v2[2], axis[0] * v2[1] - axis[1] * v2[0]};
        double angle = Math.abs(endAngle - startAngle);
        return vertexSet(object, v -> isVertexInsideCylinder(v, center, outerRadius * outerRadius, innerRadius * innerRadius,
                top, bottom, axis, angle, v1, v2, n1, n2));
    }

    public static CsBitSet findVerticesInDisk(GeomObject object, double[] center, double outerRadius, double innerRadius,
            double startAngle, double endAngle) {
        double[] v1 = {Math.cos(startAngle), Math.sin(startAngle)};
        double[] v2 = {Math.cos(endAngle), Math.sin(endAngle)};
        double angle = Math.abs(endAngle - startAngle);
        return vertexSet(object, v -> isVertexInsideDisk(v, center, outerRadius * outerRadius, innerRadius * innerRadius,
                angle, v1, v2));
    }

    /**
     * The entities of a dimension adjacent to the given vertices: with all, only entities all of whose vertices are
     * in the set; restricted to the input entities when given.
     */
    public static int[] findEntitiesAdjacentToVertices(GeomObject object, int dim, boolean all, CsBitSet vertices, int[] input) {
        // A vertex's one vertex is itself.
        int[][] adj = dim == 0 ? java.util.stream.IntStream.rangeClosed(0, object.getNVertices()).mapToObj(v -> new int[] {v})
                .toArray(int[][]::new) : object.getAdj(dim, 0);
        List<Integer> out = new ArrayList<>();
        for (int e = 1; e < adj.length; e++) {
            final int ent = e;
            if (input != null && java.util.Arrays.stream(input).noneMatch(x -> x == ent)) {
                continue;
            }
            int hits = 0;
            for (int v : adj[e]) {
                if (vertices.isSet(v)) {
                    hits++;
                }
            }
            if (adj[e].length > 0 && (all ? hits == adj[e].length : hits > 0)) {
                out.add(e);
            }
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The entities of a lower dimension on the boundary of the given entities (as the object's adjacency gives them). */
    public static CsBitSet hDimToDim(CsBitSet input, GeomObject object, int outputDim, int entityDim, List<?> types) {
        int[][] adj = object.getAdj(entityDim, outputDim);
        List<Integer> out = new ArrayList<>();
        for (int e = 1; e < adj.length; e++) {
            if (input.isSet(e)) {
                for (int x : adj[e]) {
                    out.add(x);
                }
            }
        }
        CsBitSet set = new CsBitSet(object.getNEntities().length > outputDim ? object.getNEntities()[outputDim] + 1 : 1);
        set.setBits(out.stream().mapToInt(Integer::intValue).toArray());
        return set;
    }

    /** The entities extended by continuous tangency (the stand-in's objects have no tangency data: unchanged). */
    public static int[] handleContinuousTangentMode(GeomObject object, int[] entities, int[] input, GeomFeature feature) {
        return entities;
    }
}
