/*
 * Defines a sketch constraint that makes two selected edges tangent, each at an optional selected
 * vertex or at an unspecified point. createPropSet builds the edge, point-mode, vertex, help-point
 * and hidden symbol properties. collectSnapshotData copies them into a SketchSnapshotData, and the
 * static setCGHandlerProperties passes that snapshot on to the CGHandler. updateFromCGHandler then
 * reads back the selections, point modes and warnings, and updates the help points. Symbol
 * placement has its own pair of calls, setCGHandlerSymbolProperties and
 * updateSymbolPropertiesFromCGHandler, which use only the three hidden symbol properties.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IntRangeCheck;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.PropSet;

import java.util.ArrayList;
import java.util.List;

public class CGTangent extends GeomConstraint
{
  public CGTangent(String type)
  {
    super(type);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo)
  {
    PropSet props = super.createPropSet(seqInfo);
    // The list {1} is also used for edge2, and {0} is used for both vertex filters; single
    // selection limits each selection to one entity.
    GeomObjectSelectionFilter objectSelection = new GeomObjectSelectionFilter(
        this.geomSequence, new int[] { 1 }, false);
    objectSelection.setSingleSelection(true);
    Property selectEntity1 = new SelectionProperty("edge1", "Edge",
        objectSelection);
    selectEntity1.annotate().primarySelection().inputValue();
    props.registerProp(selectEntity1);
    // The choice defaults to "anywhere", and vertex1 is registered under the "vertex" option, so
    // the vertex selection belongs to that choice.
    ChoiceProp point1 = new ChoiceProp("point1", 
      "Point_of_tangency", 
      "anywhere", new String[] { "vertex", "anywhere" },
        new String[] { "Vertex", "Anywhere" });
    objectSelection = new GeomObjectSelectionFilter(this.geomSequence,
        new int[] { 0 }, false);
    objectSelection.setSingleSelection(true);
    Property selectVertex1 = new SelectionProperty("vertex1", "Vertex",
        objectSelection);
    selectVertex1.annotate().inputValue();
    point1.registerProp("vertex", selectVertex1);
    props.registerProp(point1);

    objectSelection = new GeomObjectSelectionFilter(this.geomSequence,
        new int[]{1},
        false);
    objectSelection.setSingleSelection(true);
    Property selectEntity2 = new SelectionProperty("edge2", "Edge",
        objectSelection);
    selectEntity2.annotate().inputValue();
    props.registerProp(selectEntity2);

    // The point1 and selectVertex1 variables are reused here to build the matching point2 choice
    // and vertex2 selection.
    point1 = new ChoiceProp("point2",
      "Point_of_tangency",
      "anywhere", new String[] {"vertex", "anywhere" },
        new String[] {"Vertex", "Anywhere" });
    objectSelection = new GeomObjectSelectionFilter(this.geomSequence,
      new int[] { 0 }, false);
    objectSelection.setSingleSelection(true);
    selectVertex1 = new SelectionProperty("vertex2", "Vertex",
        objectSelection);
    selectVertex1.annotate().inputValue();
    point1.registerProp("vertex", selectVertex1);
    props.registerProp(point1);

    Property helpPoint1 = createUnitProperty(seqInfo, "helppoint1", "First_help_point");
    // This declares point1 as the property that the help point's allowed values depend on.
    helpPoint1.getCheck().setAllowedValuesDependProps(new String[] {"point1" });
    helpPoint1.annotate().disabledWhen(new PropAnnotationInfo.DisabledCondition()
    {
      public boolean isDisabled() {
        // The feature is read each time the condition is evaluated, so the disabled state follows
        // later changes to point1.
        return "vertex".equals(feature.getString("point1"));
      }
    });
    props.registerProp(helpPoint1);
    Property helpPoint2 = createUnitProperty(seqInfo, "helppoint2", "Second_help_point");
    helpPoint2.getCheck().setAllowedValuesDependProps(new String[] {"point2" });
    helpPoint2.annotate().disabledWhen(new PropAnnotationInfo.DisabledCondition()
    {
      public boolean isDisabled() {
        return "vertex".equals(feature.getString("point2"));
      }
    });
    props.registerProp(helpPoint2);

    // These three hidden, internal properties store where the constraint symbol sits; symbolentity
    // must stay in 1..2 to pass its range check.
    Property symbolEntity = new IntProp("symbolentity",
          "Entity to which the symbol is attached", 1, new IntRangeCheck(1, 2));
    symbolEntity.annotate().hidden().internal();
    props.registerProp(symbolEntity);

    Property symbolPos = new DoubleProp("symboledgpar",
          "Symbol position along edge", 0.0);
    symbolPos.annotate().hidden().internal();
    props.registerProp(symbolPos);

    Property symbolDispl = new DoubleProp("symboledgdispl",
          "Symbol displacement in left normal direction", 20.0);
    symbolDispl.annotate().hidden().internal();
    props.registerProp(symbolDispl);

    return props;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList()
  {
    List groups = new ArrayList(1);
    groups.add(new FeatureGroupInfo("First_edge", true, true,
        new String[] { "edge1", "point1" }));
    groups.add(new FeatureGroupInfo("Second_edge", true, true,
        new String[] { "edge2", "point2" }));
    groups.add(new FeatureGroupInfo("Help_points", false, true,
      new String[] { "helppoint1", "helppoint2" }));
    return groups;
  }

  @Override
  protected boolean isDimensionMode()
  {
    return false;
  }

  @Override
  public String[] getInputPropNames()
  {
    // Both vertex names are listed as inputs even though isOptionalSelection can make them
    // optional.
    return new String[] { "edge1", "edge2","vertex1", "vertex2" };
  }

  @Override
  protected boolean isOptionalSelection(String propName)
  {
    // A vertex selection is optional only while its point mode is "anywhere"; every other name,
    // including both edges, is required.
    if ("vertex1".equals(propName))
    return "anywhere".equals(this.feature.getString("point1"));
    if ("vertex2".equals(propName)) {
    return "anywhere".equals(this.feature.getString("point2"));
    }
    return false;
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler handler)
  {
    this.feature.selection("edge1");
    this.feature.selection("edge2");
    this.feature.selection("vertex1");
    this.feature.selection("vertex2");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData data)
  {
    data.set("edge1", getSelectionArray("edge1"));
    data.set("edge2", getSelectionArray("edge2"));

    // When the point mode is "anywhere", the flag is 0 and a placeholder from toSelectionArray(0)
    // is stored, so the snapshot always holds both keys that setCGHandlerProperties reads without
    // checking.
    boolean enabled = "vertex".equals(this.feature.getString("point1"));
    data.set("useVertex1", enabled ? 1 : 0);
    data.set("vertex1", enabled ? getSelectionArray("vertex1") : toSelectionArray(0));

    enabled = "vertex".equals(this.feature.getString("point2"));
    data.set("useVertex2", enabled ? 1 : 0);
    data.set("vertex2", enabled ? getSelectionArray("vertex2") : toSelectionArray(0));

    // Both help points are stored under one "helppoint" key and are read back as a double matrix
    // in setCGHandlerProperties.
    data.set("helppoint", getDoubleArrays(new String[] { "helppoint1", "helppoint2" }));

    data.set("symbolentity", this.feature.getInt("symbolentity"));
    data.set("symboledgpar", this.feature.getDouble("symboledgpar"));
    data.set("symboledgdispl", this.feature.getDouble("symboledgdispl"));
  }

  /**
   * Uses only the snapshot, with no instance state; the symbol values in the snapshot are not sent
   * here but through setCGHandlerSymbolProperties.
   */
  public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData props, boolean synchronize)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    options.put("edge1", props.getIntMatrix("edge1"));
    options.put("edge2", props.getIntMatrix("edge2"));
    options.setFlag("useVertex1", props.getInt("useVertex1"));
    options.put("vertex1", props.getIntMatrix("vertex1"));
    options.setFlag("useVertex2", props.getInt("useVertex2"));
    options.put("vertex2", props.getIntMatrix("vertex2"));
    options.put("helppoint", props.getDoubleMatrix("helppoint"));
    
    handler.setProperties(props.getId(), options, props.getParentId());
  }

  /**
   * The ";" separator is added only when message is non-empty, so ("", "A") gives "A" and ("A",
   * "B") gives "A;B".
   */
  private static String joinWarnings(String message, String newMessage)
  {
    if (!message.isEmpty()) {
      message = new StringBuilder(String.valueOf(message)).append(";").toString();
    }
    return new StringBuilder(String.valueOf(message)).append(newMessage).toString();
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean propertiesOnly, boolean synchronize, SketchSnapshotData result)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    // Fetches the handler's current values for this feature, scoped by getCGHParent.
    cgHandler.getProperties(this.feature.getId(), options, getCGHParent());

    updateOwnSelection(options, "edge1", synchronize, result);
    updateOwnSelection(options, "edge2", synchronize, result);

    // Only while synchronizing, the handler's flags overwrite point1 and point2: a nonzero flag
    // gives "vertex" and 0 gives "anywhere", and each flag is copied to result. The vertex checks
    // below then see the mode the handler reported.
    if (synchronize) {
      int vert = options.getInt("useVertex1");
      SketchPropUtil.setString(this.feature, "point1", vert != 0 ? "vertex" : "anywhere", null);
      result.set("useVertex1", vert);

      vert = options.getInt("useVertex2");
      SketchPropUtil.setString(this.feature, "point2", vert != 0 ? "vertex" : "anywhere", null);
      result.set("useVertex2", vert);
    }
    // If the handler flags a vertex error, a warning is appended and that vertex selection is left
    // unchanged; otherwise the selection is updated only in "vertex" mode.
    String message = options.getString("customWarning");
    if (options.getInt("vertex1Error")!=0) {
      message = joinWarnings(message, 
        "First_vertex_is_not_adjacent_to_first_edge");
    } else if ("vertex".equals(this.feature.getString("point1"))) {
      updateOwnSelection(options, "vertex1", synchronize, result);
    }
    if (options.getInt("vertex2Error")!=0) {
      message = joinWarnings(message, 
        "Second_vertex_is_not_adjacent_to_second_edge");
  } else if ("vertex".equals(this.feature.getString("point2"))) {
      updateOwnSelection(options, "vertex2", synchronize, result);
    }
  // The combined message is written back into options so that reportCGHandlerProblems, called
  // below, receives it.
  options.putString("customWarning", message);

  // Handler problems are reported only outside synchronization, while help points are updated in
  // both cases; nothing here runs when propertiesOnly is false.
  if (propertiesOnly) {
      if (!synchronize) {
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

    // All four selections are refreshed whatever the point modes are, unlike updateFromCGHandler,
    // which skips vertices in "anywhere" mode.
    updateSnapshotSelection(options, "edge1", result);
    updateSnapshotSelection(options, "edge2", result);
    updateSnapshotSelection(options, "vertex1", result);
    updateSnapshotSelection(options, "vertex2", result);
  }

  /**
   * Sends the three symbol values and forwards the synchronize flag to the handler.
   */
  public static void setCGHandlerSymbolProperties(CGHandler handler, SketchSnapshotData data, boolean synchronize)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    options.set("symbolentity", data.getInt("symbolentity"));
    options.put("symboledgpar", data.getDouble("symboledgpar"));
    options.put("symboledgdispl", data.getDouble("symboledgdispl"));
  handler.setSymbolProperties(data.getId(), options, synchronize);
  }

  @Override
  public void updateSymbolPropertiesFromCGHandler(CGHandler handler, SketchSnapshotData result)
  {
    GeomBuildOptions options = new GeomBuildOptions();
    // The feature changes only when the handler returns true; otherwise the symbol properties keep
    // their current values.
    if (handler.getSymbolProperties(this.feature.getId(), options))
    {
      SketchPropUtil.setInt(this.feature, "symbolentity", 
        options.getInt("symbolentity"), result);
      SketchPropUtil.setDouble(this.feature, "symboledgpar", 
        options.getDouble("symboledgpar"), result, 1.0);
      SketchPropUtil.setDouble(this.feature, "symboledgdispl", 
        options.getDouble("symboledgdispl"), result, 1000.0);
    }
  }

  @Override
  public void setCGData(GeomConstraint.ConstraintData data)
  {
    this.feature.selection("edge1").set(data.label, data.dimension);
    this.feature.selection("edge2").set(data.name, data.count);
    if ((data.entityId == 1) && (!data.active))
    this.feature.set("helppoint1", data.values);
    if ((data.index == 1) && (!data.visible))
    this.feature.set("helppoint2", data.values);
  }
}
