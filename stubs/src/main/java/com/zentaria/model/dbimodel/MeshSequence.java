// Stand-in for the Zentaria host's mesh sequence: the geometry it meshes, its features in order, its current mesh and its kind; run() builds it as the host's sequence builder does.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.LinkedHashSet;
import java.util.Set;

public class MeshSequence extends ModelEntity {
    /**
     * The association between an imported mesh and the geometry made from it. The stand-in keeps a record of
     * what it is told (no entity is renumbered): each call appends to the record.
     */
    public static class ImportAssoc {
        /** The current mapping of the association. */
        public static class Assoc {
            private final StringBuilder record = new StringBuilder();

            /** Entities of dimension dim in mesh 'from' as numbered in mesh 'to' (the stand-in's map is the identity). */
            public int[] mapEntities(Mesh from, Mesh to, int dim, int[] entities) {
                return entities;
            }

            /** Whether cached meshes depend on the association (they do once mappings are set). */
            public boolean isCacheCritical() {
                return hasMappings();
            }

            public boolean hasMappings() {
                return record.length() > 0;
            }

            public boolean isValid() {
                return true;
            }

            /** The element order that the association asks for (none: the stand-in renumbers nothing). */
            public int[] getElementOrder() {
                return null;
            }

            @Override
            public String toString() {
                return record.toString();
            }
        }

        private final Assoc assoc = new Assoc();

        public Assoc getAssoc() {
            return assoc;
        }

        public void setGeomSelection(int assocId, Mesh mesh, GeomBuildOptions options) {
            assoc.record.append("setGeomSelection(").append(assocId).append(", ").append(options).append(")\n");
        }

        public void setDeleteMap(int assocId, GeomBuildOptions options) {
            assoc.record.append("setDeleteMap(").append(assocId).append(", ").append(options).append(")\n");
        }

        public void updateOriginIndices(Mesh previous, Mesh imported) {
            assoc.record.append("updateOriginIndices(").append(previous).append(", ").append(imported).append(")\n");
        }

        public void disposeFeature(int featureId) {
            assoc.record.append("disposeFeature(").append(featureId).append(")\n");
        }
    }

    private final GeomSequence geom;
    private final MeshFeatureList features = new MeshFeatureList(this);
    private final ImportAssoc importAssoc = new ImportAssoc();
    private final MeshNodeList exports = new MeshNodeList("export", this, OperationType.MESHEXPORT);
    private final MeshNodeList data = new MeshNodeList("data", this, OperationType.MESHDATA);
    private MESH_TYPES type = MESH_TYPES.GENERATED;
    private Mesh mesh;
    private Mesh meshCurrent;
    private long meshTag;
    private long cacheTagCurrent;
    private long hashKey;
    private MeshFeature lastBuiltFeature;
    private boolean lockedMesh;
    private boolean forceUsingHashKey;
    private boolean building;

    public MeshSequence(String tag, GeomSequence geom) {
        super(tag);
        this.geom = geom;
    }

    public GeomSequence getGeom() {
        return geom;
    }

    /** The tag of the geometry sequence. */
    public String geom() {
        return geom.tag();
    }

    public int getSDim() {
        return geom.getSDim();
    }

    public IUnitConverter getConverter() {
        return geom.getUnitConverter();
    }

    public MeshFeatureList feature() {
        return features;
    }

    public MeshFeature feature(String tag) {
        return features.get(tag);
    }

    public MeshFeatureList getFeature() {
        return features;
    }

    /** The sequence's export nodes (each writes the sequence's mesh to a file). */
    public MeshNodeList export() {
        return exports;
    }

    /** The sequence's mesh data nodes (operations on its mesh, such as Enrich). */
    public MeshNodeList data() {
        return data;
    }

    /** Makes a feature with the plug-in's operation operationId at the end of the sequence. */
    public MeshFeature create(String tag, String operationId) {
        return features.create(tag, operationId);
    }

