/*
 * Base for curve features that can sit inside a composite curve. It finds the enclosing
 * PrimCompositeCurve by walking up the feature's containers, and after property changes it tells
 * that composite when the start or end vertex moved. deleteEdges maps edge indices through a
 * traced boundary order, splits the curve's index range at them, and spreads the pieces over this
 * feature and fresh copies of it. The vertexHistory and edgeHistory arrays record, for each
 * entity, the source feature names and signed 1-based indices it came from. initHistory builds
 * them, reverseHistory and copyHistoryFrom change them, and fillEntityMappings writes them out, so
 * a history must exist before the mapping methods run.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class AbstractCompositeCurveComponent extends GeomBasePrimFeature implements CompositeCurveComponent {
    /**
     * Coincidence tolerance as a fraction of the bounding size, so the test scales with the size
     * of the geometry.
     */
    private static final double RELATIVE_TOLERANCE = 1.0E-10;
    /**
     * One entry per vertex, main vertices first and then auxiliary ones; null until initHistory or
     * copyHistoryFrom sets it.
     */
    public History2[] vertexHistory;
    public History2[] edgeHistory;

    /**
     * Origin record of one entity: parallel arrays of source feature names and signed 1-based
     * indices into those sources.
     */
    public static class History2 {
        String[] names;
        int[] indices;

        public History2(String[] names, int[] indices) {
            this.names = names;
            // Stored indices are shifted to 1-based, so position 0 is kept as 1; this leaves the
            // sign free to mark reversal, which would be lost on a zero.
            this.indices = ArrayUtil.addScalar(indices, 1);
        }

        public void append2(History2 other) {
            // Names and indices stay aligned because both arrays are concatenated in the same
            // order.
            this.names = ArrayUtil.concatObjects(new String[][]{this.names, other.names});
            this.indices = ArrayUtil.concat(new int[][]{this.indices, other.indices});
        }

        /**
         * Flips the sign of every index; reverseHistory applies this to edges when the curve
         * direction is reversed.
         */
        public void negate() {
            for(int i = 0; i < this.indices.length; ++i) {
                int v = this.indices[i];
                this.indices[i] = -v;
            }

        }
    }

    public AbstractCompositeCurveComponent(String tag) {
        super(tag);
    }

    /**
     * Returns the larger of the x and y extents over the finite coordinates, or 1.0 for an empty
     * array; for (0,0) and (3,1) the result is max(3, 1) = 3. Only the first two coordinates of
     * each point are read.
     */
    static double boundingSize(double[][] points) {
        if (points.length == 0) {
            return 1.0;
        } else {
            double xmin = Double.MAX_VALUE;
            double ymin = Double.MAX_VALUE;
            // These equal -Double.MAX_VALUE, the starting value for the running maxima.
            double xmax = -1.7976931348623157E308;
            double ymax = -1.7976931348623157E308;
            for(double[] p : points) {
                if (Double.isFinite(p[0])) {
                    xmax = Math.max(xmax, p[0]);
                    xmin = Math.min(xmin, p[0]);
                }

                if (Double.isFinite(p[1])) {
                    ymax = Math.max(ymax, p[1]);
                    ymin = Math.min(ymin, p[1]);
                }
            }

            return Math.max(xmax - xmin, ymax - ymin);
        }
    }

    static boolean pointsCoincide(double[] point1, double[] point2, double boundingSize) {
        double[] d = ArrayUtil.subtract(point1, point2);
        // For points spanning 3 units, two points closer than 3e-10 count as the same point.
        return ArrayUtil.norm(d) <= RELATIVE_TOLERANCE * boundingSize;
    }

    /**
     * A curve counts as closed when its first and last points coincide within the relative
     * tolerance; an empty array is treated as open.
     */
    static boolean isClosed(double[][] points) {
        if (points.length < 1) {
            return false;
        } else {
            double boundingSize = boundingSize(points);
            return pointsCoincide(points[0], points[points.length - 1], boundingSize);
        }
    }

    /**
     * Walks two levels up, first to the feature's subgroup and then to that subgroup's owner;
     * returns null unless the owner is a GeomFeature whose operation is a PrimCompositeCurve.
     */
    public PrimCompositeCurve getComposite() {
        PrimitiveModelEntity enclosingSubgroup = this.feature.getContainer();
        if (enclosingSubgroup != null && enclosingSubgroup.getContainer() instanceof GeomFeature) {
            GeomFeature enclosingFeature = (GeomFeature)enclosingSubgroup.getContainer();
            return enclosingFeature.getOperation() instanceof PrimCompositeCurve ? (PrimCompositeCurve)enclosingFeature.getOperation() : null;
        } else {
            return null;
        }
    }

    /**
     * Components inside a composite get the NODEACTIVATE flag; standalone curves are left
     * unflagged.
     */
    public void initializeCompositeCurveComponent() {
        if (this.getComposite() != null) {
            this.feature.addFlag(ModelEntity.Flags.NODEACTIVATE);
        }

    }

    public List<CompositeCurveComponent> getComponents() {
        return null;
    }

    public String getFullFeatureTag() {
        PrimitiveModelEntity subGroup = this.feature.getContainer();
        // Yields reference/composite/feature inside a composite, such as ref/cc1/c2, and
        // reference/feature otherwise.
        return subGroup != null && subGroup.getContainer() instanceof GeomFeature ? String.valueOf(this.geomSequence.getReferenceTag()) + "/" + subGroup.getContainer().getTag() + "/" + this.feature.getTag() : String.valueOf(this.geomSequence.getReferenceTag()) + "/" + this.feature.getTag();
    }

    public boolean allowDuplicating() {
        return !this.feature.isInSubFeature();
    }

    /**
     * Returns the tags of the features that hold the remaining pieces, or null when no vertex map
     * can be traced. Each index must be at least 1 and below the map length, otherwise
     * Invalid_edge is thrown before anything is changed.
     */
    public String[] deleteEdges(int[] idx) {
        double[][] coords = this.getVertices();
        // Index of the last vertex, the upper end of the full range.
        int nv = coords.length - 1;
        int[] remappedIdx = new int[idx.length];
        int[] oldVertexIdx = this.computeVertexMap(coords);
        if (oldVertexIdx.length == 0) {
            return null;
        } else {
            for(int e : idx) {
                if (e <= 0 || e >= oldVertexIdx.length) {
                    throw new FlException("Invalid_edge");
                }
            }

            for(int i = 0; i < idx.length; ++i) {
                // Turns each edge index given by the caller into a vertex position in coords
                // order, using the traced map.
                remappedIdx[i] = oldVertexIdx[idx[i]];
            }

            // The feature is prepared for in-place editing only after validation, so a bad index
            // leaves it untouched.
            this.prepareForEditingInPlace();
            boolean closed = isClosed(coords);
            IndexRange range = new IndexRange(0, nv, closed);
            List<IndexRange> ranges = range.splitRanges(remappedIdx);
            String[] resTag = new String[ranges.size()];
            GeomFeature dup;
            if (ranges.size() > 0) {
                // the first range stays in this feature, the others go into copies of it
                resTag[0] = this.feature.getTag();

                // Copies are made before this feature is restricted below, so each copy is taken
                // from the unrestricted curve and then trimmed to its own range.
                for(int i = 1; i < ranges.size(); ++i) {
                    String tag = this.geomSequence.feature().uniquetag(this.getShortName());
                    dup = this.geomSequence.feature().copy(tag, this.getFullFeatureTag());
                    CompositeCurveComponent op = (CompositeCurveComponent)dup.getOperation();
                    op.restrict(ranges.get(i).getStart(), ranges.get(i).getEnd());
                    resTag[i] = dup.getTag();
                }

                this.restrict(ranges.get(0).getStart(), ranges.get(0).getEnd());
            }

            // When no ranges remain, resTag is empty and this feature is removed from the
            // sequence.
            if (!Arrays.asList(resTag).contains(this.feature.tag())) {
                this.geomSequence.feature().remove(this.feature.tag());
            }

            return resTag;
        }
    }

    /**
     * Traces the boundary of the feature's first geometry object against the given coordinates and
     * returns the order used to map edge indices; deleteEdges treats an empty result as nothing to
     * delete.
     */
    protected int[] computeVertexMap(double[][] gcoords) {
        GeomObject go = this.feature.object(this.feature.getTag() + "(1)");
        double[][] tcoords = ArrayUtil.toPoints(go.getVertexCoord());
        BoundaryLoopTracer blt = new BoundaryLoopTracer(this.getNumberOfSegments(), tcoords, gcoords, go.getAdj(1, 0), go.getAdj(0, 1));
        return blt.orderBoundary();
    }

    int[] getEntityKey(Geom geom) {
        int id = this.feature.getId();
        long cacheTag = this.feature.getCacheTag();
        // the 64-bit cache tag is split into its high and low 32-bit halves
        int cacheTagLo = (int)cacheTag;
        int cacheTagHi = (int)(cacheTag >> 32);
        // The key is the id, then 0, then the high half, then the low half plus the geometry
        // revision, so a new revision changes the key.
        return new int[]{id, 0, cacheTagHi, cacheTagLo + geom.getRevision()};
    }

    public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo sequenceInfo) {
        // Components inside a sub-feature report -1, and all others report 2.
        return sequenceInfo.feature != null && sequenceInfo.feature.isInSubFeature() ? -1 : 2;
    }

    public String getGeomViewTag() {
        // Sub-feature components get a separate view tag ending in _sub.
        return super.getGeomViewTag() + (this.feature.isInSubFeature() ? "_sub" : "");
    }

    public void handlePropertyEvent(EventWrapper ev, Object oldValue, Object newValue) {
        super.handlePropertyEvent(ev, oldValue, newValue);
        String propName = ev.getPropName();
        this.notifyCompositeOfMove(propName);
    }

    private void notifyCompositeOfMove(String propName) {
        PrimCompositeCurve composite = this.getComposite();
        if (composite != null) {
            // A composite whose feature has an empty key is not notified.
            if (composite.getFeature().getKey().isEmpty()) {
                return;
            }

            VERTEXMOVED vertexMoved = this.determineIfStartOrEndVertexIsMoved(propName);
            // BOTH sends the start notice (false) and then the end notice (true); the START and
            // END checks below do not match BOTH, so neither notice is sent twice.
            if (vertexMoved == VERTEXMOVED.BOTH) {
                composite.componentChanged(this.feature.getTag(), false);
                composite.componentChanged(this.feature.getTag(), true);
            }

            if (vertexMoved == VERTEXMOVED.START) {
                composite.componentChanged(this.feature.getTag(), false);
            } else if (vertexMoved == VERTEXMOVED.END) {
                composite.componentChanged(this.feature.getTag(), true);
            }
        }

    }

    public void notifyPropertyChanged(boolean create, PropValue prop) {
        // Runs only for changes to existing properties; creation events and null properties are
        // ignored.
        if (!create && prop != null) {
            String propName = prop.getPropertyName();
            this.notifyCompositeOfMove(propName);
        }

    }

    public abstract void prepareForEditingInPlace();

    public int[] getSketchAssocID() {
        GeomObjectList geom = this.feature.getGeom();
        // Exactly one geometry object is expected; any other count raises Internal_geometry_error.
        if (geom.size() != 1) {
            throw new FlException("Internal_geometry_error");
        } else {
            return geom.get(0).getRepInSketch().getAssocID();
        }
    }

    /**
     * Each vertex and edge, main entities plus auxiliary ones, starts with a single-source record
     * that names this feature and gives its own position, stored 1-based, so vertex 0 records
     * index 1.
     */
    public void initHistory() {
        String[] names = new String[]{this.feature.tag()};
        AuxEntityCount an = this.getNumAuxEntities();
        int numVertices = this.getVertices().length + an.numVertices;
        int numEdges = this.getNumberOfSegments() + an.numEdges;
        this.vertexHistory = new History2[numVertices];

        int i;
        for(i = 0; i < numVertices; ++i) {
            this.vertexHistory[i] = new History2(names, new int[]{i});
        }

        this.edgeHistory = new History2[numEdges];

        for(i = 0; i < numEdges; ++i) {
            this.edgeHistory[i] = new History2(names, new int[]{i});
        }

    }

    public void reverseHistory() {
        AuxEntityCount an = this.getNumAuxEntities();
        int numVertices0 = this.getVertices().length;
        int numVertices = numVertices0 + an.numVertices;
        int numEdges0 = this.getNumberOfSegments();
        int numEdges = numEdges0 + an.numEdges;
        // Main and auxiliary parts are reversed separately, so the auxiliary entries stay behind
        // the main ones.
        ArrayUtil.reverse((Object[])this.vertexHistory, 0, numVertices0);
        ArrayUtil.reverse((Object[])this.vertexHistory, numVertices0, numVertices);
        ArrayUtil.reverse((Object[])this.edgeHistory, 0, numEdges0);
        ArrayUtil.reverse((Object[])this.edgeHistory, numEdges0, numEdges);
        // Every edge record, auxiliary ones included, has its sign flipped to mark the change of
        // direction.
        for(History2 h : this.edgeHistory) {
            h.negate();
        }

    }

    public void copyHistoryFrom(CompositeCurveComponent other_) {
        AbstractCompositeCurveComponent other = (AbstractCompositeCurveComponent)other_;
        // The arrays are shared by reference, so later in-place changes through either component,
        // such as reverseHistory, show up in both.
        this.vertexHistory = other.vertexHistory;
        this.edgeHistory = other.edgeHistory;
    }

    public void clearHistory() {
        this.vertexHistory = null;
        this.edgeHistory = null;
    }

    /**
     * Returns zero-filled vertex and edge rows sized to the histories; initHistory or
     * copyHistoryFrom must have run first.
     */
    public int[][] getZeroEntityMappings() {
        int[][] iMaps = new int[2][];
        iMaps[0] = new int[this.vertexHistory.length];
        iMaps[1] = new int[this.edgeHistory.length];
        return iMaps;
    }

    // history indices are 1-based; a negative index marks a reversed entity
    public void fillEntityMappings(Map<String, int[][]> maps) {
        int i;
        int j;
        int idx;
        int sidx;
        // For each entity i, writes its signed 1-based position into slot |idx|-1 of the source's
        // row; for edge i = 4 with index -3, slot 2 of row 1 gets -5. Every named source needs an
        // entry in maps whose rows are long enough, as getZeroEntityMappings builds them.
        for(i = 0; i < this.vertexHistory.length; ++i) {
            History2 h = this.vertexHistory[i];

            for(j = 0; j < h.names.length; ++j) {
                idx = h.indices[j];
                sidx = idx > 0 ? 1 : -1;
                maps.get(h.names[j])[0][idx * sidx - 1] = (i + 1) * sidx;
            }
        }

        for(i = 0; i < this.edgeHistory.length; ++i) {
            History2 h = this.edgeHistory[i];

            for(j = 0; j < h.names.length; ++j) {
                idx = h.indices[j];
                sidx = idx > 0 ? 1 : -1;
                maps.get(h.names[j])[1][idx * sidx - 1] = (i + 1) * sidx;
            }
        }

    }
}
