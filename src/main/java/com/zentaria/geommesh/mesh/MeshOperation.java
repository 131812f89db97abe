/*
 * Builds one feature's mesh in a mesh sequence, caches it, and turns failures, native error logs
 * and warnings into child problem features. build() first clears old problems in the feature tree.
 * It then looks for a cached mesh under a key made from the incoming cache tag, the operation id
 * and the feature key, and calls the subclass's doBuild only on a miss. Afterwards it sets the
 * build status and caches the mesh with its problem data, so a later cache hit can replay those
 * problems through restoreErrorLog or restoreProblems. The sequence, feature and sDim fields are
 * shared by most helpers; initialize sets them, and build sets them again at its start.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.data.Primitives;
import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomMeshFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshProblemFeature;
import com.zentaria.model.dbimodel.MeshProblemFeatureList;
import com.zentaria.model.dbimodel.MeshSelection;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SEL_TYPES;
import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.MeshWarningData;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.cache.CacheManager;
import com.zentaria.nativemph.cache.CachedMesh;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshErrorLog;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.GeomAdj;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.classes.StringPair;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class MeshOperation
implements IMeshOperation
{
    /**
     * Fixed at construction. Its name is what getID returns, and it feeds both the cache key and
     * the hash key. Its type decides isProblem, isError and isWarning.
     */
    private final MeshOperationID.ID operationId;
    /**
     * Created by initialize through the subclass's createPropSet.
     */
    protected PropSet propSet;
    /**
     * Set by initialize and overwritten on every build call, so helpers act on the feature most
     * recently built with this operation.
     */
    MeshFeature feature;
    MeshSequence sequence;
    /**
     * Answer of getFaceTopology. UNSURE makes findPreviousFaceProblem keep looking at earlier
     * features, YES means no problem, and NO returns the reported problem feature.
     */
    enum ValidFaceTopology {
        YES,
        NO,
        UNSURE;

    }

    /**
     * Plain copy of one problem feature, stored as cache problem data so a cache hit can recreate
     * the problem without rebuilding. Nested error problems are kept as a chain through next.
     */
    static class ProblemRecord
    implements IMeshOperation.IMeshProblem {
        String operationId;
        String category;
        String message;
        double[] coordinates;
        String details;
        /**
         * -1 means the problem has no entity selection. addWarning(feature, pr) uses that value to
         * create a message-only warning.
         */
        int dimension = -1;
        int[] entities;
        ProblemRecord next;
        /**
         * Rows of name/value pairs, as read from the "parameters" string matrix of the problem
         * feature.
         */
        String[][] parameters;

        public ProblemRecord(String id) {
            this.operationId = id;
        }

        /**
         * Maps a dimension to the parameter name createProblemFeatures reads back as an entity
         * type. Dimension 2 gives "Domain" unless the space is 3D, and "Domain" then resolves to
         * sDim. Any dimension outside 0..3 gives null.
         */
        static String entityTypeName(int spaceDim, int dim) {
            switch (dim) {
                case 0: {
                    return "Point";
                }
                case 1: {
                    return "Edge";
                }
                case 2: {
                    if (spaceDim == 3) {
                        return "Face";
                    }
                    return "Domain";
                }
                case 3: {
                    return "Domain";
                }
            }
            return null;
        }

        /**
         * Warnings are replayed one by one through addWarning. Error chains are flattened into
         * parallel message, parameter and detail lists and recreated as a single nested error tree
         * named "error".
         */
        public void restoreProblem(MeshFeature feature) {
            MeshOperation operation = (MeshOperation)feature.getOperation();
            if (MeshOperationID.ID.WARNING.matchesName(this.operationId) || MeshOperationID.ID.WARNINGMSG.matchesName(this.operationId)) {
                operation.addWarning(feature, this);
                return;
            }
            FlStringList messages = new FlStringList();
            ArrayList<String[][]> parameters = new ArrayList<String[][]>();
            FlStringList details = new FlStringList();
            ProblemRecord pr = this;
            while (pr != null) {
                messages.add(pr.message);
                // An ERRORSEL record gets one extra leading parameter row holding its entity type
                // and entity list, so createProblemFeatures rebuilds a MeshErrorSel. For example,
                // dimension 1 with entities {4,7} gives the row {"Edge", IntList text of 4,7}.
                int extra = MeshOperationID.ID.ERRORSEL.matchesName(pr.operationId) ? 1 : 0;
                String[][] prParams = new String[extra + (pr.parameters != null ? pr.parameters.length : 0)][2];
                if (extra == 1) {
                    prParams[0][0] = ProblemRecord.entityTypeName(feature.getSequence().getSDim(), pr.dimension);
                    prParams[0][1] = new IntList(pr.entities).toString();
                }
                if (pr.parameters != null) {
                    for (int i = 0; i < pr.parameters.length; ++i) {
                        prParams[i + extra] = pr.parameters[i];
                    }
                }
                parameters.add(prParams);
                details.add(pr.details);
                pr = pr.next;
            }
            operation.createProblemFeatures(feature.problem(), "error", new ProblemGroup(messages, parameters, details));
        }

        /**
         * Matches on the message prefix, so both inverted-element and low-quality counts qualify.
         * In error-log mode, restoreProblems forwards only records that pass this test.
         */
        public boolean isLowQualityWarning() {
            if (this.message.startsWith("Number_of_low_quality_elements_X") || this.message.startsWith("Number_of_inverted_elements_X")) {
                return true;
            }
            return false;
        }

        public MeshWarningData toWarningData(MeshFeature feature) {
            return new MeshWarningData(feature.getDisplayString(), this.category, this.message, this.dimension, this.entities, null);
        }
    }

    /**
     * Parameter names accepted in singular or plural form. Parameters with these names carry
     * entity lists rather than plain values, both when merging groups and when building
     * selections.
     */
    private static boolean isEntityType(String str) {
        if (str.equals("Point") || str.equals("Vertex") || str.equals("Edge") || str.equals("Face") || str.equals("Domain") || str.equals("Points") || str.equals("Vertices") || str.equals("Edges") || str.equals("Faces") || str.equals("Domains")) {
            return true;
        }
        return false;
    }

    /**
     * Reverse of restoreProblem: reads the stored attributes of one problem feature according to
     * its operation id. Unknown ids give null, and extractProblems skips those.
     */
    private ProblemRecord extractProblem(MeshProblemFeature feature) {
        String id = feature.getOperationID();
        ProblemRecord pr = new ProblemRecord(id);
        MeshProblemOperation operation = (MeshProblemOperation)feature.getOperation();
        DimensionSpec spec = operation.getErrorCoordinates();
        if (spec != null) {
            pr.coordinates = spec.values;
        }
        pr.category = operation.getCategory();
        if (MeshOperationID.ID.WARNING.matchesName(id)) {
            pr.message = feature.getString("message");
            if (!feature.selection().isGeom()) {
                pr.dimension = feature.selection().dimension()[0];
                // WARNING entities pass through deOffset, which reverses the offset that
                // addWarning applied when it wrote them. The base implementation returns the array
                // unchanged.
                pr.entities = this.deOffset(feature.selection().entities(pr.dimension), pr.dimension);
            }
            return pr;
        }
        if (MeshOperationID.ID.WARNINGMSG.matchesName(id)) {
            pr.message = feature.getString("message");
            return pr;
        }
        if (MeshOperationID.ID.ERRORSEL.matchesName(id)) {
            pr.message = feature.getString("message");
            pr.dimension = feature.selection().dimension()[0];
            pr.entities = feature.selection().entities(pr.dimension);
            pr.details = feature.getString("details");
            pr.parameters = feature.getStringMatrix("parameters");
            String[] tags = feature.feature().tags();
            // Only the first child problem tag is followed, so the record holds a single linear
            // chain.
            if (tags.length > 0) {
                pr.next = this.extractProblem(feature.problem(tags[0]));
            }
            return pr;
        }
        if (MeshOperationID.ID.ERROR.matchesName(id) || MeshOperationID.ID.ERRORCOORD.matchesName(id) || MeshOperationID.ID.ERRORFILE.matchesName(id)) {
            pr.message = feature.getString("message");
            pr.details = feature.getString("details");
            pr.parameters = feature.getStringMatrix("parameters");
            String[] tags = feature.feature().tags();
            if (tags.length > 0) {
                pr.next = this.extractProblem(feature.problem(tags[0]));
            }
            return pr;
        }
        return null;
    }

    @Override
    public ProblemRecord[] extractProblems(MeshFeature feature) {
        if (feature.hasProblem()) {
            ArrayList<ProblemRecord> pr = new ArrayList<ProblemRecord>();
            for (Iterator iterator = feature.problem().iterator(); iterator.hasNext();) {
                PropFeature p = (PropFeature)iterator.next();
                ProblemRecord r = this.extractProblem((MeshProblemFeature)p);
                if (r == null) continue;
                pr.add(r);
            }
            if (pr.size() > 0) {
                return pr.toArray(new ProblemRecord[pr.size()]);
            }
            return null;
        }
        return null;
    }

    /**
     * Does nothing when the log has no "mesherrorlog" entry.
     */
    protected void restoreMeshErrorLog(MeshBuildData data, MeshLog log, boolean isSubBuild, MeshSizing sourceFeatures) {
        if (!log.hasEntry("mesherrorlog")) {
            return;
        }
        this.restoreErrorLog(data, isSubBuild, log.getMeshErrorLog("mesherrorlog"), sourceFeatures);
    }

    /**
     * Space dimension. Per-dimension arrays in this class have sDim+1 rows, indexed by entity
     * dimension, with the last row for domains.
     */
    int sDim = 0;
    /**
     * One row per dimension. When a subclass sets it during doBuild and no cached problems were
     * replayed, build runs an element quality check on these entities.
     */
    protected int[][] changedDomains;
    /**
     * Cleared by notifySelectionChanged once a child's selection stops mirroring the source; after
     * that, the child is skipped by later notifications.
     */
    private boolean selectionValid = true;
    /**
     * Warning sink. While it is non-null, every addWarning variant appends data here and creates
     * no problem features.
     */
    private ArrayList<MeshWarningData> collectedWarnings;
    /**
     * Set by restoreProblems so that build does not add the inverted-element warnings a second
     * time on top of the replayed ones.
     */
    private boolean problemsApplied = false;
    /**
     * addError ignores exactly this exception instance once and then clears the field.
     */
    private FlException lastException;

    protected void setLastException(FlException lastException) {
        this.lastException = lastException;
    }

    /**
     * Subclasses state which entity dimensions the feature may select and whether whole-geometry
     * or remaining selections are allowed.
     */
    abstract SelectionSpec getSelectionSpec();

    /**
     * Selection rules for a feature. indices are absolute dimensions and fromEnd counts back from
     * the space dimension. resolveIndices merges both into one sorted list for a given sDim.
     */
    public static class SelectionSpec {
        final int[] entities;
        final int[] indices;
        final int[] fromEnd;
        final boolean allowEntireGeometry;
        final boolean singleSelection;
        final boolean allowMeshRemaining;

        /**
         * indices is the same array as entities. Whole geometry is always allowed here, and the
         * flag passed in only controls the remaining selection.
         */
        SelectionSpec(int[] entities, boolean allowWholeGeometry) {
            this.entities = entities;
            this.indices = entities;
            this.fromEnd = null;
            this.singleSelection = false;
            this.allowEntireGeometry = true;
            this.allowMeshRemaining = allowWholeGeometry;
        }

        SelectionSpec(int[] entities, int entity) {
            this.entities = entities;
            this.indices = new int[]{entity};
            this.fromEnd = null;
            this.singleSelection = false;
            this.allowEntireGeometry = true;
            this.allowMeshRemaining = true;
        }

        /**
         * Never allows a remaining selection; containsEntireGeometry only decides whether whole
         * geometry is allowed.
         */
        SelectionSpec(int[] entities, int[] indices, boolean containsEntireGeometry) {
            this.entities = entities;
            this.indices = indices;
            this.fromEnd = null;
            this.singleSelection = false;
            this.allowEntireGeometry = containsEntireGeometry;
            this.allowMeshRemaining = false;
        }

        SelectionSpec(int[] entities, int[] indices) {
            this(entities, indices, true);
        }

        SelectionSpec(int[] entities, int[] indices, int[] fromEnd, boolean containsEntireGeometry, boolean containRemaining) {
            this.entities = entities;
            this.indices = indices;
            this.fromEnd = fromEnd;
            this.singleSelection = false;
            this.allowEntireGeometry = containsEntireGeometry;
            this.allowMeshRemaining = containRemaining;
        }

        /**
         * A single dimension with neither whole-geometry nor remaining selection. singleEntity
         * makes the filter accept only one entity.
         */
        SelectionSpec(int[] entities, int index, boolean singleEntity) {
            this.entities = entities;
            this.indices = new int[]{index};
            this.fromEnd = null;
            this.singleSelection = singleEntity;
            this.allowEntireGeometry = false;
            this.allowMeshRemaining = false;
        }

        /**
         * Allows nothing: resolveIndices returns an empty array.
         */
        SelectionSpec() {
            this.entities = null;
            this.indices = null;
            this.fromEnd = null;
            this.singleSelection = false;
            this.allowEntireGeometry = false;
            this.allowMeshRemaining = false;
        }

        /**
         * A TreeSet removes duplicates and sorts the result. For example, with sDim 3, indices
         * {0,5} and fromEnd {0,1}: 5 is dropped as out of range, and fromEnd adds 3 and 2, giving
         * {0,2,3}.
         */
        int[] resolveIndices(int sDim) {
            TreeSet<Integer> resolved = new TreeSet<Integer>();
            if (this.indices != null) {
                for (int i : this.indices) {
                    if (i < 0 || i > sDim) continue;
                    resolved.add(i);
                }
            }
            if (this.fromEnd != null) {
                for (int i : this.fromEnd) {
                    // Keeps sDim-i only when it lies in 0..sDim, which drops any i that is
                    // negative or larger than sDim.
                    if (sDim - i < 0 || sDim - i > sDim) continue;
                    resolved.add(sDim - i);
                }
            }
            int[] result = new int[resolved.size()];
            int index = 0;
            for (int i : resolved) {
                result[index++] = i;
            }
            return result;
        }

        public int[] getEntities() {
            return this.entities;
        }
    }

    public MeshOperation(MeshOperationID.ID operationId) {
        this.operationId = operationId;
    }

    /**
     * sDim is assigned first so that createPropSet gets the new dimension. feature and sequence
     * are assigned after it, so createPropSet has to work from its own parameters.
     */
    public void initialize(MeshSequence sequence, MeshFeature parent) {
        this.sDim = sequence.getSDim();
        this.propSet = this.createPropSet(parent, sequence.getGeom().getUnitConverter(), this.sDim);
        this.feature = parent;
        this.sequence = sequence;
    }

    public abstract PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim);

    /**
     * Sets the default selection. If remaining is allowed, a spec that includes the domain
     * dimension selects the remaining entities; otherwise it selects the whole geometry at the
     * highest allowed dimension, so sDim 3 with dimensions {1,2} gives geom(2). Otherwise, whole
     * geometry is chosen if that is allowed.
     */
    public void postCreateInit(MeshFeature feature) {
        if (this.hasSelection()) {
            SelectionSpec spec = this.getSelectionSpec();
            if (spec.allowMeshRemaining) {
                int[] selectedEntities = spec.resolveIndices(this.sDim);
                if (ArrayUtil.contains(selectedEntities, this.sDim)) {
                    feature.selection().remaining();
                } else {
                    feature.selection().geom(ArrayUtil.max(selectedEntities));
                }
            } else if (spec.allowEntireGeometry) {
                feature.selection().allGeom();
            }
        }
        // Every property of selection type gets a named selection on the feature before the hash
        // key is computed.
        Property[] propArray = this.getPropSet().getAllProperties();
        for (Property property : propArray) {
            if (property.getType() != Property.PropertyType.SELECTION) continue;
            feature.selection(property.getName());
        }
        this.updateHashKey();
    }

    /**
     * Property and active-state handlers are always registered; the selection handler only when
     * the operation has a selection.
     */
    public void addEventHandlers(EventManagerWrapper em, MeshSequence sequence, final MeshFeature feature) {
        em.addPropertyEventHandler(feature, "mesh_feature_prop", feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[0]);
        if (this.hasSelection()) {
            em.addSelectionEventHandler(feature, "mesh_feature_selection", feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
        }
        em.addNamedEventHandler(feature, "mesh_feature_active", feature, NAMED_EVENT.ACTIVE, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[0]);
    }

    /**
     * Each row is copied, so later changes to the caller's array do not reach changedDomains.
     */
    protected void setChangedDomains(int[][] inc) {
        this.changedDomains = new int[inc.length][];
        for (int i = 0; i < inc.length; ++i) {
            this.changedDomains[i] = new int[inc[i].length];
            System.arraycopy(inc[i], 0, this.changedDomains[i], 0, inc[i].length);
        }
    }

    /**
     * Rows are zero-filled with the given lengths, for the subclass to fill in.
     */
    protected void allocateChangedDomains(int[] size) {
        this.changedDomains = new int[size.length][];
        for (int i = 0; i < size.length; ++i) {
            this.changedDomains[i] = new int[size[i]];
        }
    }

    /**
     * Throws if neither setChangedDomains nor allocateChangedDomains has run.
     */
    public int[][] getChangedDomains() {
        if (this.changedDomains == null) {
            throw new FlException("Data_not_available");
        }
        return this.changedDomains;
    }

    public final String getID() {
        return this.operationId.getName();
    }

    public final String getShortName() {
        return this.operationId.getShortName();
    }

    @Override
    public final PropSet getPropSet() {
        return this.propSet;
    }

    public boolean hasSelection() {
        return true;
    }

    /**
     * True only for operations with a selection that sit in an import sequence.
     */
    public boolean hasImportSelection() {
        if (!this.hasSelection() || !this.sequence.isImportSequence()) {
            return false;
        }
        return true;
    }

    public final boolean filterGeometry(boolean isImportSequence) {
        return this.operationId.supportsSequence(isImportSequence);
    }

    /**
     * The filter's dimensions come from resolveIndices, so fromEnd entries are already turned into
     * absolute dimensions here.
     */
    public ISelectionFilter getSelectionFilter(MeshSequence seq, MeshFeature feature) {
        SelectionSpec spec = this.getSelectionSpec();
        GeometrySelectionFilter filter = new GeometrySelectionFilter(seq.getGeom(), spec.resolveIndices(this.sDim));
        filter.setAllowEntireGeometry(spec.allowEntireGeometry);
        filter.setAllowMeshRemaining(spec.allowMeshRemaining);
        filter.setSingleSelection(spec.singleSelection);
        return filter;
    }

    public final void build(MeshBuildData data, MeshSequence sequence, MeshFeature feature, boolean forwardCacheTag, boolean forErrorLog) {
        // The sizing data is replaced when it is missing or does not match the geometry's shape.
        // The new one is sized by the per-dimension entity counts.
        if (data.prop == null || !((MeshSizing)data.prop).matchesMeshShape(sequence.getGeom())) {
            data.prop = new MeshSizing(this.getNEntities2());
        }
        // In error-log mode, warnings go into data.warningData instead of becoming problem
        // features.
        if (forErrorLog) {
            this.setWarningSink(data.warningData);
        } else {
            this.setWarningSink(null);
        }
        // Kept for comparison after the build. If doBuild or a cache replay replaces
        // data.errorLog, the feature ends with WARNING status and the new log is cached instead of
        // the extracted problems.
        MeshErrorLog errorLog = data.errorLog;
        this.sequence = sequence;
        this.feature = feature;
        this.sDim = sequence.getSDim();
        CacheManager cache = CacheManager.getCacheManager();
        Mesh mesh = null;
        long timer = System.currentTimeMillis();
        boolean fromCache = false;
        long baseKey = CacheManager.getKey(data.cacheTag, this.getID(), feature.getKey());
        long cacheTag;
        try {
            // Reset before anything can replay cached problems, so the flag only reflects this
            // build.
            this.problemsApplied = false;
            // Clears the old problem children in the whole feature tree first, so that replayed or
            // new problems do not pile up on older ones.
            this.propagateProblems(data, forErrorLog);
            // The status stays below BUILT during the build, so an exception leaves the feature
            // marked as needing a rebuild or as edited.
            if (!forErrorLog) {
                if (feature.getStatus() == FEATURE_STATUS.EDITED) {
                    feature.setBuildStatus(FEATURE_STATUS.EDITED);
                } else {
                    feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
                }
            }
            long externalCacheTag = feature.getExternalCacheTag();
            // Attribute operations and operations whose usesCache returns false always rebuild.
            if (!this.isAttributeOperation() && this.usesCache()) {
                // The external cache tag is folded into the key of the cached mesh
                CachedMesh cachedMesh = cache.getMesh(baseKey + 10007L * externalCacheTag);
                // On a hit, the cached problem data is replayed: a MeshErrorLog through
                // restoreErrorLog, a ProblemRecord array through restoreProblems.
                if (cachedMesh != null) {
                    mesh = cachedMesh.mesh;
                    if (cachedMesh.problemData != null) {
                        if (cachedMesh.problemData instanceof MeshErrorLog) {
                            this.restoreErrorLog(data, forErrorLog, (MeshErrorLog)cachedMesh.problemData, null);
                        } else if (cachedMesh.problemData instanceof ProblemRecord[]) {
                            this.restoreProblems(data, forErrorLog, (ProblemRecord[])cachedMesh.problemData);
                        }
                    }
                }
            }
            if (mesh == null) {
                // An inactive feature passes the incoming mesh through unchanged; the assert
                // expects this only in imported sequences.
                if (!feature.isActive()) {
                    assert (sequence.getType() == MESH_TYPES.IMPORTED);
                    mesh = data.mesh;
                } else {
                    mesh = this.doBuild(data, (MeshSizing)data.prop, forErrorLog);
                    // The inverted-element check runs only when doBuild recorded changed domains
                    // and no cached problems were applied.
                    if (this.changedDomains != null && !this.problemsApplied) {
                        this.addInvertedWarnings(mesh);
                    }
                }
            } else {
                fromCache = true;
            }
            // The external tag is read again after the build. With base key 500 and external tag 2
            // the stored tag is 500 + 10007·2 = 20514, and with tag 0 it equals the base key.
            cacheTag = baseKey + 10007L * feature.getExternalCacheTag();
        }
        catch (FlException fle) {
            if (fle instanceof FlNativeException) {
                // Unit placeholders in native messages are replaced with the geometry's length
                // unit, and the squared and cubed forms add ² and ³. For example, a unit of m
                // gives m² and m³.
                String unit = sequence.getGeom().lengthUnitOrNone();
                ((FlNativeException)fle).substituteSymbols("[unit]", unit);
                ((FlNativeException)fle).substituteSymbols("[unit^2]", unit + '\u00b2');
                ((FlNativeException)fle).substituteSymbols("[unit^3]", unit + '\u00b3');
            }
            fle.setOriginContext(feature);
            this.setWarningSink(null);
            // Error features are added only in a normal build, for non-cancel exceptions, and when
            // the feature's container's container is not itself a mesh feature. The exception is
            // always rethrown.
            if (!forErrorLog && !fle.isCancelException() && !(feature.getContainer().getContainer() instanceof MeshFeature)) {
                this.addError(feature, fle);
                this.clearOutputSelections(false);
            }
            throw fle;
        }
        finally {
            // Runs on success and on failure, so the feature and sequence hash keys always follow
            // the current properties.
            this.updateHashKey();
        }
        // A later build on the same data object uses this tag in its own base key, so each cache
        // key depends on the features built before it.
        data.cacheTag = cacheTag;
        int buildTime = (int)(System.currentTimeMillis() - timer);
        if (!forErrorLog) {
            // BUILT only when the build left no problem children and did not replace the error
            // log.
            if (!feature.hasProblem() && errorLog == data.errorLog) {
                feature.setBuildStatus(FEATURE_STATUS.BUILT);
            } else {
                feature.setBuildStatus(FEATURE_STATUS.WARNING);
            }
            // Children that are not yet built are marked BUILT along with their parent.
            for (Iterator iterator = feature.feature().iterator(); iterator.hasNext();) {
                PropFeature child = (PropFeature)iterator.next();
                if (((MeshFeature)child).getBuildStatus().isBuilt()) continue;
                ((GeomMeshFeature)child).setBuildStatus(FEATURE_STATUS.BUILT);
            }
        }
        // Storing the tag on the feature node is what lets getMesh find this mesh in the cache
        // later.
        if (forwardCacheTag) {
            this.setCacheTag(cacheTag);
        }
        if (mesh != null && !fromCache && !this.isAttributeOperation() && this.usesCache()) {
            // The recorded build time, passed to the cache together with the mesh, is raised by
            // 1000 for import sequences.
            if (sequence.isImportSequence()) {
                buildTime += 1000;
            }
            // The problem data is the extracted problem records when the log is unchanged, and the
            // new error log otherwise. A cache hit replays whichever was stored.
            if (errorLog == data.errorLog) {
                cache.addMesh(cacheTag, buildTime, mesh, this.extractProblems(feature));
            } else {
                cache.addMesh(cacheTag, buildTime, mesh, data.errorLog);
            }
        }
        // The sink is cleared before returning, so later addWarning calls create features again.
        this.setWarningSink(null);
        data.mesh = mesh;
    }

    /**
     * Asks the native mesh to check element quality on the changed domains. It walks dimensions
     * from highest to lowest and adds one warning per dimension that has entities; the count
     * follows the '#'. For example, non-empty lists at dims 3 and 2 with counts 2 and 5 give a
     * low-quality warning #2 on dim 3, then an inverted warning #5 on dim 2.
     */
    private void addInvertedWarnings(Mesh mesh) {
        GeomBuildOptions setupopt = new GeomBuildOptions();
        GeomBuildOptions retopt = new GeomBuildOptions();
        setupopt.setIntMatrix("mesheddom", this.changedDomains);
        mesh.checkElementQuality(setupopt, retopt);
        int[][] invertedEntities = retopt.getIntMatrix("invertedEntities");
        int[] invertedCounts = retopt.getIntArray("invertedElemsNum");
        for (int dim = invertedEntities.length - 1; dim >= 0; --dim) {
            if (invertedEntities[dim].length <= 0) continue;
            String warning = dim < 3 ? "Number_of_inverted_elements_X#" + invertedCounts[dim] : "Number_of_low_quality_elements_X#" + invertedCounts[dim];
            // For "Import" features the warning carries no selection, and the loop stops after the
            // first dimension that has entities.
            if (this.feature.getOperationID().equals("Import")) {
                this.addWarning(this.feature, "inverted", warning);
            } else {
                this.addWarning(this.feature, "inverted", warning, dim, invertedEntities[dim]);
            }
            if (!this.feature.getOperationID().equals("Import")) continue;
            break;
        }
    }

    /**
     * In error-log mode only inverted or low-quality warnings are passed on as warning data, and
     * every other record is dropped.
     */
    protected final void restoreProblems(MeshBuildData data, boolean forErrorLog, ProblemRecord[] problems) {
        if (!forErrorLog) {
            for (ProblemRecord pr : problems) {
                pr.restoreProblem(this.feature);
            }
        } else {
            for (ProblemRecord pr : problems) {
                if (!pr.isLowQualityWarning()) continue;
                data.warningData.add(pr.toWarningData(this.feature));
            }
        }
        this.problemsApplied = true;
    }

    private void setWarningSink(ArrayList<MeshWarningData> warnings) {
        this.collectedWarnings = warnings;
    }

    @Override
    public void addWarning(MeshFeature feature, String source, String msg) {
        this.addWarning(feature, source, msg, null);
    }

    /**
     * Without a sink, the warning copies the feature's own selection, but only when that is an
     * explicit entity selection: not whole geometry, not remaining, and with at least one
     * dimension. Otherwise it is message-only.
     */
    public void addWarning(MeshFeature feature, String source, String msg, double[] coord) {
        if (this.collectedWarnings != null) {
            this.collectedWarnings.add(new MeshWarningData(feature.getDisplayString(), source, msg, coord));
            return;
        }
        feature.setBuildStatus(FEATURE_STATUS.WARNING);
        MeshProblemFeatureList problem = feature.problem();
        boolean selOK = this.hasSelection() && !feature.selection().isGeom() && !feature.selection().isRemaining() && feature.selection().dimension().length > 0;
        // uniquetag keeps repeated warnings from clashing on the tag "warning".
        MeshProblemFeature pf = selOK ? (MeshProblemFeature)problem.create(problem.uniquetag("warning"), "MeshWarning") : (MeshProblemFeature)problem.create(problem.uniquetag("warning"), "MeshWarningMsg");
        if (selOK) {
            int dim = feature.selection().dimension()[0];
            pf.selection().geom(dim).set(feature.selection().entities(dim));
            pf.selection().setLocked(true);
        }
        pf.set("message", msg);
        if (coord != null) {
            pf.set("coordinate", coord);
        }
    }

    public void addWarning(MeshFeature feature, String source, String msg, int dim, int[] enti) {
        this.addWarning(feature, source, msg, dim, enti, null);
    }

    /**
     * dim -1 creates a message-only warning. Otherwise the entities pass through offset and the
     * selection is locked. The category is stored on the problem operation so extractProblem can
     * read it back.
     */
    public void addWarning(MeshFeature feature, String source, String msg, int dim, int[] enti, double[] coord) {
        if (this.collectedWarnings != null) {
            this.collectedWarnings.add(new MeshWarningData(feature.getDisplayString(), source, msg, dim, enti, coord));
            return;
        }
        feature.setBuildStatus(FEATURE_STATUS.WARNING);
        MeshProblemFeatureList problem = feature.problem();
        MeshProblemFeature pf = dim == -1 ? (MeshProblemFeature)problem.create(problem.uniquetag("warning"), "MeshWarningMsg") : (MeshProblemFeature)problem.create(problem.uniquetag("warning"), "MeshWarning");
        if (dim != -1) {
            pf.selection().geom(dim).set(this.offset(enti, dim));
            pf.selection().setLocked(true);
        }
        ((MeshProblemOperation)pf.getOperation()).setCategory(source);
        pf.set("message", msg);
        if (coord != null) {
            pf.set("coordinate", coord);
        }
    }

    /**
     * Replays a cached record: the sink gets it directly, and otherwise dimension -1 picks the
     * message-only path.
     */
    public void addWarning(MeshFeature feature, ProblemRecord pr) {
        if (this.collectedWarnings != null) {
            this.collectedWarnings.add(new MeshWarningData(feature.getDisplayString(), pr.category, pr.message, pr.dimension, pr.entities, pr.coordinates));
            return;
        }
        if (pr.dimension == -1) {
            this.addWarning(feature, pr.category, pr.message, pr.coordinates);
        } else {
            this.addWarning(feature, pr.category, pr.message, pr.dimension, pr.entities, pr.coordinates);
        }
    }

    /**
     * Collects the exception's message chain and parameter pairs into one nested error tree.
     * Cancel exceptions add nothing, and neither does the instance stored by setLastException,
     * which is cleared on that match.
     */
    public void addError(MeshFeature feature, FlException fle) {
        if (fle.isCancelException()) {
            return;
        }
        if (fle == this.lastException) {
            this.lastException = null;
            return;
        }
        feature.setBuildStatus(FEATURE_STATUS.ERROR);
        MeshProblemFeatureList problem = feature.problem();
        FlStringList messages = fle.getMessages();
        ArrayList lparams = fle.getParameterPairs();
        ArrayList parameters = new ArrayList(lparams.size());
        parameters.addAll(lparams);
        FlStringList messageList = new FlStringList(messages.size());
        messageList.add(messages.toArray());
        FlStringList details = null;
        if (fle instanceof FlNativeException) {
            FlNativeException nfle = (FlNativeException)fle;
            StackTraceElement[] stak = nfle.getStackTrace();
            details = new FlStringList(messages.size());
            if (stak.length > 0) {
                for (int i = 0; i < messages.size(); ++i) {
                    // Stack frame file names are read in reverse message order: with 3 messages,
                    // message 0 uses frame 2 and message 2 uses frame 0. A name starting with
                    // "Detail: " is stripped to its text, and a non-empty result is also added to
                    // the exception as a "Detail" parameter.
                    String d = stak[messages.size() - i - 1].getFileName();
                    if (d != null && d.startsWith("Detail: ")) {
                        if ((d = d.substring("Detail: ".length()).trim()).length() > 0) {
                            nfle.addParameterPair(i, "Detail", d);
                        }
                    }
                    details.add(d);
                }
            }
        }
        // The first error is named "error"; later ones are numbered by the existing error count
        // plus one, so one existing error gives "error2".
        String errName = "error";
        if (feature.errors().length != 0) {
            errName = errName + Integer.toString(feature.errors().length + 1);
        }
        this.createProblemFeatures(problem, errName, new ProblemGroup(messageList, parameters, details));
    }

    /**
     * Converts a native error log into problem features. A top message becomes a parent, which is
     * a MeshError if the log has errors and a MeshWarning otherwise, and the other problems go
     * under it. Errors are grouped, merged and numbered; warnings are filtered by adjacency and
     * built into trees.
     */
    public void addError(MeshFeature feature, MeshErrorLog log, MeshBuildData.ISourceFeatureLookup sources) {
        int i;
        MeshProblemFeatureList errorList = feature.problem();
        String topMsg = log.getMessage();
        int count = log.getNumErrors();
        if (topMsg != null) {
            MeshProblemFeature topFeature;
            if (count > 0) {
                topFeature = (MeshProblemFeature)errorList.create(errorList.uniquetag("error"), "MeshError");
            } else {
                MeshProblemFeature pf = (MeshProblemFeature)errorList.create(errorList.uniquetag("warning"), "MeshWarning");
                topFeature = pf;
            }
            topFeature.set("message", topMsg);
            errorList = topFeature.problem();
        }
        // Sorted by first message, so error numbers follow message order rather than log order.
        TreeMap<String, ArrayList<ProblemGroup>> messageGroups = new TreeMap<String, ArrayList<ProblemGroup>>();
        for (i = 0; i < count; ++i) {
            int m = log.getNumErrorMessages(i);
            FlStringList messages = new FlStringList(m);
            FlStringList details = new FlStringList(m);
            ArrayList<String[][]> parameters = new ArrayList<String[][]>(m);
            for (int j = 0; j < m; ++j) {
                messages.add(log.getErrorMessage(i, j));
                details.add(log.getErrorDetails(i, j));
                int nParams = log.getNumErrorParameters(i, j);
                parameters.add(new String[nParams][2]);
                for (int k = 0; k < nParams; ++k) {
                    parameters.get(j)[k][0] = log.getErrorParameterName(i, j, k);
                    parameters.get(j)[k][1] = log.getErrorParameterValue(i, j, k);
                }
            }
            // Groups by the first message of each error chain, so each error must have at least
            // one message.
            String key = messages.get(0);
            if (!messageGroups.containsKey(key)) {
                messageGroups.put(key, new ArrayList<ProblemGroup>());
            }
            messageGroups.get(key).add(new ProblemGroup(messages, parameters, details));
        }
        // matches also merges the entity lists of a matching later group into the earlier one,
        // which is why the later one is set to null. For example, two chains differing only in
        // "Edge" values 3 and 5 become one group with "3,5".
        for (ArrayList<ProblemGroup> problems : messageGroups.values()) {
            for (i = 0; i < problems.size(); ++i) {
                ProblemGroup group = problems.get(i);
                if (group == null) continue;
                for (int j = i + 1; j < problems.size(); ++j) {
                    if (!group.matches(problems.get(j))) continue;
                    problems.set(j, null);
                }
            }
        }
        // Numbering runs on across all message groups: error1, error2 and so on.
        i = 0;
        for (ArrayList<ProblemGroup> groups : messageGroups.values()) {
            for (ProblemGroup problem : groups) {
                if (problem == null) continue;
                this.createProblemFeatures(errorList, "error" + Integer.toString(++i), problem);
            }
        }
        int warningCount = log.getNumWarnings();
        // Per warning key, marks the lower-dimensional entities adjacent to a warned entity
        HashMap<String, boolean[][]> coveredEntities = new HashMap<String, boolean[][]>();
        // Import sequences skip this step, so none of their warnings are filtered out.
        if (!this.sequence.isImportSequence()) {
            GeomAdj adj = this.sequence.getGeom().getGeomAdjMesh();
            for (int warningIndex = 0; warningIndex < warningCount; ++warningIndex) {
                int dim = log.getWarningDim(warningIndex, 0);
                int enti = log.getWarningEntity(warningIndex, 0);
                String extTag = log.getWarningKey(warningIndex, 0);
                boolean[][] usedEntities = coveredEntities.get(extTag);
                // Allocated lazily per warning key: one row per dimension, each one longer than
                // the entity count.
                if (usedEntities == null) {
                    usedEntities = new boolean[this.sDim + 1][];
                    for (int d = 0; d <= this.sDim; ++d) {
                        usedEntities[d] = new boolean[this.getNEntities2()[d] + 1];
                    }
                    coveredEntities.put(extTag, usedEntities);
                }
                // An entity that is not yet covered marks every lower-dimensional entity next to
                // it as covered. Adjacency is 1-based and is stored 0-based here. Warnings with
                // the same key on those entities are then dropped at the second pass. An entity
                // that is already covered does not spread further.
                if (enti < 0 || enti >= usedEntities[dim].length || !usedEntities[dim][enti]) {
                    for (int d = 0; d < dim; ++d) {
                        for (int a : adj.getAdjacentEntities(dim, d, enti + 1)) {
                            if (a <= 0) continue;
                            usedEntities[d][a - 1] = true;
                        }
                    }
                }
            }
        }
        // One warning feature to be created. indices holds 1-based entities, children holds deeper
        // log levels, and sources lists the features that supplied hmin with their values.
        class WarningNode {
            IntList indices;
            String message;
            String key;
            int dimension;
            Set<StringPair<String, String>> sources;
            WarningNode parent;
            ArrayList<WarningNode> children;

            WarningNode(int maxSize) {
                this.indices = new IntList(maxSize);
            }

            /**
             * Creates a locked MeshWarning when dimension is at least 0, otherwise a
             * MeshWarningMsg. Children are created recursively under this feature's own problem
             * list as warning1, warning2 and so on.
             */
            void create(MeshProblemFeatureList errorList, String name) {
                boolean hasSel = this.dimension >= 0;
                MeshProblemFeature child = hasSel ? (MeshProblemFeature)errorList.create(name, "MeshWarning") : (MeshProblemFeature)errorList.create(name, "MeshWarningMsg");
                if (hasSel) {
                    child.selection().geom(this.dimension).add(MeshOperation.this.offset(this.indices.toArray(), this.dimension));
                    child.selection().setLocked(true);
                }
                child.set("message", this.getMessage());
                double[] coord = this.getCoordinates();
                if (coord != null) {
                    child.set("coordinate", coord);
                }
                if (this.sources != null) {
                    // Each row holds a source feature path and its formatted hmin value.
                    String[][] pairs = new String[this.sources.size()][1];
                    int index = 0;
                    for (StringPair source : this.sources) {
                        pairs[index++] = new String[]{(String)source.key, (String)source.value};
                    }
                    child.set("source", pairs);
                }
                if (this.children != null) {
                    int index = 1;
                    for (WarningNode sub : this.children) {
                        String subname = "warning" + Integer.toString(index++);
                        sub.create(child.problem(), subname);
                    }
                }
            }

            /**
             * Parses the text between the last ";coord{" and the next "}". The offset 7 is the
             * length of ";coord{". A message without that marker has no coordinates.
             */
            private double[] getCoordinates() {
                int ci = this.message.lastIndexOf(";coord{");
                if (ci == -1) {
                    return null;
                }
                int ce = this.message.indexOf("}", ci);
                return ParseUtil.parseDoubles(this.message.substring(ci + 7, ce), "");
            }

            /**
             * Removes the coordinate suffix and puts the geometry's length unit in place of
             * "[unit]".
             */
            private String getMessage() {
                int ci = this.message.lastIndexOf(";coord{");
                String text = ci == -1 ? this.message : this.message.substring(0, ci);
                return text.replace("[unit]", MeshOperation.this.sequence.getGeom().lengthUnitOrNone());
            }

            /**
             * Equal dimension and key mean two log levels describe the same warning, so their
             * entities merge into one node.
             */
            public boolean isSameAs(WarningNode w) {
                if (this.dimension == w.dimension && this.key.equals(w.key)) {
                    return true;
                }
                return false;
            }
        }
        // Insertion order is kept, so top-level warnings are numbered in the order their keys
        // first appear in the log.
        LinkedHashMap<String, WarningNode> root = new LinkedHashMap<String, WarningNode>();
        for (int warningIndex = 0; warningIndex < warningCount; ++warningIndex) {
            int dim = log.getWarningDim(warningIndex, 0);
            int enti = log.getWarningEntity(warningIndex, 0);
            String extTag = log.getWarningKey(warningIndex, 0);
            // Drops warnings whose entity was marked as covered by an adjacent warning with the
            // same key.
            if (coveredEntities.containsKey(extTag) && dim >= 0 && enti >= 0 && enti < coveredEntities.get(extTag)[dim].length && coveredEntities.get(extTag)[dim][enti]) continue;
            // Top-level nodes are keyed by dimension and log key together. For example, dimension
            // 1 and key "abc" give "1abc", so the same key on different dimensions stays separate.
            String key = Integer.toString(dim) + extTag;
            MeshFeature extSourceFeature = null;
            // Only for "hinterp_hmin" warnings, and only when a lookup is given, is the feature
            // that supplied the minimum size recorded.
            if ("hinterp_hmin".equals(log.getWarningKey(warningIndex, 0)) && sources != null) {
                extSourceFeature = sources.hminSource(dim, enti);
            }
            if (!root.containsKey(key)) {
                root.put(key, new WarningNode(warningCount));
                root.get(key).message = log.getWarningMessage(warningIndex, 0);
                root.get(key).dimension = dim;
            }
            if (dim >= 0) {
                root.get(key).indices.add(enti + 1);
            }
            if (extSourceFeature != null) {
                WarningNode node = root.get(key);
                if (node.sources == null) {
                    node.sources = new TreeSet<StringPair<String, String>>();
                }
                String src = extSourceFeature.getDisplayString();
                // The display path is prefixed with the parent mesh feature and, if the source
                // belongs to another sequence, with that sequence. For example, "B" inside "A"
                // gives "A/B".
                if (extSourceFeature.getContainer().getContainer() instanceof MeshFeature) {
                    src = extSourceFeature.getContainer().getContainer().getDisplayString() + '/' + src;
                }
                if (extSourceFeature.getSequence() != this.sequence) {
                    src = extSourceFeature.getSequence().getDisplayString() + '/' + src;
                }
                // hmin is formatted to 4 significant digits.
                String hminStr = FlNumberUtil.formatSignificant(extSourceFeature.getDouble("hmin"), 4, 1.0E-20);
                node.sources.add(new StringPair<String, String>(src, hminStr));
            }
            // Levels after the first become nested nodes; a single-level warning only adds its
            // entity to the top node.
            int levels = log.getNumWarningLevels(warningIndex);
            if (levels <= 1) continue;
            WarningNode last = root.get(key);
            for (int j = 1; j < levels; ++j) {
                WarningNode w = new WarningNode(warningCount);
                w.dimension = log.getWarningDim(warningIndex, j);
                if (w.dimension >= 0) {
                    w.indices.add(log.getWarningEntity(warningIndex, j) + 1);
                }
                w.message = log.getWarningMessage(warningIndex, j);
                w.key = log.getWarningKey(warningIndex, j);
                // Same dimension and key as the current node: the entity is merged into that node
                // and no new node is created.
                if (last.isSameAs(w)) {
                    w.parent = last.parent;
                    last.indices.add(w.indices.get(0));
                    continue;
                }
                // Same non-empty key as the current node, which has a parent: the new node becomes
                // a sibling under that parent and becomes the current node.
                if (last.parent != null && w.key != null && w.key.length() != 0 && FlStringUtil.equals(w.key, last.key)) {
                    last.parent.children.add(w);
                    w.parent = last.parent;
                    last = w;
                    continue;
                }
                // Otherwise a matching existing child of the current node is reused and gets the
                // entities. If none matches, the new node is added as a child and descended into.
                boolean isChild = false;
                if (last.children != null) {
                    for (WarningNode l : last.children) {
                        if (!l.isSameAs(w)) continue;
                        last = l;
                        l.indices.add(w.indices.toArray());
                        isChild = true;
                        break;
                    }
                } else {
                    last.children = new ArrayList<WarningNode>();
                }
                if (isChild) continue;
                last.children.add(w);
                w.parent = last;
                last = w;
            }
        }
        // Top-level warnings are named warning1, warning2 and so on under the error list, or under
        // the top message feature if there was one.
        i = 1;
        for (Map.Entry<String, WarningNode> e : root.entrySet()) {
            WarningNode child = e.getValue();
            child.create(errorList, "warning" + Integer.toString(i++));
        }
    }

    /**
     * Identity in this class. It is applied when warning selections are written, and deOffset
     * undoes it when they are read back.
     */
    public int[] offset(int[] entities, int dim) {
        return entities;
    }

    public int[] deOffset(int[] entities, int dim) {
        return entities;
    }

    /**
     * One error chain: messages, parameter rows and details are parallel lists indexed by message
     * position.
     */
    static class ProblemGroup {
        final FlStringList messages;
        ArrayList<String[][]> parameters;
        FlStringList details;

        public ProblemGroup(FlStringList messages, ArrayList<String[][]> parameters, FlStringList details) {
            this.messages = messages;
            this.parameters = parameters;
            this.details = details;
        }

        /**
         * Matches when messages, details and parameter counts are equal and every parameter row is
         * equal, except entity-type rows, whose values are joined with a comma. On a match this
         * group's parameters are replaced by the merged rows; on a mismatch they are left
         * untouched.
         */
        boolean matches(ProblemGroup other) {
            if (other == null) {
                return false;
            }
            if (!this.messages.equals(other.messages)) {
                return false;
            }
            if (!this.details.equals(other.details)) {
                return false;
            }
            if (this.parameters.size() != other.parameters.size()) {
                return false;
            }
            ArrayList<String[][]> newParams = new ArrayList<String[][]>(this.parameters.size());
            for (int i = 0; i < this.parameters.size(); ++i) {
                String[][] p1 = this.parameters.get(i);
                String[][] p2 = other.parameters.get(i);
                if (p1 == null && p2 != null) {
                    return false;
                }
                if (p1 != null && p2 == null) {
                    return false;
                }
                if (p1 == null) {
                    newParams.add(null);
                    continue;
                }
                if (Arrays.deepEquals(p1, p2)) {
                    newParams.add(p1);
                    continue;
                }
                // Lengths are checked only after deepEquals fails, because identical rows were
                // already accepted.
                if (p1.length != p2.length) {
                    return false;
                }
                String[][] newPar = new String[p1.length][2];
                for (int k = 0; k < p1.length; ++k) {
                    String s = p1[k][0];
                    if (!FlStringUtil.equals(s, p2[k][0])) {
                        return false;
                    }
                    newPar[k][0] = s;
                    if (MeshOperation.isEntityType(s)) {
                        newPar[k][1] = p1[k][1] + "," + p2[k][1];
                        continue;
                    }
                    if (!FlStringUtil.equals(p1[k][1], p2[k][1])) {
                        return false;
                    }
                    newPar[k][1] = p1[k][1];
                }
                newParams.add(newPar);
            }
            this.parameters = newParams;
            return true;
        }
    }

    /**
     * Creates one problem feature per message and nests each under the previous one. The first is
     * named errName and later ones get _a, _b and so on. The type is MeshErrorSel for entity
     * parameters on the current geometry, MeshErrorCoord for coordinates only, and MeshError
     * otherwise.
     */
    void createProblemFeatures(MeshProblemFeatureList emanager, String errName, ProblemGroup group) {
        int nMessages = group.messages.size();
        for (int i = 0; i < nMessages; ++i) {
            String errname = errName;
            // 97 is the character 'a', so message 1 gets suffix _a and message 2 gets _b.
            if (nMessages > 1 && i > 0) {
                errname = errname + "_" + Character.valueOf((char)(97 + i - 1));
            }
            int nParams = group.parameters.get(i) != null ? group.parameters.get(i).length : 0;
            ArrayList<String[]> points = new ArrayList<String[]>();
            ArrayList<String[]> params = new ArrayList<String[]>();
            MeshProblemFeature feature;
            if (nParams != 0) {
                String geomName = null;
                boolean hasSel = false;
                for (int j = 0; j < nParams; ++j) {
                    String type = group.parameters.get(i)[j][0];
                    if (MeshOperation.isEntityType(type)) {
                        // Only the last entity-type row decides hasSel, because each such row
                        // overwrites the flag.
                        hasSel = ParseUtil.parseInts(group.parameters.get(i)[j][1]).length > 0;
                        continue;
                    }
                    // Coordinate rows are gathered into points and left out of the shown parameter
                    // list.
                    if (type.equals("x-coordinate") || type.equals("y-coordinate") || type.equals("z-coordinate") || type.equals("s1_value") || type.equals("s2_value")) {
                        points.add(group.parameters.get(i)[j]);
                        continue;
                    }
                    // The geometry name row is shown only when it names a geometry other than the
                    // current one.
                    if ("Geometry".equals(type)) {
                        geomName = group.parameters.get(i)[j][1];
                        if (!this.sequence.geom().equals(geomName)) {
                            params.add(group.parameters.get(i)[j]);
                        }
                        continue;
                    }
                    // Detail rows are left out, because the details list already carries them.
                    if (!type.equals("Detail")) {
                        params.add(group.parameters.get(i)[j]);
                    }
                    assert (!type.equals("Boundary"));
                }
                // Entities that belong to another geometry cannot be selected here, so the problem
                // falls back to coordinates or a plain error.
                if (hasSel && geomName != null && !this.sequence.geom().equals(geomName)) {
                    hasSel = false;
                }
                if (hasSel) {
                    int dim;
                    MeshProblemFeature pf = (MeshProblemFeature)emanager.create(errname, "MeshErrorSel");
                    dim = -1;
                    // The selection dimension comes from the first entity-type row, and "Domain"
                    // maps to sDim. A later row with another dimension ends the loop, so mixed
                    // dimensions keep only the first.
                    for (int j = 0; j < nParams; ++j) {
                        String type = group.parameters.get(i)[j][0];
                        if (!MeshOperation.isEntityType(type)) continue;
                        int d = -1;
                        if (type.equals("Point") || type.equals("Vertex") || type.equals("Points") || type.equals("Vertices")) {
                            d = 0;
                        } else if (type.equals("Edge") || type.equals("Edges")) {
                            d = 1;
                        } else if (type.equals("Face") || type.equals("Faces")) {
                            d = 2;
                        } else if (type.equals("Domain") || type.equals("Domains")) {
                            d = this.sDim;
                        }
                        if (dim != -1 && dim != d) break;
                        if (dim == -1) {
                            dim = d;
                            if (dim >= 0 && dim <= this.sDim) {
                                pf.selection().geom(dim);
                            }
                        }
                        int[] enti = ParseUtil.parseInts(group.parameters.get(i)[j][1]);
                        // Only positive entity numbers are added. If the selection rejects them,
                        // they are listed in the details instead. Lists with a zero or negative
                        // entry are noted as virtual entities.
                        if (ArrayUtil.min(enti) > 0) {
                            try {
                                pf.selection().add(enti);
                                continue;
                            }
                            catch (IllegalArgumentException iae) {
                                // The details list is created and grown with getAndGrow(nMessages)
                                // before set(i) writes at this message's index.
                                if (group.details == null) {
                                    group.details = new FlStringList();
                                    group.details.getAndGrow(nMessages);
                                }
                                group.details.set(i, "Entities: " + Arrays.toString(enti));
                                continue;
                            }
                        }
                        if (group.details == null) {
                            group.details = new FlStringList();
                            group.details.getAndGrow(nMessages);
                        }
                        if (group.details.get(i) != null && !group.details.get(i).isEmpty()) {
                            group.details.set(i, group.details.get(i) + " (virtual entity)");
                            continue;
                        }
                        group.details.set(i, "Virtual entity");
                    }
                    // Coordinate values are stored in parameter order as the "coordinate"
                    // attribute.
                    if (points.size() > 0) {
                        String[] coord = new String[points.size()];
                        for (int j = 0; j < points.size(); ++j) {
                            coord[j] = points.get(j)[1];
                        }
                        pf.set("coordinate", coord);
                    }
                    pf.selection().setLocked(true);
                    feature = pf;
                } else if (points.size() > 0) {
                    // Coordinate-only errors store their values under "coord", not "coordinate".
                    MeshProblemFeature pf = (MeshProblemFeature)emanager.create(errname, "MeshErrorCoord");
                    String[] coord = new String[points.size()];
                    for (int j = 0; j < points.size(); ++j) {
                        coord[j] = points.get(j)[1];
                    }
                    pf.set("coord", coord);
                    feature = pf;
                } else {
                    feature = (MeshProblemFeature)emanager.create(errname, "MeshError");
                }
            } else {
                feature = (MeshProblemFeature)emanager.create(errname, "MeshError");
            }
            feature.set("message", group.messages.get(i));
            if (group.details != null) {
                String detail = group.details.get(i);
                if (detail != null && !detail.equals("")) {
                    feature.set("details", detail);
                }
            }
            feature.set("parameters", params.toArray(new String[0][]));
            // The next message's feature is created inside this feature's child list, which gives
            // the nested chain.
            emanager = (MeshProblemFeatureList)feature.feature();
        }
    }

    /**
     * Subclass mesh generation. It receives the sizing that build made sure matches the geometry,
     * and returns the mesh that build caches and passes on in data.mesh.
     */
    protected abstract Mesh doBuild(MeshBuildData data, MeshSizing prop, boolean forErrorLog);

    @Override
    public void preBuildCheck(GeomSequence seq) {
        this.feature.getFeature().forEach(child -> ((IMeshOperation)child.getOperation()).preBuildCheck(seq));
    }

    /**
     * Depth-first: active MeshOperation children are handled before this feature's own problems
     * are reset. In error-log mode nothing is reset. On failure the reset still happens before the
     * exception is rethrown.
     */
    protected void propagateProblems(MeshBuildData data, boolean forErrorLog) {
        try {
            for (Iterator iterator = this.feature.getFeature().iterator(); iterator.hasNext();) {
                PropFeature child = (PropFeature)iterator.next();
                if (!(child.getOperation() instanceof MeshOperation) || !child.isActive()) continue;
                ((MeshOperation)child.getOperation()).propagateProblems(data, forErrorLog);
            }
            if (!forErrorLog) {
                this.feature.resetProblems();
            }
        }
        catch (FlException fle) {
            if (!forErrorLog) {
                this.feature.resetProblems();
            }
            throw fle;
        }
    }

    public String[] getAllowedSubOperations() {
        return MeshOperationID.problemNames;
    }

    protected void saveSelection(GeomBuildOptions setupopt, Mesh m) {
        this.saveSelectionDim(setupopt, m, this.sDim);
    }

    /**
     * Whole geometry at the full dimension is encoded as {{-1}}. Otherwise each dimension up to
     * dim holds the selected entities, limited to those present in m when a mesh is given, and
     * higher dimensions get empty arrays.
     */
    protected void saveSelectionDim(GeomBuildOptions setupopt, Mesh m, int dim) {
        int[][] selection;
        if (this.feature.selection().isGeom() && dim == this.sDim) {
            selection = new int[][]{{-1}};
        } else {
            selection = new int[this.sDim + 1][];
            Geom geom = this.sequence.getGeom().getGeom();
            for (int i = 0; i <= dim; ++i) {
                if (m != null) {
                    int[][] entities = m.getGeomEntities(geom);
                    selection[i] = this.feature.selection().entitiesExisting(i, entities[i]);
                    continue;
                }
                selection[i] = this.feature.selection().entities(i);
            }
            for (int i = dim + 1; i <= this.sDim; ++i) {
                selection[i] = new int[0];
            }
        }
        setupopt.setIntArrays("selection", selection);
    }

    /**
     * For whole geometry, any element type with elements counts, and auxiliary types count only
     * when ignoreMeshed is true. Otherwise the selected entities at the selection dimension,
     * shifted to 0-based, are checked for elements of that dimension.
     */
    protected boolean hasMeshEntities(Mesh m, boolean ignoreMeshed) {
        if (m == null) {
            return false;
        }
        if (this.feature.selection().isGeom()) {
            for (String uid : m.getTypes()) {
                if (!ignoreMeshed && m.isAuxiliaryType(m.getTypeIndex(uid)) || m.getNumElements(uid) <= 0) continue;
                return true;
            }
            return false;
        }
        int dim = this.feature.selection().getDim();
        int[] geomEntities = m.getGeomEntities(this.sequence.getGeom().getGeom())[dim];
        int[] selEntities = ArrayUtil.addToAll(this.feature.selection().entitiesExisting(dim, geomEntities), -1);
        for (int i = 0; i < m.getNumTypes(); ++i) {
            if (!(ignoreMeshed || !m.isAuxiliaryType(i)) || m.getTypeDim(i) != dim || m.countElementsInEntities(i, selEntities) <= 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns true after adding a warning when the selection is empty or nothing selected has a
     * mesh, so the caller can skip the operation.
     */
    protected boolean checkSelectionMesh(Mesh m) {
        if (this.feature.selection().isEmpty()) {
            this.addWarning(this.feature, "emptysel", "Empty_selection");
            return true;
        }
        if (!this.hasMeshEntities(m, true)) {
            this.addWarning(this.feature, "nomesh", "None_of_the_selected_entities_has_a_mesh");
            return true;
        }
        return false;
    }

    /**
     * Writes one option for each entity kind the space has. Kinds up to selDim get the selection,
     * and the rest get empty arrays. For example, sDim 3 with selDim 1 saves points and edges,
     * with empty face and subdomain arrays.
     */
    protected void saveEntities(GeomBuildOptions setupopt, int selDim, Mesh m) {
        if (this.sDim >= 0) {
            if (selDim >= this.sDim) {
                this.saveSubdomains(setupopt, m);
            } else {
                setupopt.setIntArray("subdomain", new int[0]);
            }
        }
        if (this.sDim >= 1) {
            if (selDim >= 0) {
                this.savePoints(setupopt, selDim);
            } else {
                setupopt.setIntArray("point", new int[0]);
            }
        }
        if (this.sDim >= 2) {
            if (selDim >= 1) {
                this.saveEdges(setupopt, selDim);
            } else {
                setupopt.setIntArray("edge", new int[0]);
            }
        }
        if (this.sDim >= 3) {
            if (selDim >= 2) {
                this.saveFaces(setupopt, selDim, m);
            } else {
                setupopt.setIntArray("face", new int[0]);
            }
        }
    }

    /**
     * With a mesh, only selected domains that exist in it are returned; otherwise the full domain
     * selection is returned. Numbers stay 1-based.
     */
    protected int[] getDomainEntities(Mesh m) {
        int[] domains;
        if (m != null) {
            int[][] entities = m.getGeomEntities(this.sequence.getGeom().getGeom());
            domains = this.feature.selection().entitiesExisting(this.sDim, entities[this.sDim]);
        } else {
            domains = this.feature.selection().entities(this.sDim);
        }
        return domains;
    }

    protected void saveSubdomains(GeomBuildOptions setupopt, Mesh m) {
        if (this.feature.selection().isGeom()) {
            setupopt.setString("subdomain", "all");
        } else {
            setupopt.setIntArray("subdomain", this.getDomainEntities(m));
        }
    }

    /**
     * For whole geometry, "all" is used when faces are the selection dimension and "auto" when
     * they are only bounding a higher one. Explicit faces, filtered by the mesh when one is given,
     * are turned 0-based.
     */
    protected void saveFaces(GeomBuildOptions setupopt, int selDim, Mesh m) {
        if (this.feature.selection().isGeom()) {
            if (selDim == 2) {
                setupopt.setString("face", "all");
            } else {
                setupopt.setString("face", "auto");
            }
        } else {
            int[] faces;
            if (m != null) {
                int[][] entities = m.getGeomEntities(this.sequence.getGeom().getGeom());
                faces = this.feature.selection().entitiesExisting(2, entities[2]);
            } else {
                faces = this.feature.selection().entities(2);
            }
            for (int i = 0; i < faces.length; ++i) {
                --faces[i];
            }
            setupopt.setIntArray("face", faces);
        }
    }

    /**
     * Same scheme as saveFaces, except that edges are not filtered against a mesh.
     */
    protected void saveEdges(GeomBuildOptions setupopt, int selDim) {
        if (this.feature.selection().isGeom()) {
            if (selDim == 1) {
                setupopt.setString("edge", "all");
            } else {
                setupopt.setString("edge", "auto");
            }
        } else {
            int[] edges = this.feature.selection().entities(1);
            for (int i = 0; i < edges.length; ++i) {
                --edges[i];
            }
            setupopt.setIntArray("edge", edges);
        }
    }

    /**
     * Same scheme for points, which are turned 0-based and not filtered against a mesh.
     */
    protected void savePoints(GeomBuildOptions setupopt, int selDim) {
        if (this.feature.selection().isGeom()) {
            if (selDim == 0) {
                setupopt.setString("point", "all");
            } else {
                setupopt.setString("point", "auto");
            }
        } else {
            int[] points = this.feature.selection().entities(0);
            for (int i = 0; i < points.length; ++i) {
                --points[i];
            }
            setupopt.setIntArray("point", points);
        }
    }

    /**
     * Throws RuntimeException when the selection is on another geometry or uses dimensions outside
     * the allowed list. Whole geometry and remaining pass only when allowEntireGeometry is true.
     * The dimensions are read from the feature's own selection. singular requires exactly one
     * entity in total across those dimensions.
     */
    protected void checkSelection(MeshSelection selection, int[] dimensions, boolean allowEntireGeometry, boolean singular) {
        String geomUid = selection.geom();
        boolean ok = true;
        if (geomUid == null || !geomUid.equals(this.sequence.getGeom().tag())) {
            ok = false;
        }
        if (ok && selection.isGeom()) {
            if (!allowEntireGeometry) {
                ok = false;
            } else {
                return;
            }
        }
        if (ok && selection.isRemaining() && allowEntireGeometry) {
            return;
        }
        int[] dims = this.feature.selection().dimension();
        if (ArrayUtil.setDifference(dims, dimensions).length > 0) {
            ok = false;
        }
        if (!ok) {
            throw new RuntimeException("Bad selection for this feature.");
        }
        if (singular) {
            int count = 0;
            for (int d : dims) {
                count += selection.entities(d).length;
            }
            if (count != 1) {
                throw new FlException("This_feature_operates_on_a_single_selection");
            }
        }
    }

    /**
     * Builds every active non-problem child onto a copy of prop, without forwarding cache tags,
     * and returns the sizing they produce. The prop passed in is not changed.
     */
    public MeshSizing getLocalProperties(MeshSizing prop, boolean sourceMesh) {
        MeshBuildData data = new MeshBuildData();
        data.prop = prop.copy();
        List<PropFeature> children = (List<PropFeature>)(List)this.feature.feature().getActiveList();
        for (PropFeature child : children) {
            if (child instanceof MeshProblemFeature) continue;
            MeshFeature childFeature = (MeshFeature)child;
            ((MeshOperation)childFeature.getOperation()).build(data, this.sequence, childFeature, false, sourceMesh);
        }
        return (MeshSizing)data.prop;
    }

    /**
     * Returns 0-based entity numbers per dimension: the selected ones when the operation has a
     * selection, otherwise 0..n-1 for each dimension.
     */
    protected final int[][] getAllEntities() throws FlException {
        int[][] selEntities = new int[this.sDim + 1][];
        if (this.hasSelection()) {
            for (int i = 0; i < this.sDim + 1; ++i) {
                selEntities[i] = this.feature.selection().entities(i);
                for (int j = 0; j < selEntities[i].length; ++j) {
                    selEntities[i][j] = selEntities[i][j] - 1;
                }
            }
            return selEntities;
        }
        int[] nEntities = this.getNEntities2();
        for (int i = 0; i < this.sDim + 1; ++i) {
            selEntities[i] = new int[nEntities[i]];
            for (int j = 0; j < selEntities[i].length; ++j) {
                selEntities[i][j] = j;
            }
        }
        return selEntities;
    }

    @Override
    public boolean isAttributeOperation() {
        return false;
    }

    /**
     * Null when no tag was stored (tag 0), for attribute operations, or when the cache no longer
     * holds the mesh.
     */
    public final Mesh getMesh() {
        long cacheTag = this.getCacheTag();
        if (cacheTag != 0L && !this.isAttributeOperation()) {
            CachedMesh item = CacheManager.getCacheManager().getMesh(cacheTag);
            if (item != null) {
                return item.mesh;
            }
            return null;
        }
        return null;
    }

    /**
     * Passes the notice recursively to child mesh operations, but only when sub-operations are
     * allowed at all.
     */
    public void notifyGeometryChanged(MeshSequence sequence, MeshFeature feature) {
        if (this.getAllowedSubOperations().length > 0) {
            for (Iterator iterator = feature.feature().iterator(); iterator.hasNext();) {
                PropFeature p = (PropFeature)iterator.next();
                IOperation op = p.getOperation();
                if (!(op instanceof MeshOperation)) continue;
                ((MeshOperation)op).notifyGeometryChanged(sequence, (MeshFeature)p);
            }
        }
    }

    public boolean isProblem() {
        if (this.operationId.getType() == MeshOperationID.OperationType.Problem || this.operationId.getType() == MeshOperationID.OperationType.Error || this.operationId.getType() == MeshOperationID.OperationType.Warning) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        if (this.operationId.getType() == MeshOperationID.OperationType.Error) {
            return true;
        }
        return false;
    }

    public boolean isWarning() {
        if (this.operationId.getType() == MeshOperationID.OperationType.Warning) {
            return true;
        }
        return false;
    }

    /**
     * Read from the node's transient "cacheTag" attribute, declared in
     * getExtraTransientAttributes. 0 means no tag has been set.
     */
    public long getCacheTag() {
        Long tag = (Long)this.feature.getNode().dGet("cacheTag");
        if (tag == null) {
            return 0L;
        }
        return tag;
    }

    void setCacheTag(long tag) {
        this.feature.getNode().dSet("cacheTag", tag);
    }

    protected boolean usesCache() {
        return true;
    }

    public Property[] getUnitProps(MeshFeature feat) {
        return this.propSet.getAllProperties();
    }

    public void importData(MeshSequence meshSequence, MeshFeature meshFeature) {
        throw new FlException("Unsupported_mesh_operation");
    }

    /**
     * A selected face that already has a mesh is locked when either of its adjacent domains has a
     * mesh. The adjacency rows hold 1-based domain numbers, where 0 or less means no domain.
     * Locked faces are reported 1-based in the thrown exception.
     */
    protected void checkFaceLock(Mesh mesh) {
        int[] faces = this.feature.selection().entitiesExisting(2);
        int[] nEntities = this.getNEntities2();
        for (int i = 0; i < faces.length; ++i) {
            faces[i] = faces[i] - 1;
        }
        IntList locked = new IntList();
        int[] facesm = mesh.getMeshedEntities(2, nEntities[2]);
        int[] domsm = mesh.getMeshedEntities(3, nEntities[3]);
        int[][] stacon = mesh.getFaceDomains();
        int[] farr = stacon[0];
        int[] barr = stacon[1];
        for (int face : faces) {
            if (facesm[face] == 0) continue;
            if (face < farr.length && farr[face] > 0 && domsm[farr[face] - 1] != 0) {
                locked.add(face + 1);
                continue;
            }
            if (face >= barr.length || barr[face] <= 0 || domsm[barr[face] - 1] == 0) continue;
            locked.add(face + 1);
        }
        if (locked.size() > 0) {
            FlException fle = new FlException("The_face_is_locked_by_adjacent_domain_mesh_and_cannot_be_remeshed");
            fle.addParameterPair("Face", locked.toString());
            throw fle;
        }
    }

    /**
     * A meshed edge is locked when any adjacent face is meshed or, in 3D, any adjacent domain is
     * meshed. Adjacency rows are indexed by the 1-based edge number, and each edge is listed once.
     */
    protected void checkEdgeLock(Mesh mesh) {
        int[] nEntities = this.getNEntities2();
        int[] edges = this.feature.selection().entitiesExisting(1);
        for (int i = 0; i < edges.length; ++i) {
            edges[i] = edges[i] - 1;
        }
        IntList locked = new IntList();
        int[] edgesm = mesh.getMeshedEntities(1, nEntities[1]);
        int[] facesm = mesh.getMeshedEntities(2, nEntities[2]);
        int[][] ea2f = this.sequence.getGeom().info().getGeomAdjMesh().getAdjacency(1, 2);
        for (int e : edges) {
            if (edgesm[e] == 0) continue;
            for (int face : ea2f[e + 1]) {
                if (face <= 0 || facesm[face - 1] == 0) continue;
                locked.add(e + 1);
                break;
            }
        }
        if (this.sDim == 3) {
            int[] domainsm = mesh.getMeshedEntities(3, nEntities[3]);
            int[][] ea2d = this.sequence.getGeom().info().getGeomAdjMesh().getAdjacency(1, 3);
            for (int e : edges) {
                if (edgesm[e] == 0) continue;
                for (int a : ea2d[e + 1]) {
                    if (a <= 0 || domainsm[a - 1] == 0) continue;
                    if (!locked.contains(e + 1)) {
                        locked.add(e + 1);
                    }
                    break;
                }
            }
        }
        if (locked.size() > 0) {
            FlException fle = new FlException("The_edge_is_locked_by_adjacent_mesh_and_cannot_be_remeshed");
            fle.addParameterPair("Edge", locked.toString());
            throw fle;
        }
    }

    /**
     * Throws with the list of selected entities that already have a mesh. The parameter name is
     * checked for Domain first, so in a 2D sequence dimension 2 is called Domain.
     */
    protected void checkEntitiesMeshed(Mesh mesh, int selDim) {
        int[] nEntities = this.getNEntities2();
        int[] entities = this.feature.getSelection().entities(selDim);
        int[] entitiesm = mesh.getMeshedEntities(selDim, nEntities[selDim]);
        IntList meshed = new IntList();
        for (int e : entities) {
            if (entitiesm[e - 1] == 0) continue;
            meshed.add(e);
        }
        if (meshed.size() > 0) {
            String dim;
            if (this.sequence.getSDim() == selDim) {
                dim = "Domain";
            } else if (selDim == 2) {
                dim = "Face";
            } else if (selDim == 1) {
                dim = "Edge";
            } else {
                dim = "Point";
            }
            FlException ex = new FlException("The_following_entities_are_already_meshed");
            ex.addParameterPair(dim, meshed.toString());
            throw ex;
        }
    }

    public void reInitializeThis(PropFeature feature) {
    }

    public void postLoadInitializeThis() {
    }

    public boolean isSingleton() {
        return false;
    }

    public MeshSequence getReferredSequence(MeshFeature feature) {
        return null;
    }

    public void clearReferredSequence(MeshFeature feature) {
    }

    boolean isSelectionDependent() {
        return false;
    }

    public boolean generatesStructuredMesh() {
        return false;
    }

    /**
     * True when there is no mesh, or when any active feature after this one in the sequence
     * depends on selections. Features before it are ignored.
     */
    protected boolean hasDependentOperation(Mesh mesh, MeshSequence sequence, MeshFeature feature) {
        if (mesh == null) {
            return true;
        }
        boolean found = false;
        for (PropFeature f : (List<PropFeature>)(List)sequence.feature().getActiveList()) {
            if (found && ((MeshOperation)f.getOperation()).isSelectionDependent()) {
                return true;
            }
            if (f != feature) continue;
            found = true;
        }
        return false;
    }

    /**
     * Not used for automatic sequences. Marks the selected entities and, for a single-dimension
     * selection, their lower-dimensional neighbours. It then warns about sizes overridden by
     * settings on adjacent entities, grouped by source feature, and about minimum sizes above the
     * maximum.
     */
    protected void warnOverwrittenSizes(MeshSizing prop, MeshSizing shattered, int[][] ent, boolean[][] rem) {
        if (this.sequence.isAutomatic()) {
            return;
        }
        int[] dims = this.feature.selection().dimension();
        boolean[][] affected = new boolean[this.sDim + 1][];
        int[] nEntities = this.getNEntities2();
        for (int d = 0; d <= this.sDim; ++d) {
            affected[d] = new boolean[nEntities[d]];
        }
        for (int dim : dims) {
            for (int e : this.feature.selection().entities(dim)) {
                affected[dim][e - 1] = true;
            }
        }
        if (dims.length == 1) {
            int dim = dims[0];
            // Domain adjacency rows are read at e-1 and other rows at e, because the row index
            // depends on whether the selection is on domains.
            int ofs = dim == this.sDim ? 1 : 0;
            for (int v = 0; v < dim; ++v) {
                int[][] adj;
                if (this.sequence.isImportSequence()) {
                    adj = this.sequence.infoCurrent().getAdjMesh(dim, v);
                } else {
                    adj = this.sequence.getGeom().getAdjMesh(dim, v);
                }
                for (int e : this.feature.selection().entities(dim)) {
                    for (int a : adj[e - ofs]) {
                        affected[v][a - 1] = true;
                    }
                }
            }
        }
        // minGreater starts again whenever a new dimension has flags, so only the highest such
        // dimension is reported.
        int lastDim = -1;
        IntList minGreater = null;
        for (int dim = 0; dim <= this.sDim; ++dim) {
            HashMap<MeshFeature, IntList> warn = null;
            for (int v = 0; v < affected[dim].length; ++v) {
                if (!affected[dim][v]) continue;
                if (rem[dim][v]) {
                    if (lastDim != dim) {
                        lastDim = dim;
                        minGreater = new IntList();
                    }
                    minGreater.add(v + 1);
                }
                if (dim == this.sDim) continue;
                // A warning is added only for non-domain entities whose sizing comes from another
                // feature selected on exactly this dimension, and only when ent is 0 for that
                // entity.
                MeshFeature sf = prop.differenceFeature(shattered, dim, v);
                if (sf == null || !sf.hasSelection() || ent[dim][v] != 0) continue;
                int[] sfDims = sf.selection().dimension();
                if (sfDims.length != 1 || sfDims[0] != dim) continue;
                if (warn == null) {
                    warn = new HashMap<MeshFeature, IntList>();
                }
                IntList warnList = warn.get(sf);
                if (warnList == null) {
                    warnList = new IntList();
                    warn.put(sf, warnList);
                }
                warnList.add(v + 1);
            }
            if (warn == null) continue;
            for (Map.Entry<MeshFeature, IntList> entry : warn.entrySet()) {
                int[] warnArr = entry.getValue().toArray();
                MeshFeature sourceFeature = entry.getKey();
                String message = "Mesh_size_settings_from_X_were_overwritten_by_finer_settings_on_adjacent_entities#" + sourceFeature.tag();
                this.addWarning(this.feature, "overwritten", message, dim, warnArr);
            }
        }
        if (minGreater != null) {
            this.addWarning(this.feature, "mingreatermax", "A_minimum_element_size_larger_than_the_maximum_element_size_has_no_effect", lastDim, minGreater.toArray());
        }
    }

    /**
     * Stores the given mesh under data.cacheTag with a fixed cost of 1000 and no problem data, so
     * a later build with the same key is a cache hit.
     */
    public void insertMesh(MeshBuildData data) {
        this.setCacheTag(data.cacheTag);
        if (!this.isAttributeOperation() && this.usesCache()) {
            CacheManager.getCacheManager().addMesh(data.cacheTag, 1000, data.mesh, null);
        }
    }

    /**
     * For a selection-dependent operation, each valid child attribute feature without single
     * selection mirrors the source. An explicit selection is copied only if the child already
     * equals the incoming one in named selection, single dimension and entities; otherwise the
     * child is marked invalid. Whole-geometry children follow whole-geometry or remaining changes,
     * and any other type invalidates the child.
     */
    public void notifySelectionChanged(final MeshFeature source, MeshSelection selection) {
        if (this.isSelectionDependent()) {
            if (!this.sequence.getGeom().isInModel()) {
                return;
            }
            for (Iterator iterator = source.feature().iterator(); iterator.hasNext();) {
                MeshFeature feature = (MeshFeature)iterator.next();
                if (!feature.getOperation().isAttributeOperation() || !feature.hasSelection() || feature.getSelectionFilter(feature.selection()).singleSelection()) continue;
                MeshOperation operation = (MeshOperation)feature.getOperation();
                if (!operation.selectionValid) continue;
                MeshSelection sel = feature.selection();
                SEL_TYPES seltype = selection.getSelType();
                if (seltype == SEL_TYPES.GEOMDIM) {
                    Object namedSelection = null;
                    int dim = selection.getDim();
                    int[] entities = dim >= 0 ? selection.entities(dim) : null;
                    if (sel.named().equals(selection.named()) && sel.dimension().length == 1 && sel.dimension()[0] == dim && Arrays.equals(entities, sel.entities(dim))) {
                        this.copySelection(source.selection(), sel);
                        continue;
                    }
                    operation.selectionValid = false;
                    continue;
                }
                if (seltype != SEL_TYPES.GEOM && seltype != SEL_TYPES.MESHREMAINING) {
                    operation.selectionValid = false;
                    continue;
                }
                if (!sel.isGeom()) continue;
                this.copySelection(source.selection(), sel);
            }
        } else if (this.isAttributeOperation()) {
            // A notice reaching an attribute operation that is not selection dependent makes its
            // own selection valid again.
            this.selectionValid = true;
        }
    }

    /**
     * Remaining and whole-geometry sources both become allGeom when the target filter allows GEOM.
     * An explicit source is copied as a named selection if it has a name and otherwise as
     * entities, but only when the target filter allows that dimension.
     */
    private void copySelection(MeshSelection source, MeshSelection sel) {
        if (source.isRemaining()) {
            if (ArrayUtil.containsItem(sel.getSelectionFilter().getAllowedTypes(), ISelectionFilter.SelectionType.GEOM)) {
                sel.allGeom();
            }
        } else if (source.isGeom()) {
            if (ArrayUtil.containsItem(sel.getSelectionFilter().getAllowedTypes(), ISelectionFilter.SelectionType.GEOM)) {
                sel.allGeom();
            }
        } else {
            int dim = source.dimension()[0];
            if (ArrayUtil.contains(sel.getSelectionFilter().getAllowedEDims(), dim)) {
                String namedSel = source.named();
                if (namedSel.length() > 0) {
                    sel.named(namedSel);
                } else {
                    sel.geom(source.geom(), dim).set(source.entities(dim));
                }
            }
        }
    }

    /**
     * Empty logs are ignored. Setting data.errorLog is what makes build end with WARNING status
     * and cache this log. Sources are taken from the data when none are given, otherwise a copy is
     * stored. In normal mode features are created; in error-log mode the log is tagged with the
     * sequence and feature.
     */
    protected void restoreErrorLog(MeshBuildData data, boolean forErrorLog, MeshErrorLog lastLog, MeshSizing sources) {
        if (!lastLog.hasEntries()) {
            return;
        }
        data.errorLog = lastLog;
        if (sources == null) {
            sources = (MeshSizing)data.sourceFeatureLookup;
        } else {
            data.sourceFeatureLookup = sources.copy();
        }
        if (!forErrorLog) {
            this.addError(this.feature, lastLog, sources);
        } else {
            data.errorLog.setSource(this.sequence.tag(), this.feature.tag());
        }
    }

    public void scale(MeshFeature meshFeature, MeshBuildData data) {
    }

    /**
     * Covers dimensions 0..sDim-1 only, so domains get no row.
     */
    protected int[][] getMeshEntityCounts(Mesh mesh) {
        int[][] meshElems = new int[this.sDim][];
        int[] entities = this.getNEntities2();
        for (int dim = 0; dim < this.sDim; ++dim) {
            meshElems[dim] = mesh.getMeshedEntities(dim, entities[dim]);
        }
        return meshElems;
    }

    /**
     * Entity counts per dimension, from the current import info for import sequences and from the
     * geometry otherwise.
     */
    int[] getNEntities2() {
        int[] nEntities;
        if (this.sequence.isImportSequence()) {
            nEntities = this.sequence.infoCurrent().getNEntities();
        } else {
            nEntities = this.sequence.getGeom().getNEntitiesMesh();
        }
        return nEntities;
    }

    @Override
    public double getWorkEstimate() {
        return 0.0;
    }

    public int getOperationDimension() {
        return -1;
    }

    public void handleEvent(EventWrapper event) {
    }

    /**
     * Does nothing before initialize or build has set the sequence. The sequence is told only when
     * the key actually changes.
     */
    public final void updateHashKey() {
        if (this.sequence != null) {
            long key = this.calcHashKey();
            if (key != this.feature.getHashKey()) {
                this.feature.setHashKey(key);
                this.sequence.updateHashKey(false);
            }
        }
    }

    /**
     * Computed as 983·(991·hash(id) + propHash) + importedTag in long arithmetic, which wraps on
     * overflow.
     */
    public final long calcHashKey() {
        return 983L * (991L * FlStringUtil.getLongHash(this.getID()) + this.feature.calcPropHashKey()) + this.getImportedCacheTag();
    }

    private long getImportedCacheTag() {
        return this.feature.getCacheTagImported();
    }

    public long calcExtraInputHash() {
        return 0L;
    }

    public boolean requestsZoomExtents() {
        return false;
    }

    public DimensionSpec getErrorCoordinates() {
        return null;
    }

    public MeshSequence getReferenceOrNull() {
        return null;
    }

    public void clearOutputSelections(boolean beforeBuild) {
    }

    /**
     * Replaces symbols in a string attribute. If the value changes, a feature that was built keeps
     * BUILT status and gets a new key, and any other feature gets an empty key.
     */
    void replaceString(String attr, String[] oldStr, String[] newStr) {
        String str = this.feature.getString(attr);
        if (oldStr != null && newStr != null) {
            String[] none = new String[0];
            String rStr = ParseUtil.replaceSymbols(str, none, none, oldStr, newStr);
            if (!rStr.equals(str)) {
                boolean wasBuilt = this.feature.isBuilt();
                this.feature.set(attr, rStr);
                if (wasBuilt) {
                    this.feature.setBuildStatus(FEATURE_STATUS.BUILT);
                }
                String key = wasBuilt ? this.feature.generateKey() : "";
                this.feature.setKey(key);
            }
        }
    }

    public List<NamedPrimitive<String, Primitives>> getExtraTransientAttributes() {
        return Arrays.asList(new NamedPrimitive<String, Primitives>("cacheTag", Primitives.LONG));
    }

    /**
     * Only in 3D import sequences: walks back through earlier active features. The first answer
     * other than UNSURE decides, with YES giving null and NO giving that feature's problem.
     */
    final MeshProblemFeature findPreviousFaceProblem(Set<Integer> faces) {
        if (this.sDim == 3 && this.sequence.isImportSequence()) {
            for (int i = this.sequence.feature().index(this.feature.tag()) - 1; i >= 0; --i) {
                MeshFeature previous = (MeshFeature)this.sequence.feature().get(i);
                if (!previous.isActive()) continue;
                NamedPrimitive<ValidFaceTopology, MeshProblemFeature> topologyReport = ((MeshOperation)previous.getOperation()).getFaceTopology(faces);
                if (topologyReport.first == ValidFaceTopology.UNSURE) continue;
                if (topologyReport.first == ValidFaceTopology.YES) {
                    return null;
                }
                return topologyReport.second;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first problem whose category matches, or whose message matches, and whose
     * selection touches the faces. A null category or message turns off that test.
     */
    static final MeshProblemFeature findProblemFeature(MeshFeature feature, String category, String message, Set<Integer> faces) {
        if (feature.hasProblemFeature()) {
            for (Iterator iterator = feature.problem().iterator(); iterator.hasNext();) {
                MeshFeature p = (MeshFeature)iterator.next();
                MeshProblemOperation operation = (MeshProblemOperation)p.getOperation();
                if (category != null && category.equals(operation.getCategory()) && MeshOperation.selectionIntersects(p, faces)) {
                    return (MeshProblemFeature)p;
                }
                if (message == null || !message.equals(p.getString("message")) || !MeshOperation.selectionIntersects(p, faces)) continue;
                return (MeshProblemFeature)p;
            }
            return null;
        }
        return null;
    }

    /**
     * A problem without a selection counts as touching any face set.
     */
    private static boolean selectionIntersects(MeshFeature p, Set<Integer> faces) {
        if (!p.hasSelection()) {
            return true;
        }
        for (int face : p.selection().entities(2)) {
            if (!faces.contains(face)) continue;
            return true;
        }
        return false;
    }

    /**
     * Default answer: UNSURE, with no problem feature.
     */
    NamedPrimitive<ValidFaceTopology, MeshProblemFeature> getFaceTopology(Set<Integer> faces) {
        return new NamedPrimitive<ValidFaceTopology, MeshProblemFeature>(ValidFaceTopology.UNSURE, null);
    }
}