    /**
     * The sequences this mesh is made from: those its features refer to (a Reference's sequence, a copy's or an
     * import's source mesh), and theirs in turn. Asked again while a reference is resolved (a reference check lists
     * the sequences and their dependencies), it answers null: not known yet.
     */
    public MeshSequence[] getDependencySequence() {
        if (resolvingDependencies) {
            return null;
        }
        resolvingDependencies = true;
        try {
            Set<MeshSequence> found = new LinkedHashSet<>();
            addDependencies(this, found);
            return found.toArray(new MeshSequence[0]);
        } finally {
            resolvingDependencies = false;
        }
    }

    private boolean resolvingDependencies;

    private static void addDependencies(MeshSequence s, Set<MeshSequence> found) {
        for (MeshFeature f : s.feature()) {
            MeshSequence referred;
            try {
                referred = f.getOperation().getReferredSequence(f);
            } catch (FlException e) {
                continue; // no sequence given, or one the feature cannot refer to
            }
            if (referred != null && found.add(referred)) {
                addDependencies(referred, found);
            }
        }
    }

    public MeshSequence getMasterSequence() {
        return this;
    }

    /** The study that adapts this mesh (none: the stand-in solves nothing). */
    public Study getAdaptionStudy() {
        return null;
    }

    // ---- kind ------------------------------------------------------------------------------

    public MESH_TYPES getType() {
        return type;
    }

    public void setType(MESH_TYPES type) {
        this.type = type;
    }

    /** Whether the sequence starts from an imported mesh (rather than generating a mesh on its geometry). */
    public boolean isImportSequence() {
        return type == MESH_TYPES.IMPORTED;
    }

    public boolean isGeneratingSequence() {
        return !isImportSequence();
    }

    public boolean isMeshPart() {
        ModelNode node = getParentModel();
        return node != null && node.getModelType() == MODEL_NODE_TYPES.MESH_PART;
    }

    /** Whether the physics' automatic mesh controls the sequence (never in the stand-in: its features are the host script's). */
    public boolean isAutomatic() {
        return false;
    }

    /** Whether the sequence was made through the host's API (the stand-in's host makes them from its script). */
    public boolean isGeneratedUsingAPI() {
        return false;
    }

    public boolean isLockedMesh() {
        return lockedMesh;
    }

    public void setLockedMesh(boolean lockedMesh) {
        this.lockedMesh = lockedMesh;
    }

    /** Whether the GUI zooms to the mesh after a build (the stand-in has no GUI). */
    public void setZoomExtentsOnBuild(boolean zoomExtentsOnBuild) {
    }

    /** Makes sequences that use this one's mesh key on its hash key (its features' state) rather than on its last build. */
    public void setForceUsingHashKey(boolean forceUsingHashKey) {
        this.forceUsingHashKey = forceUsingHashKey;
    }

    public ImportAssoc getImportAssoc() {
        return importAssoc;
    }

    // ---- mesh ------------------------------------------------------------------------------

    /** The mesh of the whole sequence (after its last feature). */
    public Mesh getMesh() {
        return mesh;
    }

    /** The mesh after the last feature built. */
    public Mesh getMeshCurrent() {
        return meshCurrent;
    }

    /** Sets the sequence's mesh from outside (a locked or imported mesh). */
    public void setMesh(Mesh mesh, long identifyingTag) {
        this.mesh = mesh;
        this.meshCurrent = mesh;
        this.meshTag = identifyingTag;
    }

    /** Makes the sequence hold the mesh, of the kind given. */
    public void initialize(Mesh mesh, MESH_TYPES type) {
        this.type = type;
        setMesh(mesh, 0L);
    }

    public MeshStatistics stat() {
        return new MeshStatistics(this);
    }

    /**
     * The geometry information of the sequence's geometry (that of the mesh and the current one are the same here; of an
     * imported mesh sequence, the geometry that its current mesh defines).
     */
    public GeomInfo info() {
        return geom.info();
    }

    public GeomInfo infoCurrent() {
        return geom.info();
    }

