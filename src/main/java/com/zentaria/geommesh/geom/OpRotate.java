/*
 * Rotates input geometry objects for a geometry sequence feature. It rotates either by one or more
 * angles about a point or axis, or, in 3D with "specify" set to "eulerang", by Euler angles
 * combined with the input work plane. createPropSet registers angle and position properties
 * according to the space dimension. doExecute reads them back from the feature and performs the
 * rotation inside a GeomTask that reports progress once per input object. The snapshot and
 * CGHandler methods copy the selection, position and angles in both directions, multiplying angles
 * by the sequence's radian factor going out and dividing by it coming back.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.props.RotationPropUtil;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomTask;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.runnable.task.TaskContext;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class OpRotate extends GeomTransformFeature
{
  public OpRotate(String operationId)
  {
    super(operationId);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo)
  {
    PropSet props = super.createPropSet(sequenceInfo);
    // i is the space dimension. In 2D "rot" is registered directly with a constraint prop. In 3D
    // rotProp is handed to RotationPropUtil.createRotationProps below instead.
    int i = sequenceInfo.sdim;
    VectorProp rotProp = new VectorProp("rot", "Angle", "0", 
		new CheckChain(new PropCheck[] { 
			new NonNegativeCheck(), 
			new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sequenceInfo.uAngleConv, feature) }));
    if (i == 2) {
      props.registerProp(createConstraintProp(rotProp, 1, true));
      props.registerProp(rotProp);
    }
    Property posProp = 
		new VectorProp("pos", "Point_on_axis_of_rotation", 
		ArrayUtil.filled(sequenceInfo.sdim, 0.0D), 
		new CheckChain(new PropCheck[] { 
			new DynamicCoordProp(i, getDynamicCoordNames(), new NonNegativeCheck()), 
			new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, feature) }));
			
    // Marks "workplanesrc" and "workplane" as the props that the allowed values of pos depend on.
    posProp.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
    if (i == 2) {
      props.registerProp(createConstraintProp(posProp, 2, true));
    }
    // pos is registered in every dimension; in 2D its constraint prop (index 2) goes in first.
    props.registerProp(posProp);
    if (i == 3) {
      Property[] rotationProps = 
	    RotationPropUtil.createRotationProps(sequenceInfo.uAngleConv, null, null, getDynamicCoordNames(), "", feature, rotProp);
      for (int l = 0; l < rotationProps.length; l++)
        props.registerProp(rotationProps[l]);
    }
    return props;
  }

  @Override
  public Geom[] doExecute(Geom[] geoms, ArrayList<String> names, ArrayList<Integer> indices, ArrayList<String> tags)
  {
    final int sdim = geomSequence.getSDim();
    final double[] pos = feature.getDoubleArray("pos");
    final int count = geoms.length;
    final ArrayList result = new ArrayList();
    // The axis path is taken in any dimension other than 3, or in 3D when "specify" is "axis". A
    // 3D value matching neither branch leaves result empty, so no objects are returned.
    if ((sdim != 3) || (feature.getString("specify").equals("axis"))) {
      final double[] angles = feature.getDoubleArray("rot");
      // Converts the angles in place from the sequence's angle unit to radians; with degrees, 90
      // becomes about 1.5708.
      for (int i = 0; i < angles.length; i++)
        angles[i] = feature.getSequence().getRadians(angles[i]);
      // Progress total is count, and one unit is added per input object.
      final TaskContext callBack = new TaskContext(getTrueOperationId(), count, true);
      com.zentaria.nativemph.geom.GeomTask task = new com.zentaria.nativemph.geom.GeomTask(callBack)
      {
        protected void execute()
        {
          // axis and workPlane stay null outside 3D, so a 2D rotation depends only on the angle
          // and pos.
          double[] axis = null;
          if (sdim == 3)
            axis = feature.getDoubleArray("ax3");
          double[][] workPlane = null;
          if (geomSequence.getSDim() == 3)
            workPlane = getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane");
          // Each input object yields angles.length outputs, ordered by object and then by angle; 2
          // objects with angles {30, 60} give 4 results.
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < angles.length; j++)
              result.add(geoms[i].rotate(angles[j], axis, pos, workPlane));

            callBack.addProgress(1.0D);
          }

        }

      };
      task.run();
    }
    else if (feature.getString("specify").equals("eulerang")) {
      // The rotation matrix is built from the three Euler angles, each converted to radians, with
      // a zero translation.
      double[][] rotation = eulerToMatrix(feature.getSequence().getRadians(feature.getDouble("eulerang", 0)), feature.getSequence().getRadians(feature.getDouble("eulerang", 1)), feature.getSequence().getRadians(feature.getDouble("eulerang", 2)), new double[] { 0.0D, 0.0D, 0.0D });
      // Homogeneous work plane transformation whose translation is the transformed rotation center
      final double[][] centeredWorkPlane = new double[4][4];
      double[][] workPlane = getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane");
      // Copies the first three columns of all four work-plane rows, leaving the translation column
      // zero.
      for (int j = 0; j < 4; j++)
        System.arraycopy(workPlane[j], 0, centeredWorkPlane[j], 0, 3);

      // pos as a homogeneous column vector (x, y, z, 1).
      double[][] homPos = new double[4][1];
      for (int k = 0; k < 3; k++)
        homPos[k][0] = pos[k];

      homPos[3][0] = 1.0D;
      // With the translation column still zero, center is pos mapped by the work plane's linear
      // part only.
      double[][] center = ArrayUtil.multiply(centeredWorkPlane, homPos);
      for (int l = 0; l < 3; l++)
        centeredWorkPlane[l][3] = center[l][0];

      // Completes the homogeneous matrix; the other entries of row 3 were copied from the work
      // plane.
      centeredWorkPlane[3][3] = 1.0D;
      // combined applies the Euler rotation first and the centered work plane second.
      final double[][] combined = ArrayUtil.multiply(centeredWorkPlane, rotation);
      final TaskContext callBack = new TaskContext(getTrueOperationId(), count, true);
      com.zentaria.nativemph.geom.GeomTask task = new com.zentaria.nativemph.geom.GeomTask(callBack)
      {
		protected void execute()
		{
		  for (int i = 0; i < count; i++) {
		    // Unlike the axis path, each input object yields exactly one output here.
		    result.add(geoms[i].transform(centeredWorkPlane, combined));
		    callBack.addProgress(1.0D);
		  }
		}
      };
      task.run();
    }
    return (Geom[])result.toArray(new Geom[0]);
  }

  @Override
  public int[][] createOutputAssoc(Geom[] geoms, int[][] inputPrims, List<GeomFeatureList> list)
  {
    return createPrimAssoc(geoms, inputPrims, list);
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList()
  {
    List<FeatureGroupInfo> groups = new ArrayList<FeatureGroupInfo>();
    groups.add(getSnapshotForFeature());
    int i = geomSequence.getSDim();
    // The 3D group exposes the "specify" selector, while 2D exposes "rot" directly.
    groups.add(new FeatureGroupInfo("Rotation", true, true, 
		new String[] { 
			i == 3 ? "specify" : "rot" }));
    groups.add(new FeatureGroupInfo(i == 3 ? "Point_on_axis_of_rotation" : "Center_of_rotation", true, true, 
		new String[] { "pos" }));
    return groups;
  }

  @Override
  protected void finalizeGeoms(Geom[] geoms)
  {
  }

  @Override
  public void notifyPropertyChanged(boolean fromDefault, PropValue changedProp)
  {
    // Only non-default changes in 3D refresh the derived rotation props.
    if ((!fromDefault) && (geomSequence.getSDim() == 3))
      RotationPropUtil.updateRotationProps(feature);
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgHandler)
  {
    feature.selection("input");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData snapshotData)
  {
    snapshotData.set("input", GeomConstraint.objSelectionToArray(feature.selection("input"), feature.tag()));
    snapshotData.set("pos", feature.getDoubleArray("pos"));
    // sf is the number of radians in one sequence angle unit, about 0.01745 for degrees, so the
    // handler can work in radians.
    snapshotData.set("sf", feature.getSequence().getRadians(1.0D));
    snapshotData.set("rot", feature.getDoubleArray("rot"));
    snapshotData.set("posConstr", getConstrFlags("pos"));
    snapshotData.set("rotConstr", getConstrFlag("rot"));
  }

  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapshotData, boolean flag)
  {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    buildOptions.setIntMatrix("input", snapshotData.getIntMatrix("input"));
    buildOptions.setDoubleArray("pos", snapshotData.getDoubleArray("pos"));
    double d = snapshotData.getDouble("sf");
    double[] angles = snapshotData.getDoubleArray("rot");
    // Scales the snapshot angles to radians in place, for example 90 * 0.01745 ≈ 1.5708.
    for (int k = 0; k < angles.length; k++)
      angles[k] *= d;

    buildOptions.setDoubleArray("rot", angles);
    buildOptions.setIntArray("posConstr", snapshotData.getIntArray("posConstr"));
    buildOptions.setInt("rotConstr", snapshotData.getInt("rotConstr"));
    cgHandler.setProperties(snapshotData.getId(), buildOptions, snapshotData.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean updateValues, boolean updateExpressions, SketchSnapshotData snapshotData)
  {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getProperties(feature.getId(), buildOptions, getCGHParent());
    int[][] selection = buildOptions.getIntMatrix("input");
    GeomConstraint.assocUpdateObjSelection(selection, feature, "input", snapshotData);
    if (updateValues)
    {
      double[] position = buildOptions.getDoubleArray("pos");
      // The position is written only where it is unconstrained, and its largest absolute
      // coordinate is passed as a scale.
      SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "pos", position, snapshotData, ArrayUtil.maxAbs(position));
      // Reverses the scaling in collectSnapshotData by dividing handler radians by d to return to
      // sequence units, and passes 1/d as the scale.
      double d = feature.getSequence().getRadians(1.0D);
      double[] angles = buildOptions.getDoubleArray("rot");
      for (int k = 0; k < angles.length; k++)
        angles[k] /= d;

      SketchPropUtil.setDoubleArrayWithOnOff(feature, "rot", angles, false, snapshotData, 1.0D / d);
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData snapshotData)
  {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getProperties(feature.getId(), buildOptions, getCGHParent());
    GeomConstraint.updateSnapshotSelection(buildOptions, "input", snapshotData);
  }
  
}
