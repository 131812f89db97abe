/*
 * Builds a 3D surface primitive from three coordinate expressions in two named parameters, each
 * with its own minimum and maximum. createPropSet groups the two parameters, the expressions, a
 * relative tolerance and a knot limit. The expression property reads both parameter names from the
 * feature whenever it evaluates. doExecutePrimitive checks that both ranges are non-empty and the
 * names differ, then asks the geometry sequence for an order-3 spline fit in both directions. It
 * warns when the fit error exceeds the tolerance and builds the surface with Geom3 from the knots,
 * the control-point grid, position, axis, rotation and work-plane transformation.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.DoublePropExpressionInfo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.EvaluationContext;
import com.zentaria.nativeutil.properties.ExpressionArrayProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.MinValueCheck2;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlStringUtil;

public class PrimParametricSurface
extends GeomPrimAnalytic {
  public PrimParametricSurface(String tag) {
    super(tag);
  }

  @Override
  protected GeomPrimFeature.TYPE getFeatureType(int sdim) {
    return GeomPrimFeature.TYPE.Surface;
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
    PropSet props = super.createPropSet(sequenceInfo);
    StringProp parNameProp = new StringProp("parname1", "Name", "s1");
    props.setCurrentGroupDescription("First_parameter");
    MinValueCheck tolCheck = new MinValueCheck(0.0);
    // Renaming either parameter re-evaluates the coordinate expressions, since getParameterNames
    // supplies both current names to them.
    parNameProp.addSideEffect(prop -> this.feature.getPropValueInternal("coord").internalReEvaluate());
    parNameProp.annotate().markParameter();
    props.registerProp(parNameProp);
    DoubleProp doubleProp = new DoubleProp("parmin1", "Minimum", 0.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    doubleProp = new DoubleProp("parmax1", "Maximum", 1.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    parNameProp = new StringProp("parname2", "Name", "s2");
    props.setCurrentGroupDescription("Second_parameter");
    parNameProp.addSideEffect(prop -> this.feature.getPropValueInternal("coord").internalReEvaluate());
    parNameProp.annotate().markParameter();
    props.registerProp(parNameProp);
    doubleProp = new DoubleProp("parmin2", "Minimum", 0.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    doubleProp = new DoubleProp("parmax2", "Maximum", 1.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    props.setCurrentGroupDescription("Expressions");
    RangeCheck coordCheck = new DynamicCoordProp(sequenceInfo.sdim, this.getDynamicCoordNames());
    coordCheck.setAllowedValuesDependProps(new String[]{"workplanesrc", "workplane"});
    UnitCheck lengthCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, this.feature);
    CheckList coordChecks = new CheckList();
    coordChecks.add(coordCheck);
    coordChecks.add(lengthCheck);
    // Three expressions are used whatever the space dimension, matching the 3D-only construction
    // in doExecutePrimitive.
    String[] defaultCoords = new String[]{"", "", ""};
    ExpressionArrayProp coordProp = new ExpressionArrayProp("coord", "Expressions", defaultCoords, coordChecks){

      // The order here, parname1 and then parname2, is the order of the two parameters.
      protected String[] getParameterNames() {
        return new String[]{PrimParametricSurface.this.feature.getString("parname1"), PrimParametricSurface.this.feature.getString("parname2")};
      }

      @Override
      public void evaluate(EvaluationContext context) {
        super.evaluate(context);
        // The status change and notification happen only for a built feature outside
        // initialization and model or cluster reinitialization.
        if (PrimParametricSurface.this.feature.isBuilt() && !PrimParametricSurface.this.feature.isInitializing() && !PrimParametricSurface.this.feature.getModel().isReinitializing() && !PrimParametricSurface.this.feature.getModel().isClusterReinitializing()) {
          PrimParametricSurface.this.feature.setBuildStatusGen(FEATURE_STATUS.EDITED);
          PrimParametricSurface.this.feature.notifyPropertyChanged(null);
        }
      }
    };
    coordProp.annotate().setExpressionInfo(new DoublePropExpressionInfo());
    props.registerProp(coordProp);
    CheckList tolChecks = new CheckList();
    tolChecks.add(tolCheck);
    tolChecks.add(new UnitCheck(sequenceInfo.uConv, this.feature));
    doubleProp = new DoubleProp("rtol", "Relative_tolerance", 0.000001, tolChecks);
    props.registerProp(doubleProp);
    // The default is 20 knots, with a minimum of 2.
    IntProp maxKnotsProp = new IntProp("maxknots", "Maximum_number_of_knots", 20, new MinValueCheck2(2));
    props.registerProp(maxKnotsProp);
    return props;
  }

  @Override
  public Geom doExecutePrimitive() {
    String parName1 = this.feature.getString("parname1");
    double parMin1 = this.feature.getDouble("parmin1");
    double parMax1 = this.feature.getDouble("parmax1");
    String parName2 = this.feature.getString("parname2");
    double parMin2 = this.feature.getDouble("parmin2");
    double parMax2 = this.feature.getDouble("parmax2");
    // A reversed or empty range in either direction throws before any fitting is done.
    if (parMax1 <= parMin1 || parMax2 <= parMin2) {
      throw new FlException("Parameter_minimum_must_be_less_than_parameter_maximum");
    }
    // Identical names, for example both "s", are rejected.
    if (parName1.equals(parName2)) {
      throw new FlException("Parameter_names_must_be_unique");
    }
    String[] coords = this.feature.getStringArray("coord");
    double relTol = this.feature.getDouble("rtol");
    int maxKnots = this.feature.getInt("maxknots");
    int order = 3;
    // This calls geomSequence directly. The result holds the first-direction knots in
    // spline[0][0][0], the second-direction knots in spline[0][0][1], the maximum error in
    // spline[0][1][0][0] and the control-point grid in spline[1].
    double[][][][] spline = this.geomSequence.createSplineApproximation(parName1, parMin1, parMax1, parName2, parMin2, parMax2, coords, order, relTol, maxKnots, this.getFunctionDependencies());
    double[] knots1 = spline[0][0][0];
    double[] knots2 = spline[0][0][1];
    double[][][] controlPoints = spline[1];
    double[] pos = this.feature.getDoubleArray("pos");
    double[] axis = PrimParametricSurface.getAxis(this.feature);
    double rotation = PrimParametricSurface.getRotation(this.feature);
    double maxError = spline[0][1][0][0];
    // A fit error above tolerance adds a warning, and the surface is still built.
    if (maxError > relTol) {
      String message = "Maximum_relative_error_of_parametric_surface_representation_is_X#" + FlStringUtil.valueOf(maxError);
      this.feature.problem().create("warning1", "GeomWarning").set("message", message);
    }
    // The tolerance passed is never below rtol. For example, an error of 1e-8 with rtol 1e-6
    // passes 1e-6, and an error of 1e-4 passes 1e-4.
    return Geom3.createParametricSurface(order, knots1, knots2, controlPoints, pos, axis, rotation, Math.max(maxError, relTol), this.getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
  }

  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo sequenceInfo) {
    return 2;
  }
}