    /**
     * The size of the geometry, from the coordinates that the stand-in knows of its objects: the vertices whose coordinates
     * were given, and the positions with the sizes, radii, semi-axes or heights that the kernel calls making the objects
     * were given (as their records hold them). [0] is the largest side of the box around these, [1] the smallest, [2] its
     * diagonal; all are 0 when nothing is known (no object built).
     */
    public double[] getGeomDimension() {
        int sdim = getSDim();
        double[][] box = getGeomBox();
        double largest = 0, smallest = Double.POSITIVE_INFINITY, diagonal = 0;
        for (int d = 0; d < sdim; d++) {
            double side = box[1][d] >= box[0][d] ? box[1][d] - box[0][d] : 0;
            largest = Math.max(largest, side);
            smallest = Math.min(smallest, side);
            diagonal += side * side;
        }
        return new double[] {largest, sdim == 0 ? 0 : smallest, Math.sqrt(diagonal)};
    }

    /** The box (its lowest and highest coordinates) around what the stand-in knows of the geometry (see getGeomDimension). */
    double[][] getGeomBox() {
        int sdim = getSDim();
        double[] min = new double[sdim], max = new double[sdim];
        java.util.Arrays.fill(min, Double.POSITIVE_INFINITY);
        java.util.Arrays.fill(max, Double.NEGATIVE_INFINITY);
        java.util.List<com.zentaria.nativemph.geom.Geom> geoms = new java.util.ArrayList<>();
        for (GeomObject o : geom.currentObjects()) {
            geoms.add(o.getGeom());
        }
        if (geoms.isEmpty()) {
            // a geometry set on the sequence directly (as in a copy of a model)
            geoms.add(geom.getGeom());
        }
        // an imported mesh: the coordinates its file gave
        double[] read = isImportSequence() && meshCurrent != null ? meshCurrent.getBoundingBox(true) : new double[0];
        for (int d = 0; d < sdim && 2 * d + 1 < read.length; d++) {
            include(min, max, d, read[2 * d], read[2 * d + 1] - read[2 * d]);
        }
        for (com.zentaria.nativemph.geom.Geom g : geoms) {
            if (g == null) {
                continue;
            }
            g.box(min, max);
        }
        for (int d = 0; d < sdim; d++) {
            // nothing known along a side: a box of no extent at 0
            if (min[d] > max[d]) {
                min[d] = 0;
                max[d] = 0;
            }
        }
        return new double[][] {min, max};
    }

    private static void updatePredefinedSizes(MeshFeatureList list) {
        for (MeshFeature f : list) {
            if (f.hasProperty("hauto") && f.hasProperty("custom")) {
                f.prop("custom").activateSideEffects();
            }
            updatePredefinedSizes(f.feature());
        }
    }

    private static void include(double[] min, double[] max, int d, double from, double extent) {
        if (!Double.isNaN(from) && !Double.isNaN(extent)) {
            min[d] = Math.min(min[d], from);
            max[d] = Math.max(max[d], from + extent);
        }
    }

    /** The cache key of the current mesh (the hash key of the sequence's state when that is forced). */
    public long getCacheTagCurrent() {
        return forceUsingHashKey ? hashKey : cacheTagCurrent;
    }

    public long getHashKey() {
        return hashKey;
    }

    /** Computes the sequence's key from its features' keys (and the mesh set from outside). */
    public void updateHashKey(boolean recursive) {
        long h = 31 * tag().hashCode() + meshTag;
        for (MeshFeature f : features) {
            h = 31 * h + f.getHashKey();
        }
        hashKey = h;
    }

    public MeshFeature getLastBuiltFeature() {
        return lastBuiltFeature;
    }

    /** The sequence's finalize feature (the one whose operation is Finalize), or null. */
    public MeshFeature getFinalizeFeature() {
        MeshFeature fin = null;
        for (MeshFeature f : features) {
            if ("Finalize".equals(f.getOperationID())) {
                fin = f;
            }
        }
        return fin;
    }

    // ---- build -----------------------------------------------------------------------------

    public void run() {
        run(null);
    }

