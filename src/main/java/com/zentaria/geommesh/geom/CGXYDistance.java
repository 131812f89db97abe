/*
 * Defines a distance constraint between two single entities, each chosen from filter list {0, 1}.
 * It adds two help points and the arrow properties of CGDistanceBase. collectSnapshotData stores
 * the entities, distance and both help points, then lets the base class add its own entries. The
 * static setCGHandlerProperties sends these values to the handler, and updateFromCGHandler reads
 * back the selections, the distance when synchronizing, and the help points.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

import java.util.ArrayList;
import java.util.List;

public class CGXYDistance extends CGDistanceBase
{
  public CGXYDistance(String type)
  {
    super(type);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo)
  {
    PropSet props = super.createPropSet(seqInfo);

    // Each selection accepts entities from both lists, 0 and 1, and is limited to one entity.
    GeomObjectSelectionFilter objectSelection = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
    objectSelection.setSingleSelection(true);
    Property selectEntity1 = new SelectionProperty("entity1", "First_entity", objectSelection);
    selectEntity1.annotate().primarySelection().inputValue();
    props.registerProp(selectEntity1);

    objectSelection = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1 }, false);
    objectSelection.setSingleSelection(true);
    Property selectEntity2 = new SelectionProperty("entity2", "Second_entity", objectSelection);
    selectEntity2.annotate().inputValue();
    props.registerProp(selectEntity2);

    // The distance has only the length-unit check and no lower bound, unlike the total edge
    // length.
    Property distance = new DoubleProp("distance", "Distance", 0.0, new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature));
    distance.annotate().inputValue();
    props.registerProp(distance);

    Property helpPoint1 = createUnitProperty(seqInfo, "helppoint1", "First_help_point");
    props.registerProp(helpPoint1);
    Property helpPoint2 = createUnitProperty(seqInfo, "helppoint2", "Second_help_point");
    props.registerProp(helpPoint2);

    // The base class adds the arrow properties after this class's own properties.
    addArrowProperties(props);
    return props;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList()
  {
    List groups = new ArrayList(1);
    groups.add(new FeatureGroupInfo("Geometric_entity_selection", true, true, new String[] { "entity1", "entity2" }));
    groups.add(new FeatureGroupInfo("Dimension_value", true, true, new String[] { "distance" }));
    groups.add(new FeatureGroupInfo("Help_points", false, true, new String[] { "helppoint1", "helppoint2" }));
    return groups;
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler handler)
  {
    this.feature.selection("entity1");
    this.feature.selection("entity2");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData result)
  {
    result.set("entity1", getSelectionArray("entity1"));
    result.set("entity2", getSelectionArray("entity2"));
    result.set("distance", this.feature.getDouble("distance"));
    result.set("helppoint", getDoubleArrays(new String[] { "helppoint1", "helppoint2" }));

    // The base class runs last, adding its entries after this class's entries.
    super.collectSnapshotData(result);
  }

  public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData props, boolean propertiesOnly)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    options.put("entity1", props.getIntMatrix("entity1"));
    options.put("entity2", props.getIntMatrix("entity2"));
    // Both help points go to the handler as one "helppoint" matrix, as they were packed in
    // collectSnapshotData.
    options.put("distance", props.getDouble("distance"));
    options.put("helppoint", props.getDoubleMatrix("helppoint"));

    handler.setProperties(props.getId(), options, props.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean propertiesOnly, boolean synchronize, SketchSnapshotData result)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    cgHandler.getProperties(this.feature.getId(), options, getCGHParent());

    updateOwnSelection(options, "entity1", synchronize, result);
    updateOwnSelection(options, "entity2", synchronize, result);

    // Synchronizing copies the handler's distance into the feature, and otherwise problems are
    // reported; in both cases the help points are refreshed afterwards.
    if (propertiesOnly)
    {
      if (synchronize) {
        double number = options.getDouble("distance");
        SketchPropUtil.setDouble(this.feature, "distance", number, result, number);
      } else {
        reportCGHandlerProblems(options);
      }

      updateHelpPoints(options, result, "helppoint1", "helppoint2");
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData result)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    cgHandler.getProperties(this.feature.getId(), options, getCGHParent());

    updateSnapshotSelection(options, "entity1", result);
    updateSnapshotSelection(options, "entity2", result);
  }

  @Override
  public void setCGData(GeomConstraint.ConstraintData data)
  {
    this.feature.selection("entity1").init(data.entityId).set(data.label, data.dimension);
    this.feature.selection("entity2").init(data.index).set(data.name, data.count);
  }
}
