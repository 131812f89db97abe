package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomTask;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.runnable.task.TaskContext;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Scales the input objects about "pos", either by one factor for all axes or by one factor per
 * axis.
 */
public class OpScale extends GeomTransformFeature
{
  public OpScale(String operationId)
  {
    super(operationId);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo)
  {
    PropSet props = super.createPropSet(sequenceInfo);
    int i = sequenceInfo.sdim;
    SizeTypeListener sizeTypeListener = new SizeTypeListener(feature);
    double[] ones = ArrayUtil.filled(i, 1.0D);
	// This check is shared by "anisotropic" and "pos", so the work-plane dependency set here
	// applies to both.
	RangeCheck coordCheck = new DynamicCoordProp(i, getDynamicCoordNames(), new NonNegativeCheck());
    coordCheck.setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
	// The unit check is shared by the anisotropic, isotropic and "factor" properties.
	UnitCheck unitCheck = new UnitCheck(sequenceInfo.uConv, feature);
    VectorProp anisotropicProp = new VectorProp("anisotropic", 
		"Anisotropic_scaling", ones, 
		new CheckList(new PropCheck[] { 
			coordCheck, 
			unitCheck }));
    anisotropicProp.annotate().asFactor().compact().apply();
    anisotropicProp.addSideEffect(sizeTypeListener);
    DoubleProp isotropicProp = new DoubleProp("isotropic", "Factor", 1.0D, 
		new CheckChain(new PropCheck[] { 
			new NonNegativeCheck(), 
			unitCheck }));
    isotropicProp.annotate().asFactor().compact().apply();
    isotropicProp.addSideEffect(sizeTypeListener);
    // "type" selects which factor property is active. It and all factor properties report changes
    // to the same SizeTypeListener.
    ChoiceProp typeProp = new ChoiceProp("type", "Scaling", 
		"isotropic", new String[] { "isotropic", "anisotropic" }, new String[] { "Isotropic", "Anisotropic" });
    typeProp.registerProp("isotropic", isotropicProp);
    typeProp.registerProp("anisotropic", anisotropicProp);
    typeProp.addSideEffect(sizeTypeListener);
    props.registerProp(typeProp);
    // "factor" accepts between 1 and sdim entries.
    CheckList factorCheck = new CheckList(new PropCheck[] { 
		new RangeCheck(1, i, new NonNegativeCheck()), 
		unitCheck });
    VectorProp factorProp = new VectorProp("factor", "Factor", new double[] { 
		1.0D }, factorCheck);
    factorProp.addSideEffect(sizeTypeListener);
    props.registerProp(factorProp);
    double[] zeros = ArrayUtil.filled(i, 0.0);
    VectorProp posProp = 
		new VectorProp("pos", "Center_of_scaling", zeros, 
		new CheckList(new PropCheck[] { 
			coordCheck, 
			new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, feature) }));
	if (i == 2) {
      props.registerProp(createConstraintProp(posProp, 2, true));
    }
    props.registerProp(posProp);
    setOperationId(GeomOperationID.ID.forId(getID()).toString());
    return props;
  }

  /**
   * Isotropic gives sdim copies of the single factor. Anisotropic returns the stored array as is.
   */
  private double[] getScaleFactors()
  {
    int i = geomSequence.getSDim();
    double[] factors = new double[i];
    if (feature.getString("type").equals("isotropic")) {
      double d = feature.getDouble("isotropic");
      for (int j = 0; j < i; j++)
        factors[j] = d;

    }
    else {
      factors = feature.getDoubleArray("anisotropic");
    }
    return factors;
  }

  @Override
  public Geom[] doExecute(Geom[] geoms, ArrayList<String> names, ArrayList<Integer> indices, ArrayList<String> tags)
  {
    final double[] pos = feature.getDoubleArray("pos");
    final double[] factors = getScaleFactors();
    final int count = geoms.length;
    final Geom[] result = new Geom[count];
    final TaskContext callBack = new TaskContext(getTrueOperationId(), count, true);
    com.zentaria.nativemph.geom.GeomTask task = new com.zentaria.nativemph.geom.GeomTask(callBack)
    {
	  protected void execute()
	  {
		double[][] workPlane = null;
		if (geomSequence.getSDim() == 3)
		  workPlane = getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane");
		for (int i = 0; i < count; i++) {
		  result[i] = geoms[i].scale(factors, pos, workPlane);
		  callBack.addProgress(1.0D);
		}
	  }
    };
    task.run();
    return result;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList()
  {
    List<FeatureGroupInfo> groups = new ArrayList<FeatureGroupInfo>();
    groups.add(getSnapshotForFeature());
    groups.add(new FeatureGroupInfo("Scale_factor", true, true, new String[] { "type" }));
    groups.add(new FeatureGroupInfo("Center_of_scaling", true, true, new String[] { "pos" }));
    return groups;
  }

  @Override
  protected void finalizeGeoms(Geom[] geoms)
  {
    // Only the sign of the product matters. For example, (-1, 1, 1) gives -1 and reverses
    // orientation, while (-1, -1, 1) gives 1 and does not. A zero product leaves the orientation
    // unchanged.
    int i = geomSequence.getSDim();
    if (i >= 2) {
      double[] factors = getScaleFactors();
      double d = 1.0D;
      for (int l = 0; l < factors.length; l++)
        d *= factors[l];

      // A negative product of the factors mirrors the objects
      if (d < 0.0D) {
        for (int k = 0; k < geoms.length; k++)
          geoms[k].reverseOrientation();

      }
    }
  }

  @Override
  public boolean moveObjectsByTransformingProps(double[] displacement, boolean flag)
  {
    String[] posExpressions = feature.getStringArray("pos");
    double[] posValues = feature.getDoubleArray("pos");
    double[] factors = getScaleFactors();
    // Scaling by f about c maps x to f·x + (1−f)·c. Shifting the result by d therefore needs c to
    // change by d/(1−f); for example, f=2 and d=3 give −3. A factor within 0.01 of 1 would need a
    // huge center change, so the move is refused.
    for (int i = 0; i < factors.length; i++) {
      if (Math.abs(factors[i] - 1.0D) < 0.01D)
        return false;
    }
    // When flag is true, only feasibility is reported and "pos" is left unchanged.
    if (!flag) {
      int j = geomSequence.getSDim();
      for (int k = 0; k < j; k++) {
        posExpressions[k] = scaleExpression(posExpressions[k], posValues[k], 1.0D, displacement[k] / (1.0D - factors[k]));
      }

      feature.set("pos", posExpressions);
    }
    return true;
  }

  @Override
  public boolean scaleObjectsByTransformingProps(double[] scaling, boolean isotropicScaling, double[] center, boolean checkOnly)
  {
    String[] posExpressions = feature.getStringArray("pos");
    double[] posValues = feature.getDoubleArray("pos");
    double[] factors = getScaleFactors();
    // The combined scaling cannot be expressed when it cancels out around a different center
    for (int i = 0; i < factors.length; i++)
    {
      // Only components whose combined factor f·s is near 1 need the special check. All other
      // components can always be folded into a new center.
      if (Math.abs(factors[i] * scaling[i] - 1.0D) >= 0.01D)
        continue;
      // Near f·s = 1, the fold works only if one factor is already 1 or both centers coincide,
      // within a relative tolerance.
      if ((Math.abs(factors[i] - 1.0D) <= 1E-10D) || (Math.abs(scaling[i] - 1.0D) <= 1E-10D) || (Math.abs(center[i] - posValues[i]) <= 1E-10D * Math.max(Math.abs(center[i]), Math.abs(posValues[i]))))
        continue;
      return false;
    }
    if (checkOnly) {
      return true;
    }
    boolean isotropic = feature.getString("type").equals("isotropic");
    // A non-isotropic rescale of an isotropic feature switches it to anisotropic. The old
    // isotropic factor then seeds every component below.
    if ((isotropic) && (!isotropicScaling)) {
      feature.set("type", "anisotropic");
    }

    boolean keepIsotropic = (isotropicScaling) && (isotropic);
    int j = geomSequence.getSDim();
    if (!keepIsotropic) {
      for (int k = 0; k < scaling.length; k++) {
        String factorExpr = isotropic ? feature.getString("isotropic") : feature.getString("anisotropic", k);
        double factorValue = isotropic ? feature.getDouble("isotropic") : feature.getDouble("anisotropic", k);
        feature.setIndex("anisotropic", scaleExpression(factorExpr, factorValue, scaling[k], 0.0D), k);
      }

    }
    else {
      String factorExpr = feature.getString("isotropic");
      double factorValue = feature.getDouble("isotropic");
      // Both scalings are isotropic here, so only scaling[0] is used.
      feature.set("isotropic", scaleExpression(factorExpr, factorValue, scaling[0], 0.0D));
    }
    for (int l = 0; l < j; l++) {
      // The formula below would divide by nearly zero here. If the new scaling is not 1 and the
      // centers differ, the new center is used directly, formatted with 14 digits.
      if (Math.abs(factors[l] * scaling[l] - 1.0D) < 0.01D) {
        if ((Math.abs(scaling[l] - 1.0D) > 1E-10D) && (Math.abs(center[l] - posValues[l]) > 1E-10D * Math.max(Math.abs(center[l]), Math.abs(posValues[l])))) {
          posExpressions[l] = FlNumberUtil.format(center[l], 14, 1.0E-50D);
        }

        continue;
      }
      // Composing f about p with s about c gives factor s·f and center (s(1−f)p + (1−s)c)/(1−s·f).
      // For example, f=2, s=3, p=0 and c=1 give 0.4.
      double invDenom = 1.0D / (1.0D - factors[l] * scaling[l]);
      posExpressions[l] = scaleExpression(posExpressions[l], posValues[l], invDenom * scaling[l] * (1.0D - factors[l]), invDenom * (1.0D - scaling[l]) * center[l]);
    }

    feature.set("pos", posExpressions);
    return true;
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
    snapshotData.set("factor", getScaleFactors());
    snapshotData.set("posConstr", getConstrFlags("pos"));
  }

  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapshotData, boolean flag)
  {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    buildOptions.setIntMatrix("input", snapshotData.getIntMatrix("input"));
    buildOptions.setDoubleArray("pos", snapshotData.getDoubleArray("pos"));
    buildOptions.setDoubleArray("factor", snapshotData.getDoubleArray("factor"));
    buildOptions.setIntArray("posConstr", snapshotData.getIntArray("posConstr"));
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
      SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "pos", position, snapshotData, ArrayUtil.maxAbs(position));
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