    /**
     * Builds the features in order, up to upTo (all when null), as the host's sequence builder does: each active
     * feature's operation gets its pre-build check, then builds from the mesh so far (build data) and leaves its
     * mesh there. An error ends the run after the operation has recorded it on its feature.
     */
    public void run(String upTo) {
        if (lockedMesh) {
            return;
        }
        // as in the host, what the sequence depends on is built first: its geometry where it is not built, and the
        // sequences it takes meshes from where they have none (unless their build is what asks for this one)
        if (!geom.isCurrentStateCorrectIgnoreCumSelKey(null)) {
            geom.run();
        }
        MeshSequence[] dependencies = getDependencySequence();
        building = true;
        try {
            for (MeshSequence s : dependencies == null ? new MeshSequence[0] : dependencies) {
                if (s.getMesh() == null && !s.building) {
                    s.run();
                }
            }
        } finally {
            building = false;
        }
        // as in the host, the predefined sizes of Size features (a Reference's children too) follow the geometry as it
        // is now: the side effect of their custom switch computes them again, and leaves custom values as they are
        updatePredefinedSizes(features);
        meshCurrent = null;
        lastBuiltFeature = null;
        MeshBuildData data = new MeshBuildData();
        data.geom = geom;
        // the build starts from an empty mesh on the sequence's geometry (none yet where its mesh defines it)
        data.mesh = new Mesh(NativeObject.record("Mesh", geom.getGeom()), getSDim());
        // the cache keys of the build start from the geometry's
        data.cacheTag = data.mesh.getTag();
        PropFeature.building++;
        try {
            for (MeshFeature f : features) {
                if (f.isActive()) {
                    IMeshOperation op = f.getOperation();
                    op.preBuildCheck(geom);
                    f.setBuiltMesh(null);
                    f.setKey(stateKey(f));
                    build(op, data, f);
                    f.setBuiltMesh(data.mesh);
                    meshCurrent = data.mesh;
                    cacheTagCurrent = data.cacheTag;
                }
                lastBuiltFeature = f;
                if (f.tag().equals(upTo)) {
                    break;
                }
            }
        } finally {
            PropFeature.building--;
            updateHashKey(false);
        }
        if (upTo == null || features.size() == 0 || features.get(features.size() - 1) == lastBuiltFeature) {
            mesh = meshCurrent;
        }
    }

    /**
     * Builds a feature. A Reference (whose operation builds nothing itself) is built as the host does: its child
     * features (a scale of the sizes) go into the sizes of the build, then the referred sequence's active features build here.
     */
    private void build(IMeshOperation op, MeshBuildData data, MeshFeature f) {
        if (!"Reference".equals(f.getOperationID())) {
            op.build(data, this, f, true, false);
            return;
        }
        MeshSequence referred;
        try {
            referred = op.getReferredSequence(f);
        } catch (FlException e) {
            op.addError(f, e);
            throw e;
        }
        // the children set the sizes on build data of their own, which holds the sizes so far but no mesh (they are
        // settings for the referred features, not features of this sequence that a later one uses)
        MeshBuildData settings = new MeshBuildData();
        settings.geom = data.geom;
        settings.prop = data.prop;
        settings.errorLog = data.errorLog;
        settings.cacheTag = data.cacheTag;
        for (MeshFeature child : f.feature()) {
            if (child.isActive()) {
                child.setKey(stateKey(child));
                child.getOperation().build(settings, this, child, false, false);
            }
        }
        data.prop = settings.prop;
        data.cacheTag = settings.cacheTag;
        for (MeshFeature r : referred.feature()) {
            if (r.isActive()) {
                r.getOperation().preBuildCheck(geom);
                build(r.getOperation(), data, r);
            }
        }
        f.setBuildStatus(FEATURE_STATUS.BUILT);
    }

    /** The key of a feature's current state (the host renews it on each edit): its values, selections and child features. */
    private static String stateKey(MeshFeature f) {
        StringBuilder key = new StringBuilder(f.generateKey());
        for (String name : f.selectionNames()) {
            key.append('|').append(name).append('=').append(f.selection(name));
        }
        for (MeshFeature child : f.feature()) {
            key.append('[').append(stateKey(child)).append(']');
        }
        return key.toString();
    }

    /** Lets each feature's operation copy its state to the feature of the same tag in the sequence of a model being created anew. */
    public void createReset(MeshSequence target, boolean skip) {
        for (MeshFeature f : features) {
            if (target.feature().hasTag(f.tag())) {
                f.getOperation().preCreateReset(target.feature(f.tag()), skip);
            }
        }
    }
}
