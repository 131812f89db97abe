// Stand-in for the Zentaria host's geometry feature: a feature of a geometry sequence with its output objects, output selections, problems and child features.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GeomFeature extends PropFeature {
    private final GeomFeatureList<GeomFeature> children = new GeomFeatureList<>(this);
    private final GeomProblemFeatureList problems = new GeomProblemFeatureList(this);
    private final GeomObjectList objects = new GeomObjectList("geom", this);
    private final List<GeomObject> imported = new ArrayList<>();
    private GeomObjectGroupSelection detail;
    private long cacheTag;
    private int[][] extraAssocIDs;
    private int[][][][] assocConfig;

    public GeomFeature(String tag, IOperation operation) {
        super(tag, operation);
    }

    GeomFeature(String tag, IGeomOperation operation, String operationId) {
        super(tag, operation, operationId);
    }

    /** The kind of feature the host makes for an operation: a work plane feature, a part instance or a plain one. */
    static GeomFeature make(String tag, IGeomOperation operation, String operationId) {
        switch (operationId) {
            case "WorkPlane":
                return new WorkPlaneFeature(tag, operation, operationId);
            case "SubsequenceCall":
                return new GeomSubsequenceCallFeature(tag, operation, operationId);
            case "DeleteFaces":
            case "DeleteFillets":
            case "DeleteHoles":
            case "DeleteShortEdges":
            case "DeleteSliverFaces":
            case "DeleteSmallFaces":
            case "DeleteSpikes":
            case "DetachFaces":
                return new GeomDefeature(tag, operation, operationId);
            default:
                return new GeomFeature(tag, operation, operationId);
        }
    }

    @Override
    public IGeomOperation getOperation() {
        return (IGeomOperation) super.getOperation();
    }

    public GeomSequence getSequence() {
        return enclosing(GeomSequence.class);
    }

    /** The parameters the feature's expressions are evaluated with (in a part or its work planes also the part's arguments and local ones). */
    @Override
    public com.zentaria.model.util.IParamDatabase getParamDatabaseForEval() {
        GeomSubsequence s = enclosing(GeomSubsequence.class);
        return s != null ? s.getParamDatabase() : super.getParamDatabaseForEval();
    }

    // ---- tree -------------------------------------------------------------------------------

    public GeomFeatureList<GeomFeature> feature() {
        return children;
    }

    /** The child features as geometry features (the host's own use). */
    public List<GeomFeature> children() {
        return children.geomFeatures();
    }

    @Override
    public GeomFeatureList<GeomFeature> getFeature() {
        return children;
    }

    @Override
    public GeomProblemFeatureList problem() {
        return problems;
    }

    /** The sequence the feature holds itself (a work plane's 2D sequence), or null. */
    public GeomSequence geom() {
        return null;
    }

    /** Whether the feature is a child of another feature. */
    public boolean isInSubFeature() {
        return getContainer() != null && getContainer().getContainer() instanceof GeomFeature;
    }

    /**
     * The feature that starts the branch this feature is in (an If, ElseIf or Else feature), or null. The ElseIf,
     * Else and EndIf features of an If block are in the branch around the block.
     */
    public GeomFeature getParentIf() {
        GeomSequence s = getSequence();
        if (s == null || !s.feature().hasTag(tag())) {
            return null;
        }
        String own = getOperationID();
        int depth = "ElseIf".equals(own) || "Else".equals(own) || "EndIf".equals(own) ? 1 : 0;
        List<GeomFeature> list = s.features();
        for (int i = s.feature().index(tag()) - 1; i >= 0; i--) {
            String op = list.get(i).getOperationID();
            if ("EndIf".equals(op)) {
                depth++;
            } else if (depth == 0 && ("If".equals(op) || "ElseIf".equals(op) || "Else".equals(op))) {
                return list.get(i);
            } else if ("If".equals(op)) {
                depth--;
            }
        }
        return null;
    }

    /** Whether the feature is on the branch of its If features that is taken (every branch is, unless made inactive). */
    public boolean isOnActiveBranch() {
        for (GeomFeature p = getParentIf(); p != null; p = p.getParentIf()) {
            if (!p.isActive()) {
                return false;
            }
        }
        return isActive();
    }

    /** Whether this is the last active feature of its sequence that is not a selection. */
    public boolean isLastEnabledNonSel() {
        GeomSequence s = getSequence();
        if (s == null) {
            return false;
        }
        GeomFeature last = null;
        for (GeomFeature f : s.features()) {
            if (f.isActive() && !(f.getOperationID() != null && f.getOperationID().endsWith("Selection"))) {
                last = f;
            }
        }
        return last == this;
    }

    /** A copy of the feature in its list with a new tag, put after it; the host's "reset" feature. */
    public GeomFeature createReset(GeomFeature target, boolean after) {
        GeomFeatureList<GeomFeature> list = target.getSequence().feature();
        return list.copy(list.uniquetag(target.tag()), target.tag());
    }

    // ---- output objects ----------------------------------------------------------------------

    public GeomObjectList getGeom() {
        return objects;
    }

    /** The tags of the feature's output objects. */
    public String[] objectTags() {
        return objects.tags();
    }

    public String[] objectNames() {
        return objects.tags();
    }

    public GeomObject object(String tag) {
        return objects.hasTag(tag) ? objects.get(tag) : null;
    }

    public int getNActiveObjects() {
        return objects.size();
    }

    /**
     * Registers the objects that the operation built, by tag; objects already there are updated.
     * @return whether an object tag that was not there before was added
     */
    public boolean addOutputObjects(long cacheTag, Geom[] geoms, String[] names, int[][] assocIds, int[][] sketchAssoc, boolean cached) {
        boolean added = false;
        for (int i = 0; i < geoms.length; i++) {
            GeomObject o = objects.hasTag(names[i]) ? objects.get(names[i]) : null;
            if (o == null) {
                o = new GeomObject(names[i]);
                objects.add(o);
                added = true;
            }
            o.setGeom(geoms[i]);
            o.active(true); // rebuilt: active again (executeDisabled switched it off while its branch was not taken)
            if (cacheTag != 0) {
                geoms[i].setIdentifyingTag(cacheTag); // so a cached copy of the output is known by the same tag
            }
            o.setAssocID(assocIds == null || i >= assocIds.length ? null : assocIds[i]);
            if (sketchAssoc != null && i < sketchAssoc.length && sketchAssoc[i] != null) {
                o.createSketchObject().setAssocID(sketchAssoc[i]);
            }
        }
        this.cacheTag = cacheTag;
        return added;
    }

    /** The objects the feature stored for reuse (imported geometry). */
    public List<GeomObject> getImportedGeom() {
        return imported;
    }

    public void storeImportedGeom(long cacheTag, Geom[] geoms, String prefix) {
        for (int i = 0; i < geoms.length; i++) {
            // a stored object holds its own handle on the geometry: an output object releasing its handle (clearNativeGeom,
            // when a later feature consumes it) does not take the stored one away
            GeomObject o = new GeomObject(prefix + (imported.size() + 1)) {
                @Override
                public Geom getGeom() {
                    return getGeomnative();
                }
            };
            o.container = this;
            o.setGeom(geoms[i]);
            imported.add(o);
        }
        setCacheTagImported(cacheTag);
    }

    public void clearImportedGeom() {
        imported.clear();
    }

    public long getCacheTag() {
        return cacheTag;
    }

    public void setCacheTag(long cacheTag) {
        this.cacheTag = cacheTag;
    }

    public int[][] getExtraAssocIDs() {
        return extraAssocIDs;
    }

    public void setExtraAssocIDs(int[][] ids) {
        extraAssocIDs = ids;
    }

    /** The sequence the extra associative ids refer to (this feature's). */
    public GeomSequence getExtraAssocIDSequence() {
        return getSequence();
    }

    public int[][][][] getAssocConfig() {
        return assocConfig;
    }

    public void setAssocConfig(int[][][][] assocConfig) {
        this.assocConfig = assocConfig;
    }

    /** The layers of the feature's imported file, as its operation reads them. */
    public String[][] getLayers() {
        return getOperation().getLayers();
    }

    // ---- input and output selections ----------------------------------------------------------

    @Override
    public GeomObjectSelection selection(String name) {
        return (GeomObjectSelection) super.selection(name);
    }

    @Override
    protected Selection newSelection(String name) {
        return new LocalGeomObjectSelection(name);
    }

    /** The feature's detail selection (what a defeaturing operation found). */
    public GeomObjectGroupSelection detail() {
        if (detail == null) {
            detail = new GeomObjectGroupSelection("detail");
            detail.container = this;
        }
        return detail;
    }

    /** Runs the feature's detail search: the operation fills the detail selection. */
    public void find() {
        detail().init(detail().getDim());
        getOperation().find(false);
    }

    /** The names of the feature's selection properties. */
    public String[] getSelPropNames() {
        List<String> names = new ArrayList<>();
        if (hasPropSet()) {
            for (Property p : propSet().getAllProperties()) {
                if (p instanceof SelectionProperty) {
                    names.add(p.getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /** The names of the selection properties in use: of a choice's sub-properties, those of its chosen value. */
    public String[] getActiveSelPropNames() {
        List<String> names = new ArrayList<>();
        if (hasPropSet()) {
            collectActiveSelPropNames(propSet(), names);
        }
        return names.toArray(new String[0]);
    }

    private static void collectActiveSelPropNames(com.zentaria.nativeutil.properties.PropSet set, List<String> names) {
        for (String n : set.getNames()) {
            Property p = set.getProperty(n);
            if (p instanceof SelectionProperty && !names.contains(n)) {
                names.add(n);
            } else if (p instanceof com.zentaria.nativeutil.properties.ChoiceProp) {
                collectActiveSelPropNames(((com.zentaria.nativeutil.properties.ChoiceProp) p).getPropSet(p.getString()), names);
            } else if (p instanceof com.zentaria.nativeutil.properties.PropSet) {
                collectActiveSelPropNames((com.zentaria.nativeutil.properties.PropSet) p, names);
            }
        }
    }

    /** The host's notice that the input selections of the feature may have changed: it needs a rebuild. */
    public void updateInputSelections() {
        if (isBuilt()) {
            setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
        }
    }

    public void updateStatusDueToInputObjects() {
        updateInputSelections();
    }

    public void updateStatusDueToExtraInput() {
        updateInputSelections();
    }

    /** Notes the state of the cumulative selections the feature takes as input (the stand-in rebuilds regardless). */
    public void saveInputCumSelContributionKey() {
    }

    /** The named selections of the sequence that this feature makes. */
    public List<GeomObjectSelectionFeature> getOutputSelection() {
        List<GeomObjectSelectionFeature> out = new ArrayList<>();
        GeomSequence s = getSequence();
        if (s != null) {
            for (GeomObjectSelectionFeature sel : s.selection()) {
                if (sel.getOwner() == this) {
                    out.add(sel);
                }
            }
        }
        return out;
    }

    public GeomObjectSelectionFeature getCreateObjectSelection(String tag) {
        GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> list = getSequence().selection();
        if (list.hasTag(tag)) {
            return list.get(tag);
        }
        GeomObjectSelectionFeature sel = new GeomObjectSelectionFeature(tag, this);
        list.add(sel);
        return sel;
    }

    public GeomObjectSelectionFeature getCreateObjectSelection(String tag, String suffix) {
        return getCreateObjectSelection(suffix == null || suffix.isEmpty() ? tag : tag + "_" + suffix);
    }

    /** Keeps the given output selections of this feature and removes its other ones. */
    public void updateOutputSelections(List<? extends GeomObjectSelectionFeature> selections) {
        updateOutputSelections(selections, 0);
    }

    public void updateOutputSelections(List<? extends GeomObjectSelectionFeature> selections, int flags) {
        for (GeomObjectSelectionFeature sel : getOutputSelection()) {
            if (!selections.contains(sel)) {
                getSequence().selection().remove(sel.tag());
            }
        }
        addOutputSelections(Integer.MAX_VALUE, selections);
    }

    /** Adds output selections of the feature at a place among its output selections (after them when there is none). */
    public void addOutputSelections(int index, List<? extends GeomObjectSelectionFeature> selections) {
        GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> list = getSequence().selection();
        List<GeomObjectSelectionFeature> current = getOutputSelection();
        int at = index < current.size() ? list.index(current.get(index).tag()) : -1;
        for (GeomObjectSelectionFeature sel : selections) {
            sel.setOwner(this);
            if (!list.hasTag(sel.tag())) {
                list.add(sel);
            }
            if (at >= 0) {
                at -= list.index(sel.tag()) < at ? 1 : 0;
                list.move(sel.tag(), at++);
            }
        }
    }

    /** Removes the given output selections of the feature (all of them when null). */
    public void deleteOutputSelection(Collection<? extends GeomObjectSelectionFeature> selections) {
        for (GeomObjectSelectionFeature sel : getOutputSelection()) {
            if (selections == null || selections.contains(sel)) {
                getSequence().selection().remove(sel.tag());
            }
        }
    }

    /** Gives an output selection the tag of this feature followed by its suffix. */
    public void retagOutputSelection(GeomObjectSelectionFeature selection, String tag) {
        GeomObjectSelectionFeatureList<GeomObjectSelectionFeature> list = getSequence().selection();
        String suffix = selection.tag().contains("_") ? selection.tag().substring(selection.tag().lastIndexOf('_')) : "";
        list.retag(selection.tag(), tag + suffix);
    }

    /** Sets one entry of a property that holds one value per object (a table keyed by object tag). */
    public void setEntry(String name, String key, String value) {
        String[][] m = getStringMatrix(name);
        for (String[] row : m) {
            if (row.length > 1 && row[0].equals(key)) {
                row[1] = value;
                set(name, m);
                return;
            }
        }
        String[][] n = java.util.Arrays.copyOf(m, m.length + 1);
        n[m.length] = new String[] {key, value};
        set(name, n);
    }

    // ---- hash keys --------------------------------------------------------------------------

    /** Recomputes the feature's hash key from its operation and values. */
    public void updateHashKey() {
        setHashKey(getOperation().calcHashKey());
    }

    // ---- edit object (an object edited vertex by vertex and edge by edge) ---------------------

    /**
     * Starts editing the feature's object (the edit data are cleared when reset): the object to edit, kept as the
     * feature's imported geometry, is made from the geometry of the object selected as input.
     */
    public void prepareEdit(boolean reset, boolean fromFile, String fileName) {
        if (reset) {
            imported.clear();
        }
        List<GeomObject> input = hasProperty("input") ? selection("input").getGeomObjects() : new ArrayList<>();
        if (imported.isEmpty() && !input.isEmpty() && input.get(0).getGeom() != null) {
            storeImportedGeom(getCacheTag(), new Geom[] {input.get(0).getGeom().editObject()}, "i");
        }
    }

    /** Makes the edit object with the given numbers of entities per dimension (the edit object holds its own). */
    public void buildEditObject(int[] nEntities) {
    }

    // The edits change the edit object in place (its record, vertices, edges and control points).
    private Geom edited() {
        if (imported.isEmpty() || imported.get(0).getGeom() == null) {
            throw new FlException("No_object_to_edit");
        }
        return imported.get(0).getGeom();
    }

    public int vertexNew() {
        return edited().vertexNew();
    }

    public void vertexDelete(int vertex) {
        edited().vertexDelete(vertex);
    }

    public void vertexSnap(int vertex) {
        edited().vertexSnap(vertex);
    }

    public void setVtxCoord(int vertex, double x, double y) {
        edited().setVtxCoord(vertex, x, y);
    }

    public int edgeNew() {
        return edited().edgeNew();
    }

    public void edgeDelete(int edge) {
        edited().edgeDelete(edge);
    }

    public void setEdgeVertex(int edge, boolean end, int vertex) {
        edited().setEdgeVertex(edge, end, vertex);
    }

    public void startVertexDisconnect(int edge) {
        edited().vertexDisconnect(edge, false);
    }

    public void endVertexDisconnect(int edge) {
        edited().vertexDisconnect(edge, true);
    }

    public void setEdgeMfdDegree(int edge, int degree) {
        edited().setEdgeMfdDegree(edge, degree);
    }

    public void setEdgeMfdCtrl(int edge, int degree, double[][] ctrl) {
        edited().setEdgeMfdCtrl(edge, degree, ctrl);
    }

    @Override
    public void importData() {
        getOperation().importData();
    }

    public void importToTable() {
        getOperation().importToTable();
    }
}
