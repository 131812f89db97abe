/*
 * Reflects input geometries through a point in 1D, a line in 2D or a plane in 3D, each given by a
 * position "pos" and a normal vector "axis". createPropSet builds both vector properties, with
 * defaults and group names chosen by the space dimension. doExecute reads them back from the
 * feature and calls mirror on each input inside a GeomTask. finalizeGeoms flips the orientation of
 * each geometry it receives. The remaining methods carry the input selection, pos, axis and their
 * constraint flags between the feature, SketchSnapshotData and a CGHandler.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomTask;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.nativeutil.runnable.progress.TaskContext;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class OpMirror extends GeomTransformFeature {

  public OpMirror(String operationID) { super(operationID); }

  /**
   * The same constants serve as group descriptions in createPropSet and as group names in
   * getGUIGroupInfoList, so both methods use identical strings.
   */
  private static final String POINT_OF_REFLECTION_GROUP   = "Point_of_reflection";
  private static final String LINE_POINT_GROUP            = "Point_on_line_of_reflection";
  private static final String PLANE_POINT_GROUP           = "Point_on_plane_of_reflection";
  private static final String LINE_NORMAL_GROUP           = "Normal_vector_to_line_of_reflection";
  private static final String PLANE_NORMAL_GROUP          = "Normal_vector_to_plane_of_reflection";


  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet props = super.createPropSet(seqInfo);

    final int sdim = seqInfo.sdim;

    // For sdim outside 1 to 3 the defaults stay empty and no group description is set here, so pos
    // is registered under the group left current by super.createPropSet.
    String defaultPos = "";
    String defaultNormal = "";
    switch (sdim) {
      case 1:
        props.setCurrentGroupDescription(POINT_OF_REFLECTION_GROUP);
        defaultPos = "0";
        defaultNormal = "1";
        break;
      case 2:
        props.setCurrentGroupDescription(LINE_POINT_GROUP);
        defaultPos = "0 0";
        // The 2D defaults give a line through the origin whose normal is the x direction; in 3D
        // the plane through the origin has normal z.
        defaultNormal = "1 0";
        break;
      case 3:
        props.setCurrentGroupDescription(PLANE_POINT_GROUP);
        defaultPos = "0 0 0";
        defaultNormal = "0 0 1";
        break;
      default:
        break;
    }

    // Checks are chained: the coordinate count follows sdim with the dynamic coordinate names,
    // then the values are checked as lengths through the sequence's unit converter.
    Property pos = new VectorProp("pos", "Point_in_plane",  defaultPos,
      new CheckChain(new PropCheck[] { new DynamicCoordProp(sdim, getDynamicCoordNames(), new NonNegativeCheck()),
        new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature) }));
    pos.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
    // In 2D a constraint property is registered before the position it constrains; the same order
    // is used for the normal below.
    if (sdim == 2) {
      props.registerProp(createConstraintProp(pos, 1, false));
    }
    props.registerProp(pos);

    switch (sdim) {
      case 1:
        props.setCurrentGroupDescription("Settings");
        break;
      case 2:
        props.setCurrentGroupDescription(LINE_NORMAL_GROUP);
        break;
      case 3:
        props.setCurrentGroupDescription(PLANE_NORMAL_GROUP);
        break;
      default:
        break;
    }
    // The normal gets only the coordinate check, with no UnitCheck, unlike pos.
    Property normal = new VectorProp("axis", "Plane_normal", defaultNormal,
      new DynamicCoordProp(sdim, getDynamicCoordNames(), new NonNegativeCheck()));
    normal.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
    if (sdim == 2) {
      props.registerProp(createConstraintProp(normal, 1, false));
    }
    props.registerProp(normal);

    // Resets the current group so any properties registered after this method land in Settings
    // rather than in a normal-vector group.
    props.setCurrentGroupDescription("Settings");

    return props;
  }

  @Override
  public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> objectTags, ArrayList<Integer> inputCounts, ArrayList<String> outputTags) {
    // Output index i holds the mirror image of input i, so the result has the same length and
    // order as the input.
    Geom[] geoms = new Geom[inputGeoms.length];
    double[] pos = this.feature.getDoubleArray("pos");
    double[] normal = this.feature.getDoubleArray("axis");
    TaskContext callBack = new TaskContext(getTrueOperationId(), inputGeoms.length, true);
    (new com.zentaria.nativemph.geom.GeomTask(callBack) {
      protected void compute() {
        // The work-plane transformation is fetched only in 3D; in 1D and 2D mirror receives null.
        double[][] wpTransform = null;
        if (OpMirror.this.geomSequence.getSDim() == 3)
          wpTransform = OpMirror.getInputWorkPlaneTransformation(OpMirror.this.feature, "workplanesrc", "workplane");
        for (int i = 0; i < inputGeoms.length; i++) {
          geoms[i] = inputGeoms[i].mirror(pos, normal, wpTransform);
          // Progress is counted in whole inputs, matching the total of inputGeoms.length given to
          // the TaskContext.
          callBack.advance(1.0D);
        }
      }
    }).run();
    return geoms;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> groupInfoList = new ArrayList();
    groupInfoList.add(getSnapshotForFeature());
    String displacementPropGroup;
    // Unlike createPropSet, which tolerates any sdim, this method throws for a dimension outside 1
    // to 3.
    int sDim = this.geomSequence.getSDim();
    switch (sDim) {
      case 1:
        displacementPropGroup = POINT_OF_REFLECTION_GROUP;
        break;
      case 2:
        displacementPropGroup = LINE_POINT_GROUP;
        break;
      case 3:
        displacementPropGroup = PLANE_POINT_GROUP;
        break;
      default:
        throw new FlException("Unsupported_dimension");
    }
    groupInfoList.add(new FeatureGroupInfo(displacementPropGroup, true, true, new String[] { "pos" }));
    // In 1D there is no normal group, so axis appears in no GUI group here; createPropSet puts it
    // under Settings in that case.
    if (sDim > 1) {
      String normalPropGroup;
      switch (sDim) {
        case 2:
          normalPropGroup = LINE_NORMAL_GROUP;
          break;
        case 3:
          normalPropGroup = PLANE_NORMAL_GROUP;
          break;
        default:
          throw new FlException("Unsupported_dimension");
      }
      groupInfoList.add(new FeatureGroupInfo(normalPropGroup, true, true, new String[] { "axis" }));
    }
    return groupInfoList;
  }

  @Override
  protected void finalizeGeoms(Geom[] geoms) {
    // A reflection reverses orientation, so each mirrored geometry is flipped.
    for (Geom geom : geoms)
      geom.flipOrientation();
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgHandler) {
    // Only reads the input selection; the returned value is not used.
    this.feature.selection("input");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData data) {
    // The keys written here are the ones setCGHandlerProperties reads back: input, pos, axis,
    // posConstr and axisConstr.
    data.set("input", GeomConstraint.objSelectionToArray(this.feature.selection("input"), this.feature.tag()));
    data.set("pos", this.feature.getDoubleArray("pos"));
    data.set("axis", this.feature.getDoubleArray("axis"));
    data.set("posConstr", getConstrFlag("pos"));
    data.set("axisConstr", getConstrFlag("axis"));
  }

  /**
   * Copies the snapshot values into build options under the same keys and passes them to the
   * handler for the snapshot's id and parent id.
   */
  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData data, boolean selOnly) {
    GeomBuildOptions createOptions = new GeomBuildOptions();
    createOptions.setIntMatrix("input", data.getIntMatrix("input"));
    createOptions.setDoubleArray("pos", data.getDoubleArray("pos"));
    createOptions.setDoubleArray("axis", data.getDoubleArray("axis"));
    createOptions.setInt("posConstr", data.getInt("posConstr"));
    createOptions.setInt("axisConstr", data.getInt("axisConstr"));
    cgHandler.setFeatureProperties(data.getId(), createOptions, data.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean updateInputSelections, boolean updateOutputs, SketchSnapshotData snapshotData) {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getFeatureProperties(this.feature.getId(), buildOptions, getCGHParent());
    // The input selection is always updated from the handler; pos and axis are updated only when
    // updateInputSelections is true.
    GeomConstraint.assocUpdateObjSelection(buildOptions.getSelection("input"), this.feature, "input", snapshotData);
    if (updateInputSelections) {
      double[] pos = buildOptions.getDoubleArray("pos");
      // The largest absolute component is passed as the last argument, for example 5 for pos (3,
      // -5).
      SketchPropUtil.setDoubleArrayWithOnOff(this.feature, "pos", pos, false, snapshotData, ArrayUtil.maxAbs(pos));
      double[] axis = buildOptions.getDoubleArray("axis");
      SketchPropUtil.setDoubleArrayWithOnOff(this.feature, "axis", axis, false, snapshotData, ArrayUtil.maxAbs(axis));
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData snapshotData) {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getFeatureProperties(this.feature.getId(), buildOptions, getCGHParent());
    // Only the input selection is refreshed in the snapshot; pos and axis are left as they are.
    GeomConstraint.updateSnapshotSelection(buildOptions, "input", snapshotData);
  }
}
