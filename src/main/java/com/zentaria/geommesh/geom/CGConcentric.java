/*
 * Defines a concentric constraint over any number of circular edges and vertices. The symbol is
 * attached to exactly one edge or one vertex, held in the hidden single-selection properties
 * symboledg and symbolvtx. Whenever the edge or vertex inputs change, through a property event or
 * postUpdateInputSelection, usesImportedCache rechecks that anchor. Inputs flow from feature to
 * snapshot to CGHandler and back, as in the other constraints. The symbol selections travel
 * through the separate symbol calls and are read back in updateSymbolPropertiesFromCGHandler.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.CircularCurveSelectionFilter;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class CGConcentric extends GeomConstraint {
    public CGConcentric(String name) {
        super(name);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet props = super.createPropSet(info);
        // The edge input is restricted to circular curves and allows several objects, because
        // setSingleSelection is not called.
        Property prop = new SelectionProperty("edge", "Circular_edges", new CircularCurveSelectionFilter(this.geomSequence, this.feature));
        prop.annotate().primaryInput().constraintInput();
        props.registerProp(prop);
        // new int[1] is {0}, the kind this class uses for vertices in every vertex filter and in
        // applySelection; several vertices are allowed.
        prop = new SelectionProperty("vertex", "Vertices", new GeomObjectSelectionFilter(this.geomSequence, new int[1], false));
        prop.annotate().constraintInput();
        props.registerProp(prop);
        // The symbol edge uses kind 1, the same kind passed with symsel to applySelection, and
        // holds one object only.
        GeomObjectSelectionFilter edgeFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 1 }, false);
        edgeFilter.setSingleSelection(true);
        prop = new SelectionProperty("symboledg", "Edge to which symbol is attached", edgeFilter);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        GeomObjectSelectionFilter vertexFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
        vertexFilter.setSingleSelection(true);
        prop = new SelectionProperty("symbolvtx", "Vertex to which symbol is attached", vertexFilter);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        prop = new DoubleProp("symboledgpar", "Symbol position along edge", 0.5);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        prop = new DoubleProp("symboledgdispl", "Symbol displacement in left normal direction", 20.0);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        prop = new VectorProp("symbolvtxdispl", "Vertex to symbol displacement", new double[] { 20.0, 20.0 }, new RangeCheck(2));
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        return props;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List<FeatureGroupInfo> list = new ArrayList(1);
        list.add(new FeatureGroupInfo("Geometric_entity_selection", true, true, new String[] { "edge", "vertex" }));
        return list;
    }

    @Override
    protected boolean isDimensionMode() {
        return false;
    }

    @Override
    protected boolean allowsEmptyInput() {
        return true;
    }

    @Override
    public String[] getInputPropNames() {
        return new String[] { "edge", "vertex" };
    }

    @Override
    public String[] getSelPropNames(boolean activeFeaturesOnly) {
        // Returns the two symbol selections ahead of the two inputs, and the flag does not change
        // the result.
        return new String[] { "symboledg", "symbolvtx", "edge", "vertex" };
    }

    @Override
    public void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue) {
        super.handlePropertyEvent(event, oldValue, newValue);
        // The base handling runs first, and only changes to edge or vertex trigger a recheck of
        // the symbol anchor.
        if (("edge".equals(event.getPropName())) || ("vertex".equals(event.getPropName()))) {
            usesImportedCache();
        }
    }

    @Override
    public FlException postUpdateInputSelection() {
        // Rechecks the symbol anchor after the input selection is updated, and always returns
        // null.
        usesImportedCache();
        return null;
    }

    // Keeps the symbol on a selected edge or vertex; otherwise moves it to the first selected edge, else the first selected vertex.
    private void usesImportedCache() {
        // If any of the four selections points at an invalid object, the anchor is left as it is
        // rather than rebuilt from those selections.
        if ((this.feature.selection("symboledg").selectsInvalidObject()) || (this.feature.selection("edge").selectsInvalidObject()) || (this.feature.selection("symbolvtx").selectsInvalidObject()) || (this.feature.selection("vertex").selectsInvalidObject())) {
            return;
        }
        // The two containment results pick the branch below. A symbol edge that is still valid
        // wins over a symbol vertex when both are valid.
        boolean symbolEdgOK = isSelectionContained("symboledg", "edge");
        boolean symbolVtxOK = isSelectionContained("symbolvtx", "vertex");

        GeomObjectSelection symsel = this.feature.selection("symboledg");
        GeomObjectSelection symvsel = this.feature.selection("symbolvtx");
        int[] ids;
        if (symbolEdgOK) {
            // Clearing the vertex anchor keeps at most one anchor set.
            applySelection(symvsel, 0, "");
        } else if (symbolVtxOK) {
            applySelection(symsel, 1, "");
        } else {
            // Takes the first object with any kind-1 entities and anchors on its first id. For
            // example, objects "a" with no edges and "b" with ids [4, 7] give a symbol on edge 4
            // of "b", with the vertex anchor cleared.
            GeomObjectSelection edgeSel = this.feature.selection("edge");
            for (String obj : edgeSel.objects()) {
                ids = edgeSel.entities(obj, 1);
                if (ids.length > 0) {
                    applySelection(symvsel, 0, "");
                    applySelection(symsel, 1, obj, new int[] { ids[0] });
                    return;
                }
            }
            // Reached only when no edge could be used, and it picks the first vertex in the same
            // way.
            GeomObjectSelection vtxSel = this.feature.selection("vertex");
            for (String obj : vtxSel.objects()) {
                ids = vtxSel.entities(obj, 0);
                if (ids.length > 0) {
                    applySelection(symsel, 1, "");
                    applySelection(symvsel, 0, obj, new int[] { ids[0] });
                    return;
                }
            }
            // With no edge and no vertex selected, both anchors are cleared.
            applySelection(symvsel, 0, "");
            applySelection(symsel, 1, "");
        }
    }

    @Override
    public void prepareSetCGHandlerProperties(CGHandler handler) {
        this.feature.selection("edge");
        this.feature.selection("vertex");
    }

    @Override
    public void collectSnapshotData(SketchSnapshotData data) {
        data.set("edge", getSelectionArray("edge"));
        data.set("vertex", getSelectionArray("vertex"));
        // The symbol selections share this snapshot but are sent only by
        // setCGHandlerSymbolProperties.
        data.set("symboledg", getSelectionArray("symboledg"));
        data.set("symbolvtx", getSelectionArray("symbolvtx"));
        data.set("symboledgpar", this.feature.getDouble("symboledgpar"));
        data.set("symboledgdispl", this.feature.getDouble("symboledgdispl"));
        data.set("symbolvtxdispl", this.feature.getDoubleArray("symbolvtxdispl"));
    }

    /**
     * Only the edge and vertex inputs go to the handler here.
     */
    public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean copyShape) {
        GeomBuildOptions props = new GeomBuildOptions();
        props.set("edge", data.getIntMatrix("edge"));
        props.set("vertex", data.getIntMatrix("vertex"));
        handler.setProperties(data.getId(), props, data.getParentId());
    }

    @Override
    public void updateFromCGHandler(CGHandler cgh, boolean shapeAlreadyOK, boolean success, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        updateOwnSelection(props, "edge", success, data);
        updateOwnSelection(props, "vertex", success, data);
        // This constraint has no help points, so a finished shape only reports problems when the
        // solve failed.
        if (shapeAlreadyOK) {
            if (!success) {
                reportCGHandlerProblems(props);
            }
        }
    }

    @Override
    public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        updateSnapshotSelection(props, "edge", data);
        updateSnapshotSelection(props, "vertex", data);
        // The symbol anchors are refreshed here too, so the snapshot keeps tracking the entities
        // they refer to.
        updateSnapshotSelection(props, "symboledg", data);
        updateSnapshotSelection(props, "symbolvtx", data);
    }

    public static void setCGHandlerSymbolProperties(CGHandler handler, SketchSnapshotData data, boolean copyShape) {
        GeomBuildOptions props = new GeomBuildOptions();
        props.set("symboledg", data.getIntMatrix("symboledg"));
        props.set("symbolvtx", data.getIntMatrix("symbolvtx"));
        props.set("symboledgpar", data.getDouble("symboledgpar"));
        props.set("symboledgdispl", data.getDouble("symboledgdispl"));
        props.set("symbolvtxdispl", data.getDoubleArray("symbolvtxdispl"));
        handler.setSymbolProperties(data.getId(), props, copyShape);
    }

    @Override
    public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        if (cgh.getSymbolProperties(this.feature.getId(), props)) {
            // true is passed as the success flag because the handler has just reported that symbol
            // properties exist.
            updateOwnSelection(props, "symboledg", true, data);
            updateOwnSelection(props, "symbolvtx", true, data);
            SketchPropUtil.setDouble(this.feature, "symboledgpar", props.getDouble("symboledgpar"), data, 1.0D);
            SketchPropUtil.setDouble(this.feature, "symboledgdispl", props.getDouble("symboledgdispl"), data, 1000.0D);
            SketchPropUtil.setDoubleArray(this.feature, "symbolvtxdispl", props.getDoubleArray("symbolvtxdispl"), data, 1000.0D);
        }
    }

    @Override
    public void setCGData(GeomConstraint.ConstraintData constraint) {
        // The edge and vertex data are expected to be entity kinds 1 and 0; the assertion runs
        // only when assertions are enabled. Labels and dimension fill edge, and names and count
        // fill vertex.
        assert ((constraint.entityId == 1) && (constraint.index == 0));
        this.feature.selection("edge").set(constraint.label, constraint.dimension);
        this.feature.selection("vertex").set(constraint.name, constraint.count);
    }
}
