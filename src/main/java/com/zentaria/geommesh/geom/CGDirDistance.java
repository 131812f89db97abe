/*
 * Defines a dimension that fixes the distance between two single entities, measured along a
 * direction. The direction is an explicit vector, parallel to a straight edge or perpendicular to
 * one. The ChoiceProp "direction" holds the sub-properties: "vector" for vector mode, and one
 * "edge" selection shared by both edge modes. Every branch's value is copied into the snapshot and
 * sent to the CGHandler, whichever mode is active. On a successful solve, the direction, vector
 * and distance are written back. Arrow settings come from CGDistanceBase through
 * addArrowProperties and super.collectSnapshotData.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class CGDirDistance extends CGDistanceBase {
    private static final String VECTOR_MODE = "vector";
    private static final String PARALLEL_MODE = "parallel";
    private static final String PERPENDICULAR_MODE = "perpendicular";

    public CGDirDistance(String name) {
        super(name);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet props = super.createPropSet(info);
        GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
        filter.setSingleSelection(true);
        Property prop = new SelectionProperty("entity1", "First_entity", filter);
        prop.annotate().primaryInput().constraintInput();
        props.registerProp(prop);
        filter = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
        filter.setSingleSelection(true);
        prop = new SelectionProperty("entity2", "Second_entity", filter);
        prop.annotate().constraintInput();
        props.registerProp(prop);
        // The mode string "vector" is also the name of the vector sub-property, so the "vector"
        // key read elsewhere is that sub-property.
        ChoiceProp choice = new ChoiceProp("direction", "Direction", VECTOR_MODE, new String[] { VECTOR_MODE, PARALLEL_MODE, PERPENDICULAR_MODE }, new String[] { "Vector", "Parallel_with_edge", "Perpendicular_to_edge" });

        // The number of vector coordinates follows info.sdim, and the default text is "1 0".
        DynamicCoordProp coordChoice = new DynamicCoordProp(info.sdim, getDynamicCoordNames());
        choice.registerProp(VECTOR_MODE, new VectorProp(VECTOR_MODE, "Vector", "1 0", coordChoice));
        // The reference edge must be a linear entity of kind 1, with one object only.
        LinearEntitySelectionFilter edgeFilter = new LinearEntitySelectionFilter(this.geomSequence, this.feature, new int[] { 1 });
        edgeFilter.setSingleSelection(true);
        SelectionProperty selProp = new SelectionProperty("edge", "Straight_edge", edgeFilter);
        // The same SelectionProperty instance is registered under both edge modes, so switching
        // between parallel and perpendicular keeps the chosen edge.
        choice.registerProp(PARALLEL_MODE, selProp);
        choice.registerProp(PERPENDICULAR_MODE, selProp);
        props.registerProp(choice);

        // The distance is checked against length units and defaults to 0.
        UnitCheck check = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature);
        prop = new DoubleProp("distance", "Distance", 0.0D, check);
        prop.annotate().constraintInput();
        props.registerProp(prop);
        props.registerProp(createUnitProperty(info, "helppoint1", "First_help_point"));
        props.registerProp(createUnitProperty(info, "helppoint2", "Second_help_point"));
        addArrowProperties(props);
        return props;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List<FeatureGroupInfo> list = new ArrayList(1);
        list.add(new FeatureGroupInfo("Geometric_entity_selection", true, true, new String[] { "entity1", "entity2" }));
        list.add(new FeatureGroupInfo("Direction", true, true, new String[] { "direction" }));
        list.add(new FeatureGroupInfo("Dimension_value", true, true, new String[] { "distance" }));
        list.add(new FeatureGroupInfo("Help_points", false, true, new String[] { "helppoint1", "helppoint2" }));
        return list;
    }

    @Override
    public void prepareSetCGHandlerProperties(CGHandler handler) {
        this.feature.selection("entity1");
        this.feature.selection("entity2");
        this.feature.selection("edge");
    }

    @Override
    public void collectSnapshotData(SketchSnapshotData data) {
        data.set("entity1", getSelectionArray("entity1"));
        data.set("entity2", getSelectionArray("entity2"));
        // Direction, vector and edge are all stored regardless of the active mode, so the handler
        // receives every branch.
        data.set("direction", this.feature.getString("direction"));
        data.set("vector", this.feature.getDoubleArray("vector"));
        data.set("edge", getSelectionArray("edge"));
        data.set("distance", this.feature.getDouble("distance"));
        data.set("helppoint", getDoubleArrays(new String[] { "helppoint1", "helppoint2" }));
        // Base-class data such as the arrow settings is added after this class's own keys.
        super.collectSnapshotData(data);
    }

    public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean copyShape) {
        GeomBuildOptions props = new GeomBuildOptions();
        props.set("entity1", data.getIntMatrix("entity1"));
        props.set("entity2", data.getIntMatrix("entity2"));
        props.set("direction", data.getString("direction"));
        // The vector and the edge are both sent whatever direction holds.
        props.set("vector", data.getDoubleArray("vector"));
        props.set("edge", data.getIntMatrix("edge"));
        props.set("distance", data.getDouble("distance"));
        props.set("helppoint", data.getDoubleMatrix("helppoint"));
        handler.setProperties(data.getId(), props, data.getParentId());
    }

    @Override
    public void updateFromCGHandler(CGHandler cgh, boolean shapeAlreadyOK, boolean success, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        updateOwnSelection(props, "entity1", success, data);
        updateOwnSelection(props, "entity2", success, data);
        // The edge selection is refreshed even when the mode is vector.
        updateOwnSelection(props, "edge", success, data);
        if (shapeAlreadyOK) {
            // Values are written back only on success; on failure problems are reported and the
            // feature keeps its values.
            if (success) {
                SketchPropUtil.setString(this.feature, "direction", props.getString("direction"), data);
                double[] vector = props.getDoubleArray("vector");
                // The last argument is the vector's own norm; for example, [3, 4] gives 5. The
                // distance passes itself, so 0.02 gives 0.02.
                SketchPropUtil.setDoubleArray(this.feature, "vector", vector, data, ArrayUtil.norm(vector));
                double distance = props.getDouble("distance");
                SketchPropUtil.setDouble(this.feature, "distance", distance, data, distance);
            } else {
                reportCGHandlerProblems(props);
            }
            // Help points are updated after both success and failure, as long as shapeAlreadyOK is
            // set.
            updateHelpPoints(props, data, "helppoint1", "helppoint2");
        }
    }

    @Override
    public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData data) {
        GeomBuildOptions props = new GeomBuildOptions();
        cgh.getProperties(this.feature.getId(), props, getCGHParent());
        updateSnapshotSelection(props, "entity1", data);
        updateSnapshotSelection(props, "entity2", data);
        // The edge snapshot is kept in step even when the active mode does not use it.
        updateSnapshotSelection(props, "edge", data);
    }
}
