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
  public OpRotate(String s)
  {
    super(s);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo)
  {
    PropSet micropropset = super.createPropSet(sequenceInfo);
    int i = sequenceInfo.sdim;
    VectorProp vectorprop = new VectorProp("rot", "Angle", "0", 
		new CheckChain(new PropCheck[] { 
			new NonNegativeCheck(), 
			new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sequenceInfo.uAngleConv, feature) }));
    if (i == 2) {
      micropropset.registerProp(createConstraintProp(vectorprop, 1, true));
      micropropset.registerProp(vectorprop);
    }
    Property property = 
		new VectorProp("pos", "Point_on_axis_of_rotation", 
		ArrayUtil.filled(sequenceInfo.sdim, 0.0D), 
		new CheckChain(new PropCheck[] { 
			new DynamicCoordProp(i, getDynamicCoordNames(), new NonNegativeCheck()), 
			new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, feature) }));
			
    property.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
    if (i == 2) {
      micropropset.registerProp(createConstraintProp(property, 2, true));
    }
    micropropset.registerProp(property);
    if (i == 3) {
      Property[] rotationProps = 
	    RotationPropUtil.createRotationProps(sequenceInfo.uAngleConv, null, null, getDynamicCoordNames(), "", feature, vectorprop);
      for (int l = 0; l < rotationProps.length; l++)
        micropropset.registerProp(rotationProps[l]);
    }
    return micropropset;
  }

  @Override
  public Geom[] doExecute(Geom[] geoms, ArrayList<String> names, ArrayList<Integer> indices, ArrayList<String> tags)
  {
    final int sdim = geomSequence.getSDim();
    final double[] pos = feature.getDoubleArray("pos");
    final int count = geoms.length;
    final ArrayList result = new ArrayList();
    if ((sdim != 3) || (feature.getString("specify").equals("axis"))) {
      final double[] angles = feature.getDoubleArray("rot");
      for (int i1 = 0; i1 < angles.length; i1++)
        angles[i1] = feature.getSequence().getRadians(angles[i1]);
      final TaskContext taskcontext = new TaskContext(getTrueOperationId(), count, true);
      com.zentaria.nativemph.geom.GeomTask geomtask = new com.zentaria.nativemph.geom.GeomTask(taskcontext)
      {
        protected void execute()
        {
          double[] axis = null;
          if (sdim == 3)
            axis = feature.getDoubleArray("ax3");
          double[][] workPlane = null;
          if (geomSequence.getSDim() == 3)
            workPlane = getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane");
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < angles.length; j++)
              result.add(geoms[i].rotate(angles[j], axis, pos, workPlane));

            taskcontext.addProgress(1.0D);
          }

        }

      };
      geomtask.run();
    }
    else if (feature.getString("specify").equals("eulerang")) {
      double[][] matrix0 = eulerToMatrix(feature.getSequence().getRadians(feature.getDouble("eulerang", 0)), feature.getSequence().getRadians(feature.getDouble("eulerang", 1)), feature.getSequence().getRadians(feature.getDouble("eulerang", 2)), new double[] { 0.0D, 0.0D, 0.0D });
      // Homogeneous work plane transformation whose translation is the transformed rotation center
      final double[][] matrix1 = new double[4][4];
      double[][] matrix3 = getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane");
      for (int j = 0; j < 4; j++)
        System.arraycopy(matrix3[j], 0, matrix1[j], 0, 3);

      double[][] matrix2 = new double[4][1];
      for (int k = 0; k < 3; k++)
        matrix2[k][0] = pos[k];

      matrix2[3][0] = 1.0D;
      double[][] center = ArrayUtil.multiply(matrix1, matrix2);
      for (int l = 0; l < 3; l++)
        matrix1[l][3] = center[l][0];

      matrix1[3][3] = 1.0D;
      final double[][] combined = ArrayUtil.multiply(matrix1, matrix0);
      final TaskContext taskcontext1 = new TaskContext(getTrueOperationId(), count, true);
      com.zentaria.nativemph.geom.GeomTask geomtask1 = new com.zentaria.nativemph.geom.GeomTask(taskcontext1)
      {
		protected void execute()
		{
		  for (int i = 0; i < count; i++) {
		    result.add(geoms[i].transform(matrix1, combined));
		    taskcontext1.addProgress(1.0D);
		  }
		}
      };
      geomtask1.run();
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
  public void notifyPropertyChanged(boolean flag, PropValue propvalue)
  {
    if ((!flag) && (geomSequence.getSDim() == 3))
      RotationPropUtil.updateRotationProps(feature);
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler cghandler)
  {
    feature.selection("input");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData chsnapshotdata)
  {
    chsnapshotdata.set("input", GeomConstraint.objSelectionToArray(feature.selection("input"), feature.tag()));
    chsnapshotdata.set("pos", feature.getDoubleArray("pos"));
    chsnapshotdata.set("sf", feature.getSequence().getRadians(1.0D));
    chsnapshotdata.set("rot", feature.getDoubleArray("rot"));
    chsnapshotdata.set("posConstr", getConstrFlags("pos"));
    chsnapshotdata.set("rotConstr", getConstrFlag("rot"));
  }

  public static void setCGHandlerProperties(CGHandler cghandler, SketchSnapshotData chsnapshotdata, boolean flag)
  {
    GeomBuildOptions geombuildoptions = new GeomBuildOptions();
    geombuildoptions.setIntMatrix("input", chsnapshotdata.getIntMatrix("input"));
    geombuildoptions.setDoubleArray("pos", chsnapshotdata.getDoubleArray("pos"));
    double d = chsnapshotdata.getDouble("sf");
    double[] angles = chsnapshotdata.getDoubleArray("rot");
    for (int k = 0; k < angles.length; k++)
      angles[k] *= d;

    geombuildoptions.setDoubleArray("rot", angles);
    geombuildoptions.setIntArray("posConstr", chsnapshotdata.getIntArray("posConstr"));
    geombuildoptions.setInt("rotConstr", chsnapshotdata.getInt("rotConstr"));
    cghandler.setProperties(chsnapshotdata.getId(), geombuildoptions, chsnapshotdata.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cghandler, boolean updateValues, boolean updateExpressions, SketchSnapshotData chsnapshotdata)
  {
    GeomBuildOptions geombuildoptions = new GeomBuildOptions();
    cghandler.getProperties(feature.getId(), geombuildoptions, getCGHParent());
    int[][] selection = geombuildoptions.getIntMatrix("input");
    GeomConstraint.assocUpdateObjSelection(selection, feature, "input", chsnapshotdata);
    if (updateValues)
    {
      double[] position = geombuildoptions.getDoubleArray("pos");
      SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "pos", position, chsnapshotdata, ArrayUtil.maxAbs(position));
      double d = feature.getSequence().getRadians(1.0D);
      double[] angles = geombuildoptions.getDoubleArray("rot");
      for (int k = 0; k < angles.length; k++)
        angles[k] /= d;

      SketchPropUtil.setDoubleArrayWithOnOff(feature, "rot", angles, false, chsnapshotdata, 1.0D / d);
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cghandler, SketchSnapshotData chsnapshotdata)
  {
    GeomBuildOptions geombuildoptions = new GeomBuildOptions();
    cghandler.getProperties(feature.getId(), geombuildoptions, getCGHParent());
    GeomConstraint.updateSnapshotSelection(geombuildoptions, "input", chsnapshotdata);
  }
  
}
