// Stand-in for the Zentaria host's geometry sequence: its space dimension, units, features in order, named selections, and the build that runs the features' operations.
package com.zentaria.model.dbimodel;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.model.util.ISketchSnapshotUtil;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.nativeutil.data.RenderData;
import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.ServiceRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeomSequence extends ModelEntity implements IGeomSequence {
    private static final String[] COORD_NAMES = {"x", "y", "z"};

    private final int sdim;
    private final GeomFeatureList<GeomFeature> features = new GeomFeatureList<>(this);
    private final GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> selections =
            new GeomObjectSelectionFeatureList<>("selection", this);
    final UnitSystem units = new UnitSystem();
    private GEOMSEQUENCE_TYPES sequenceType = GEOMSEQUENCE_TYPES.STANDARD;
    // The imported mesh sequence whose mesh defines the geometry (of a sequence defined by a mesh).
    private MeshSequence definingMesh;
    private String geomRep = "zentaria";
    private final GeomManager geomManager = new GeomManager();
    private GeomFeature current;
    private boolean allowAutoSwitchToCad = true;
    private long hashKey;
    private double scaleUnitValue = 1.0;
    private final Map<String, Geom> setGeoms = new LinkedHashMap<>();
    private final SketchSnapshotData.Snapshot sketchSnapshot = new SketchSnapshotData.Snapshot();
    private final CGHandler cgHandler;
    private final Map<String, byte[]> drawEditData = new LinkedHashMap<>();

    public GeomSequence(String tag, int sdim) {
        super(tag);
        if (sdim < 0 || sdim > 3) {
            throw new FlException("Invalid_space_dimension_X#" + sdim).addParameterPair("sdim", Integer.toString(sdim));
        }
        this.sdim = sdim;
        this.cgHandler = sdim == 2 ? new CGHandler() : null;
    }

    @Override
    public int getSDim() {
        return sdim;
    }

    // ---- features ---------------------------------------------------------------------------

    public GeomFeatureList<GeomFeature> feature() {
        return features;
    }

    public GeomFeature feature(String tag) {
        return (GeomFeature) features.get(tag);
    }

    /** The features as geometry features (the host's own use). */
    List<GeomFeature> features() {
        return features.geomFeatures();
    }

    public GeomFeatureList<GeomFeature> getFeature() {
        return features;
    }

    /** The features with their child features in place, in build order. */
    public LinearGeomFeatureList getFeatureLinear() {
        return new LinearGeomFeatureList(features);
    }

    public List<GeomFeature> getActiveFeatures() {
        List<GeomFeature> list = new ArrayList<>();
        for (GeomFeature f : features.geomFeatures()) {
            if (f.isActive()) {
                list.add(f);
            }
        }
        return list;
    }

    /** The tag of the feature before the given one, or null. */
    public String getPreceding(String tag) {
        int i = features.index(tag);
        return i > 0 ? features.tags()[i - 1] : null;
    }

    /** The sequence's finalising feature (operation "Finalize"), or null. */
    public GeomFeature getFinalizeFeature() {
        for (GeomFeature f : features.geomFeatures()) {
            if ("Finalize".equals(f.getOperationID())) {
                return f;
            }
        }
        return null;
    }

    public boolean hasFinalizedGeometry() {
        GeomFeature f = getFinalizeFeature();
        return f != null && f.isBuilt();
    }

    public boolean needsBuildFinal(boolean strict) {
        return !hasFinalizedGeometry();
    }

    public boolean isEmptySequence() {
        return features.size() == 0;
    }

    /** The last feature that the build reached, or null. */
    public GeomFeature getCurrent() {
        return current;
    }

    /** The tag of the current feature ("" before a build). */
    public String current() {
        return current == null ? "" : current.tag();
    }

    public void setCurrent(GeomFeature feature, boolean build) {
        if (build) {
            run(feature == null ? null : feature.tag());
        } else {
            current = feature;
        }
    }

    public GeomFeature getLastBuiltFeature() {
        GeomFeature last = null;
        for (GeomFeature f : features.geomFeatures()) {
            if (f.isBuilt()) {
                last = f;
            }
        }
        return last;
    }

    /** Whether every feature up to the given one is built. */
    public boolean isCurrentStateCorrectIgnoreCumSelKey(String tag) {
        for (GeomFeature f : features.geomFeatures()) {
            if (f.isActive() && !f.isBuilt()) {
                return false;
            }
            if (f.tag().equals(tag)) {
                return true;
            }
        }
        return true;
    }

    /** Marks the features after the given index as needing a rebuild (objects they referred to may be gone). */
    public void removeDeadReferences(int fromIndex) {
        List<GeomFeature> list = features.geomFeatures();
        // A child feature of a group or composite in build (not in this list: index -1) affects only the features after it.
        int from = buildingGroup == null ? fromIndex : Math.max(fromIndex, features.index(buildingGroup.tag()) + 1);
        for (int i = from; i < list.size(); i++) {
            list.get(i).updateInputSelections();
        }
    }

    // ---- build ------------------------------------------------------------------------------

    /** Builds all features. */
    public void run() {
        run(null);
    }

    /**
     * Builds the features in order up to (and with) the given one, the way the host's sequence builder does:
     * each active feature's values are checked, then its operation executes. The operations get no other feature
     * lists (the lists of other copies of the sequence, with their corresponding features): there are none here.
     */
    public void run(String upTo) {
        if (upTo != null) {
            features.get(upTo);
        }
        runInternal(new ArrayList<>(), upTo);
    }

    /** Builds all features with the given feature lists passed on to the operations. */
    public void runInternal(List<GeomFeatureList> lists) {
        runInternal(lists, null);
    }

    private void runInternal(List<GeomFeatureList> lists, String upTo) {
        // The builder's first step: every feature is told that a build starts.
        for (GeomFeature f : getFeatureLinear()) {
            f.getOperation().initializeBuilding();
        }
        PropFeature.building++;
        try {
            buildFeatures(lists, upTo);
        } finally {
            PropFeature.building--;
            buildingGroup = null;
        }
    }

    /** Builds the features in order up to (and with) the given one. */
    private void buildFeatures(List<GeomFeatureList> lists, String upTo) {
        for (GeomFeature f : features.geomFeatures()) {
            // The conditions of the If features switch the features of their branches on and off first.
            if (f.getOperation().willSwitchActiveState()) {
                f.setActive(!f.isActive());
            }
            if (f.hasProperty("active") && f.getBoolean("active") != f.isActive()) {
                f.set("active", f.isActive());
            }
            if (!f.isOnActiveBranch() && f.getGeom().size() > 0) {
                f.getOperation().executeDisabled();
            }
            if (f.isOnActiveBranch()) {
                SketchSnapshotData data = cgHandler == null ? null : sketchSnapshot.renew(f.getId());
                buildingGroup = f;
                if (f.getOperation().allowSubFeatures()) {
                    buildGroup(f, lists);
                } else {
                    build(f, lists);
                }
                if (data != null) {
                    updateFromSketch(f, data);
                }
            }
            current = f;
            if (f.tag().equals(upTo)) {
                break;
            }
        }
    }

    /**
     * Builds a feature group: its pre-build step may make the child features anew, one at a time, each built as it comes
     * (until the step gives the group itself or nothing); otherwise the child features there are built in order. The
     * group builds after its child features.
     */
    private void buildGroup(GeomFeature group, List<GeomFeatureList> lists) {
        double totalWork = 0;
        for (GeomFeature f : getFeatureLinear()) {
            totalWork += f.getOperation().getWorkEstimate();
        }
        buildingGroup = group;
        try {
            IGeomOperation.PreBuildInfo info = preBuild(group, totalWork, 0);
            boolean madeAnew = info != null;
            for (; info != null && info.feature != group; info = preBuild(group, totalWork, info.progress)) {
                build(info.feature, lists);
                current = info.feature;
            }
            for (GeomFeature child : madeAnew ? new ArrayList<GeomFeature>() : group.children()) {
                if (child.isActive()) {
                    build(child, lists);
                    current = child;
                }
            }
        } finally {
            buildingGroup = null;
        }
        build(group, lists);
    }

    // The group's pre-build step; a step that fails is the group's error.
    private static IGeomOperation.PreBuildInfo preBuild(GeomFeature group, double totalWork, double progress) {
        try {
            return group.getOperation().preBuild(totalWork, progress);
        } catch (FlException e) {
            group.setBuildStatus(FEATURE_STATUS.ERROR);
            group.setMessages(new String[] {e.getErrorNumberMessage()});
            throw e;
        }
    }

    // The feature in build (a group or composite whose child features are built first), or null while a group builds itself.
    private GeomFeature buildingGroup;

    /** The features in build order: a feature group's child features come before it. */
    private List<GeomFeature> buildOrder() {
        List<GeomFeature> list = new ArrayList<>();
        for (GeomFeature f : features.geomFeatures()) {
            if (f.getOperation().allowSubFeatures()) {
                list.addAll(f.children());
            }
            list.add(f);
        }
        return list;
    }

    /**
     * The host's sketch step after a feature's build in a 2D sequence: the feature takes back what the constraint
     * handler holds for it (the snapshot that its build gave the handler), and the drawing's edit data is made.
     */
    private void updateFromSketch(GeomFeature f, SketchSnapshotData data) {
        IGeomOperation op = f.getOperation();
        if (op.hasCGHData() && data.getOperationID() != null) {
            op.updateFromCGHandler(cgHandler, true, true, data);
            op.updateSymbolPropertiesFromCGHandler(cgHandler, data);
            ISketchSnapshotUtil util = ServiceRegistry.INSTANCE.get(ISketchSnapshotUtil.class);
            drawEditData.put(f.tag(), util == null ? null : util.serializeDrawEditData(data));
        }
    }

    /** The drawing edit data of a feature's last sketch step, or null. */
    public byte[] getDrawEditData(String tag) {
        return drawEditData.get(tag);
    }

    /** Checks a feature's values and executes its operation; sets the status to built, warning or error. */
    public static void build(GeomFeature f, List<GeomFeatureList> lists) {
        try {
            checkValues(f);
            f.setMessages(null);
            f.setKey(f.generateKey()); // the key of the state the feature is built in, as a mesh build sets it
            // A licensed operation is run only with its licences: the stand-in refuses every one.
            com.zentaria.util.license.LicenseType[] licences = f.getOperation().getRequiredLicense();
            if (licences != null) {
                com.zentaria.nativeutil.license.LicenseManager.check(licences);
            }
            f.getOperation().execute(lists);
            f.setBuildStatus(f.problem().errorNames().length > 0 ? FEATURE_STATUS.ERROR
                    : f.problem().warningNames().length > 0 ? FEATURE_STATUS.WARNING : FEATURE_STATUS.BUILT);
            // The host then brings the feature's input selections to the built state and tells the operation.
            FlException problem = f.getOperation().postUpdateInputSelection();
            if (problem != null) {
                f.setMessages(new String[] {problem.getErrorNumberMessage()});
            }
        } catch (FlException e) {
            f.setBuildStatus(FEATURE_STATUS.ERROR);
            f.setMessages(new String[] {e.getErrorNumberMessage()});
            throw e;
        }
    }

    private static void checkValues(PropFeature f) {
        PropSet set = f.getOperation().getPropSet();
        if (set == null) {
            return;
        }
        for (Property p : set.getAllProperties()) {
            if (!p.isValid()) {
                String v = String.join(", ", p.getStringArray());
                throw new FlException("Invalid_value_X_for_property_Y#" + v + "#" + p.getName())
                        .addParameterPair("property", p.getName()).addParameterPair("value", v);
            }
        }
    }

    // ---- objects ----------------------------------------------------------------------------

    /** The objects of the sequence's current state: the built features' objects not consumed by later features. */
    public List<GeomObject> currentObjects() {
        List<GeomObject> list = new ArrayList<>();
        GeomFeature fin = getFinalizeFeature();
        for (GeomFeature f : buildOrder()) {
            if (f == fin && f.isActive() && f.isBuilt()) {
                list.clear(); // the finalized geometry replaces the objects it was formed from
            }
            for (GeomObject o : f.getGeom()) {
                if (o.isActiveFlag() && o.objectStatus() != GEOM_OBJECT_STATUS.USED_INCLUDE_NOT) {
                    list.add(o);
                }
            }
            removeConsumedInputs(f, list);
            if (f == current) {
                break;
            }
        }
        return list;
    }

    /** A built feature that does not keep its inputs consumes the objects of its removable input selections. */
    private static void removeConsumedInputs(GeomFeature f, List<GeomObject> list) {
        if (!f.isActive() || !f.isBuilt() || f.getOperation() == null) {
            return;
        }
        String[] props = f.getOperation().getRemovableInputPropNames();
        if (props.length == 0 || f.getOperation().keepsInputs()) {
            return;
        }
        List<String> held = java.util.Arrays.asList(f.selectionNames());
        for (String p : props) {
            if (held.contains(p)) {
                list.removeAll(f.selection(p).getGeomObjects());
            }
        }
    }

    public String[] objectNames() {
        return currentObjects().stream().map(GeomObject::tag).toArray(String[]::new);
    }

    /** The object with the given tag among the features' objects (a feature's only object also goes by the feature's tag), or null. */
    public GeomObject obj(String tag) {
        GeomObject found = null;
        for (GeomFeature f : buildOrder()) {
            if (f.getGeom().hasTag(tag)) {
                found = f.getGeom().get(tag);
            } else if (f.tag().equals(tag) && f.getGeom().size() == 1) {
                found = f.getGeom().get(0);
            }
        }
        return found;
    }

    /** The objects the tag stands for: the object with the tag (see obj), else the active objects of the feature with the tag. */
    List<GeomObject> objs(String tag) {
        GeomObject o = obj(tag);
        List<GeomObject> list = new ArrayList<>();
        if (o != null) {
            list.add(o);
            return list;
        }
        for (GeomFeature f : buildOrder()) {
            if (f.tag().equals(tag)) {
                list.clear();
                for (GeomObject g : f.getGeom()) {
                    if (g.isActiveFlag()) {
                        list.add(g);
                    }
                }
            }
        }
        return list;
    }

    /** The object with the given name; a missing object is an error. */
    public GeomObject resolveObjectName(String name, boolean required, int index) {
        GeomObject o = obj(name);
        if (o == null) {
            o = new GeomObject(name);
            if (required) {
                throw new FlException("Unknown_object_X#" + name).addParameterPair("object", name);
            }
        }
        return o;
    }

    /** The feature that made the object with the given tag (or the tag it goes by, see obj), or null. */
    public GeomFeature getFeatureOfObject(String tag) {
        GeomFeature found = null;
        for (GeomFeature f : buildOrder()) {
            if (f.getGeom().hasTag(tag) || f.tag().equals(tag) && f.getGeom().size() == 1) {
                found = f;
            }
        }
        return found;
    }

    /** The objects in the state before the given feature (those that features before it consumed left out). */
    public GeomObject[] getObjectsInPrecedingState(String tag) {
        List<GeomObject> list = new ArrayList<>();
        for (GeomFeature f : features.geomFeatures()) {
            if (f.tag().equals(tag)) {
                break;
            }
            for (GeomObject o : f.getGeom()) {
                if (o.objectStatus() != GEOM_OBJECT_STATUS.USED_INCLUDE_NOT) {
                    list.add(o);
                }
            }
            removeConsumedInputs(f, list);
        }
        return list.toArray(new GeomObject[0]);
    }

    /**
     * The geometry of the sequence, its finalized geometry: of a sequence defined by a mesh, the one that the current mesh
     * of its imported mesh sequence defines (made from the mesh as the host makes it); one set directly, or the one object
     * of the current state (a Finalize's), or, formed as the host forms it when the sequence does not end in a Finalize,
     * the union of the current objects; null when there are none.
     */
    public Geom getGeom() {
        if (isDefinedByMesh() && definingMesh != null && definingMesh.getMeshCurrent() != null) {
            com.zentaria.nativemph.geom.GeomRunner runner = new com.zentaria.nativemph.geom.GeomRunner(definingMesh.getMeshCurrent(),
                    new com.zentaria.nativeutil.GeomBuildOptions());
            runner.run();
            return runner.getResult();
        }
        if (!setGeoms.isEmpty()) {
            return setGeoms.values().iterator().next();
        }
        Geom[] geoms = currentObjects().stream().map(GeomObject::getGeom).filter(g -> g != null).toArray(Geom[]::new);
        return geoms.length == 0 ? null : geoms.length == 1 ? geoms[0]
                : Geom.union(geoms, sdim, new com.zentaria.nativeutil.GeomBuildOptions(), new com.zentaria.nativeutil.GeomBuildOptions(), null);
    }

    /** Sets the sequence's geometry directly (a geometry that was made outside the features). */
    public void setGeom(String tag, Geom[] geoms, int flags) {
        setGeoms.clear();
        for (int i = 0; i < geoms.length; i++) {
            setGeoms.put(geoms.length == 1 ? tag : tag + (i + 1), geoms[i]);
        }
    }

    public String getGeomTag() {
        return setGeoms.isEmpty() ? (current == null ? tag() : current.tag()) : setGeoms.keySet().iterator().next();
    }

    /** The numbers of entities per dimension of the sequence's geometry, as its kernel object reports them. */
    public int[] getNEntities() {
        Geom g = getGeom();
        return g == null ? new int[sdim + 1] : g.getNEntities();
    }

    public int[] getNEntitiesMesh() {
        return getNEntities();
    }

    /** What the sequence's current geometry reports about its entities. */
    public GeomInfo info() {
        return new GeomInfo(getGeom(), sdim);
    }

    public int getNDomains() {
        return info().getNDomains();
    }

    public com.zentaria.util.classes.GeomAdj getGeomAdjMesh() {
        return info().getGeomAdjMesh();
    }

    public int[][] getAdjMesh(int from, int to) {
        return info().getAdjMesh(from, to);
    }

    public int[] getAdjMesh(int from, int to, int entity) {
        return info().getAdjMesh(from, to, entity);
    }

    public GeomMeasure measure() {
        return new GeomMeasure(this);
    }

    /** The objects of the state after the given feature. */
    public GeomObject[] getObjectsUpToFeature(String tag) {
        List<GeomObject> list = new ArrayList<>();
        for (GeomFeature f : features.geomFeatures()) {
            for (GeomObject o : f.getGeom()) {
                if (o.isActiveFlag() && o.objectStatus() != GEOM_OBJECT_STATUS.USED_INCLUDE_NOT) {
                    list.add(o);
                }
            }
            if (f.tag().equals(tag)) {
                break;
            }
        }
        return list.toArray(new GeomObject[0]);
    }

    /** Whether the features up to the index (in the linear list) are built. */
    public boolean isBuiltUpTo(int index) {
        LinearGeomFeatureList l = getFeatureLinear();
        for (int i = 0; i <= index && i < l.size(); i++) {
            if (l.get(i).isActive() && !l.get(i).isBuilt()) {
                return false;
            }
        }
        return true;
    }

    /** Makes this sequence's features copies of another sequence's (same operations and values). */
    public void createReset(GeomSequence source) {
        features.clear();
        for (GeomFeature f : source.features()) {
            GeomFeature c = features.create(f.tag(), f.getOperationID());
            for (PropValue v : f.getPropValues()) {
                if (c.hasProperty(v.getPropertyName())) {
                    c.prop(v.getPropertyName()).set(v.getStringMatrix());
                }
            }
            if (f instanceof WorkPlaneFeature) {
                ((WorkPlaneFeature) c).getSequence2D().createReset(((WorkPlaneFeature) f).getSequence2D());
            }
        }
    }

    // ---- frames -------------------------------------------------------------------------------

    public Frame getSpatialFrame() {
        return new Frame("spatial", new String[] {"x", "y", "z"}, sdim);
    }

    public Frame getGeometryFrame() {
        return new Frame("geometry", new String[] {"Xg", "Yg", "Zg"}, sdim);
    }

    public Frame getMeshFrame() {
        return new Frame("mesh", new String[] {"Xm", "Ym", "Zm"}, sdim);
    }

    // ---- kernel computations the stand-in does not make -----------------------------------------

    /** A default mapping between entities (computed by the kernel; the stand-in has none: null). */
    public int[][] getDefaultMap(int[] source, int[] destination, int dim, boolean allowSwap) {
        return null;
    }

    /**
     * A spline approximation of a parametric curve. The kernel computes it; the stand-in approximates nothing: it
     * evaluates the expressions at the parameter's two ends. Knots {min, max}, error NaN (not computed), control
     * points the two end points.
     */
    public double[][][] createSplineApproximation(String parName, double parMin, double parMax, String[] coords, int sdim,
            double relTol, int maxKnots, FunctionFeature[] functions) {
        double[][] ends = {evaluateAt(coords, new String[] {parName}, new double[] {parMin}),
                evaluateAt(coords, new String[] {parName}, new double[] {parMax})};
        return new double[][][] {{{parMin, parMax}, {Double.NaN}}, ends};
    }

    /** The same for a parametric surface: the expressions evaluated at the four corners of the parameter ranges. */
    public double[][][][] createSplineApproximation(String parName1, double parMin1, double parMax1, String parName2,
            double parMin2, double parMax2, String[] coords, int order, double relTol, int maxKnots, FunctionFeature[] functions) {
        double[] p1 = {parMin1, parMax1};
        double[] p2 = {parMin2, parMax2};
        double[][][] corners = new double[2][2][];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                corners[i][j] = evaluateAt(coords, new String[] {parName1, parName2}, new double[] {p1[i], p2[j]});
            }
        }
        return new double[][][][] {{{p1, p2}, {{Double.NaN}}}, corners};
    }

    // Evaluates coordinate expressions (in the length unit) with the model's parameters and the given parameter values.
    private double[] evaluateAt(String[] coords, String[] names, double[] values) {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        if (getModel() != null) {
            params.putAll(getModel().param().values());
        }
        for (int i = 0; i < names.length; i++) {
            params.put(names[i], Double.toString(values[i]));
        }
        double[] result = new double[coords.length];
        for (int i = 0; i < coords.length; i++) {
            result[i] = com.zentaria.nativeutil.constants.ParamEvaluator.evaluate(coords[i], params, getLengthUnit());
        }
        return result;
    }

    /** Rendering data of a state (the stand-in renders nothing). */
    public RenderData.DrawInfo[] getRenderDrawInfo(String featureTag, RenderLevel level) {
        return new RenderData.DrawInfo[0];
    }

    public RenderData.DrawInfo[] getRenderDrawInfoForSel(GeomObjectSelection selection, RenderLevel level) {
        return new RenderData.DrawInfo[0];
    }

    /** The 2D box of a work plane's drawing (no rendering data: null). */
    public float[] getRenderWorkPlane2DBox(double[][] matrix, GeomSubsequenceCallFeature callFeature) {
        return null;
    }

    /** The index of the sequence's geometry among the extended mesh's geometries. */
    public void setXmeshIndex(int index) {
    }

    /** A feature tag not used in the sequence (child features included). */
    public String uniquetag(String prefix) {
        java.util.Set<String> used = new java.util.HashSet<>(java.util.Arrays.asList(getFeatureLinear().tags()));
        int i = 1;
        while (used.contains(prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    // ---- sketch snapshots ---------------------------------------------------------------------

    public SketchSnapshotData.Snapshot getSketchSnapshot() {
        return sketchSnapshot;
    }

    public SketchSnapshotData.Snapshot getSketchSnapshotGen() {
        return sketchSnapshot;
    }

    /** The snapshot of a feature, made when there is none. */
    public SketchSnapshotData updateSketchSnapshot(String tag) {
        return sketchSnapshot.getOrCreate(features.get(tag).getId());
    }

    /** Brings the selections of a feature's snapshot up to date (the stand-in's snapshots hold none). */
    public void updateSnapshotSelections(String tag) {
        features.get(tag);
    }

    // ---- named selections -------------------------------------------------------------------

    public GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> selection() {
        return selections;
    }

    public GeomObjectSelectionFeature selection(String tag) {
        return selections.get(tag);
    }

    /** The visible selections of an entity dimension made by features before the index. */
    public List<GeomObjectSelectionFeature> getVisibleSelections(int entityDim, int beforeIndex) {
        List<GeomObjectSelectionFeature> list = new ArrayList<>();
        for (GeomObjectSelectionFeature s : selections) {
            if (s.isVisible() && (entityDim < 0 || s.getDim() == entityDim)) {
                GeomFeature owner = s.getOwner();
                if (owner == null || beforeIndex < 0 || features.index(owner.tag()) < beforeIndex) {
                    list.add(s);
                }
            }
        }
        return list;
    }

    /** The selections a work plane's plane geometry gives (none in a plain sequence). */
    public List<GeomObjectSelectionFeature> getPlaneGeometryOutputSelections() {
        return new ArrayList<>();
    }

    // ---- kind -------------------------------------------------------------------------------

    public GEOMSEQUENCE_TYPES getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType(GEOMSEQUENCE_TYPES type) {
        sequenceType = type;
    }

    /** Makes the sequence's geometry the one that the mesh of the imported mesh sequence defines. */
    void defineByMesh(MeshSequence mesh) {
        sequenceType = GEOMSEQUENCE_TYPES.DEFINED_BY_MESH;
        definingMesh = mesh;
    }

    public boolean isWorkPlane() {
        return sequenceType == GEOMSEQUENCE_TYPES.WORK_PLANE;
    }

    public boolean isSubsequence() {
        return sequenceType == GEOMSEQUENCE_TYPES.SUBSEQUENCE;
    }

    public boolean isLocalSubsequence() {
        return false;
    }

    public boolean loaded() {
        return true;
    }

    public boolean isDefinedByMesh() {
        return sequenceType == GEOMSEQUENCE_TYPES.DEFINED_BY_MESH;
    }

    public boolean isDeformed() {
        return sequenceType == GEOMSEQUENCE_TYPES.DEFORMED_CONFIGURATION;
    }

    /** The undeformed geometry of a deformed configuration (the sequence itself otherwise). */
    public GeomSequence getUndefGeom() {
        return this;
    }

    public boolean isInDerivedExtraDim() {
        return false;
    }

    public boolean isAxisymmetric() {
        return false;
    }

    public boolean supportsPhysics() {
        return sequenceType == GEOMSEQUENCE_TYPES.STANDARD;
    }

    public boolean allowsMeshImportSequence() {
        return features.size() == 0;
    }

    public boolean isMainGeometry(boolean strict) {
        return !isWorkPlane() && !isSubsequence();
    }

    /** The sequence itself (a main geometry or a part). */
    public GeomSequence getMainGeometryOrSubsequence() {
        return this;
    }

    /** The sequence's tag as other sequences refer to it. */
    public String getReferenceTag() {
        return tag();
    }

    public String geomRep() {
        return geomRep;
    }

    public void geomRep(String geomRep) {
        this.geomRep = geomRep;
    }

    public boolean isAllowAutoSwitchToCad() {
        return allowAutoSwitchToCad;
    }

    public void setAllowAutoSwitchToCad(boolean allow) {
        allowAutoSwitchToCad = allow;
    }

    // ---- native managers --------------------------------------------------------------------

    public GeomManager geomManagerNative() {
        return geomManager;
    }

    /** The sketch constraint handler: 2D sequences (work planes' too) have one. */
    public boolean hasCGHandler() {
        return cgHandler != null;
    }

    public CGHandler getCgHandlerNative() {
        return cgHandler;
    }

    public long getHashKey() {
        return hashKey;
    }

    /** Recomputes the sequence's hash key from its features' keys. */
    public void updateHashKey() {
        long h = 17;
        for (GeomFeature f : features.geomFeatures()) {
            h = 31 * h + f.getHashKey();
        }
        hashKey = h;
    }

    // ---- units ------------------------------------------------------------------------------

    /** An angle in the sequence's angular unit, in radians. */
    public double getRadians(double angle) {
        return angle * ParamEvaluator.siFactor(units.angularUnit());
    }

    /** An angle in radians, in the sequence's angular unit. */
    public double getRotation(double radians) {
        return radians / ParamEvaluator.siFactor(units.angularUnit());
    }

    public String getAngularUnit() {
        return units.angularUnit();
    }

    public String angularUnit() {
        return units.angularUnit();
    }

    public String getLengthUnit() {
        return units.lengthUnit();
    }

    public String lengthUnit() {
        return units.lengthUnit();
    }

    public void lengthUnit(String unit) {
        units.set(unit, null);
    }

    /** The length unit, or "" when the sequence has no unit. */
    public String lengthUnitOrNone() {
        return hasAnyUnit() ? units.lengthUnit() : "";
    }

    /** The length unit in m. */
    public double lengthUnitValue() {
        return ParamEvaluator.siFactor(units.lengthUnit());
    }

    public double scaleUnitValue() {
        return scaleUnitValue;
    }

    public void scaleUnitValue(double value) {
        scaleUnitValue = value;
    }

    /** The factor from the sequence's length unit to m. */
    public double geomScaleFactor() {
        return lengthUnitValue();
    }

    public void setUnits(String lengthUnit, String angularUnit) {
        units.set(lengthUnit, angularUnit);
    }

    public boolean hasAnyUnit() {
        return true;
    }

    public UnitConverter getUnitConverter() {
        return units;
    }

    public UnitConverter getConverter() {
        return units;
    }

    public UnitConverter getAngleUnitConverter() {
        return units;
    }

    /** The name of a coordinate (x, y, z); in a work plane the local names (xw, yw) when asked for. */
    public String getCoordName(int coord, boolean local) {
        String n = COORD_NAMES[coord];
        return local && isWorkPlane() ? n + "w" : n;
    }
}
