/*
 * Defines a sketch constraint that makes two geometric entities coincide, each picked as one
 * object of entity kind 0 or 1, with two help points and hidden settings for where its symbol is
 * drawn. Feature properties are copied into a SketchSnapshotData by collectSnapshotData. The
 * static setCGHandlerProperties and setCGHandlerSymbolProperties then push that snapshot into a
 * CGHandler as GeomBuildOptions. The update methods read the handler's results back for this
 * feature's id and write them into the feature and snapshot. Snapshot keys must match between the
 * collect and set methods.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.IntRangeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.VectorProp;

import java.util.ArrayList;
import java.util.List;

public class CGCoincident extends GeomConstraint {
    public CGCoincident(String name) {
        super(name);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet props = super.createPropSet(info);
        // Both entity filters accept kinds 0 and 1 and allow one object only; entity2 gets its own
        // filter instance rather than sharing this one.
        GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
        filter.setSingleSelection(true);
        Property prop = new SelectionProperty("entity1", "First_entity", filter);
        // Only entity1 is the primary input, while both entities are constraint inputs.
        prop.annotate().primaryInput().constraintInput();
        props.registerProp(prop);
        filter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
        filter.setSingleSelection(true);
        prop = new SelectionProperty("entity2", "Second_entity", filter);
        prop.annotate().constraintInput();
        props.registerProp(prop);
        props.registerProp(createUnitProperty(info, "helppoint1", "First_help_point"));
        props.registerProp(createUnitProperty(info, "helppoint2", "Second_help_point"));
        // Selects which of the two entities carries the symbol: 1 or 2, default 1. Like the other
        // symbol settings, it is internal and hidden, so it changes only through code such as
        // updateSymbolPropertiesFromCGHandler.
        prop = new IntProp("symbolentity", "Entity to which the symbol is attached", 1, new IntRangeCheck(1, 2));
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        prop = new DoubleProp("symboledgpar", "Symbol position along edge", 0.5);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        prop = new DoubleProp("symboledgdispl", "Symbol displacement in left normal direction", 20.0);
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        // Default offset of the symbol from a vertex is 20 in both components, checked by
        // RangeCheck(2).
        prop = new VectorProp("symbolvtxdispl", "Vertex to symbol displacement", new double[] { 20.0, 20.0 }, new RangeCheck(2));
        prop.annotate().internal().hiddenInGUI();
        props.registerProp(prop);
        return props;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List<FeatureGroupInfo> list = new ArrayList(1);
        list.add(new FeatureGroupInfo("Geometric_entity_selection", true, true, new String[] { "entity1", "entity2" }));
        list.add(new FeatureGroupInfo("Help_points", false, true, new String[] { "helppoint1", "helppoint2" }));
        return list;
    }

    @Override
    protected boolean isDimensionMode() {
        return false;
    }

    @Override
    public String[] getInputPropNames() {
        return new String[] { "entity1", "entity2" };
    }

    @Override
    public void prepareSetCGHandlerProperties(CGHandler handler) {
        this.feature.selection("entity1");
        this.feature.selection("entity2");
    }

    @Override
    public void collectSnapshotData(SketchSnapshotData data) {
        data.set("entity1", getSelectionArray("entity1"));
        data.set("entity2", getSelectionArray("entity2"));
        // Both help points go under one combined key, "helppoint", which setCGHandlerProperties
        // reads back as a double matrix.
        data.set("helppoint", getDoubleArrays(new String[] { "helppoint1", "helppoint2" }));
        // The symbol values share this snapshot but reach the handler only through
        // setCGHandlerSymbolProperties.
        data.set("symbolentity", this.feature.getInt("symbolentity"));
        data.set("symboledgpar", this.feature.getDouble("symboledgpar"));
        data.set("symboledgdispl", this.feature.getDouble("symboledgdispl"));
        data.set("symbolvtxdispl", this.feature.getDoubleArray("symbolvtxdispl"));
    }

    /**
     * Sends only the two entity selections and the help points from the snapshot; the symbol keys
     * are sent separately.
     */
    public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean copyShape) {
        GeomBuildOptions props = new GeomBuildOptions();
        props.set("entity1", data.getIntMatrix("entity1"));
        props.set("entity2", data.getIntMatrix("entity2"));
        props.set("helppoint", data.getDoubleMatrix("helppoint"));
        handler.setProperties(data.getId(), props, data.getParentId());
    }

    @Override
    public void updateFromCGHandler(CGHandler cgh, boolean shapeAlreadyOK, boolean success, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        // Fetches the handler's current properties for this feature's id under the parent given by
        // getCGHParent.
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        // Selections are refreshed whether or not the solve succeeded; the success flag is passed
        // on.
        updateOwnSelection(props, "entity1", success, data);
        updateOwnSelection(props, "entity2", success, data);
        // Problem reports and help-point updates happen only when shapeAlreadyOK is set; otherwise
        // only the selections are refreshed.
        if (shapeAlreadyOK) {
            if (!success) {
                reportCGHandlerProblems(props);
            }
            updateHelpPoints(props, data, "helppoint1", "helppoint2");
        }
    }

    @Override
    public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        updateSnapshotSelection(props, "entity1", data);
        updateSnapshotSelection(props, "entity2", data);
    }

    /**
     * Unlike setCGHandlerProperties, this forwards copyShape to the handler.
     */
    public static void setCGHandlerSymbolProperties(CGHandler handler, SketchSnapshotData data, boolean copyShape) {
        GeomBuildOptions props = new GeomBuildOptions();
        props.set("symbolentity", data.getInt("symbolentity"));
        props.set("symboledgpar", data.getDouble("symboledgpar"));
        props.set("symboledgdispl", data.getDouble("symboledgdispl"));
        props.set("symbolvtxdispl", data.getDoubleArray("symbolvtxdispl"));
        handler.setSymbolProperties(data.getId(), props, copyShape);
    }

    @Override
    public void updateSymbolPropertiesFromCGHandler(CGHandler cgh, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        // Feature values are overwritten only when the handler returns true here; otherwise they
        // keep their current settings.
        if (cgh.getSymbolProperties(this.feature.getId(), props)) {
            SketchPropUtil.setInt(this.feature, "symbolentity", props.getInt("symbolentity"), data);
            // The last argument is 1.0 for the position along the edge and 1000.0 for the two
            // displacements.
            SketchPropUtil.setDouble(this.feature, "symboledgpar", props.getDouble("symboledgpar"), data, 1.0D);
            SketchPropUtil.setDouble(this.feature, "symboledgdispl", props.getDouble("symboledgdispl"), data, 1000.0D);
            SketchPropUtil.setDoubleArray(this.feature, "symbolvtxdispl", props.getDoubleArray("symbolvtxdispl"), data, 1000.0D);
        }
    }

    @Override
    public void setCGData(GeomConstraint.ConstraintData constraint) {
        // entity1 is initialised with entityId and filled from label and dimension; entity2 uses
        // index, name and count.
        this.feature.selection("entity1").init(constraint.entityId).set(constraint.label, constraint.dimension);
        this.feature.selection("entity2").init(constraint.index).set(constraint.name, constraint.count);
        // A help point is set only when that entity's kind is 1 and the matching flag is false.
        // For example, entityId 0 leaves helppoint1 unchanged. Both help points take the same
        // constraint.values.
        if ((constraint.entityId == 1) && (!constraint.active)) {
            this.feature.set("helppoint1", constraint.values);
        }
        if ((constraint.index == 1) && (!constraint.visible)) {
            this.feature.set("helppoint2", constraint.values);
        }
    }
}
