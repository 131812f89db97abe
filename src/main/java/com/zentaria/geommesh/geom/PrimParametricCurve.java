/*
 * Builds a curve primitive from coordinate expressions in one named parameter over the range from
 * parmin to parmax. createPropSet registers the parameter, the coordinate expressions (three when
 * the space dimension is 3, two otherwise), a relative tolerance, a knot limit and an arc-length
 * option. doExecutePrimitive reads those values and gets an order-3 spline fit from the sequence's
 * main geometry or subsequence. It warns when the fit's error exceeds the tolerance, builds a 2D
 * or 3D curve placed by position and rotation, and throws if the edge parameter spans are too
 * short. scaleObjectsByTransformingProps scales by rewriting the coordinate and position
 * expressions instead of changing the geometry.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.DoublePropExpressionInfo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.BooleanProp;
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
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

public class PrimParametricCurve
extends GeomPrimAnalytic {
  public PrimParametricCurve(String tag) {
    super(tag);
  }

  @Override
  protected GeomPrimFeature.TYPE getFeatureType(int sdim) {
    return GeomPrimFeature.TYPE.Curve;
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
    PropSet props = super.createPropSet(sequenceInfo);
    props.setCurrentGroupDescription("Parameter");
    MinValueCheck tolCheck = new MinValueCheck(0.0);
    StringProp parNameProp = new StringProp("parname", "Name", "s");
    // Renaming the parameter re-evaluates the coordinate expressions, because getParameterNames
    // below reads the current name when they are checked.
    parNameProp.addSideEffect(prop -> this.feature.getPropValueInternal("coord").internalReEvaluate());
    parNameProp.annotate().markParameter();
    props.registerProp(parNameProp);
    DoubleProp doubleProp = new DoubleProp("parmin", "Minimum", 0.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    doubleProp = new DoubleProp("parmax", "Maximum", 1.0);
    doubleProp.annotate().markParameter();
    props.registerProp(doubleProp);
    RangeCheck coordCheck = new DynamicCoordProp(sequenceInfo.sdim, this.getDynamicCoordNames());
    // The coordinate names these checks allow depend on the workplanesrc and workplane properties,
    // so changing either one affects what the expressions may refer to.
    coordCheck.setAllowedValuesDependProps(new String[]{"workplanesrc", "workplane"});
    UnitCheck lengthCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, this.feature);
    CheckList coordChecks = new CheckList();
    coordChecks.add(coordCheck);
    coordChecks.add(lengthCheck);
    String[] defaultCoords = sequenceInfo.sdim == 3 ? new String[]{"", "", ""} : new String[]{"", ""};
    ExpressionArrayProp coordProp = new ExpressionArrayProp("coord", "Expressions", defaultCoords, coordChecks){

      // The name is read from the feature on every call, so it follows edits to parname without
      // rebuilding this property.
      protected String[] getParameterNames() {
        return new String[]{PrimParametricCurve.this.feature.getString("parname")};
      }

      @Override
      public void evaluate(EvaluationContext context) {
        super.evaluate(context);
        // Marking the feature EDITED and notifying listeners happen only for a built feature
        // outside initialization and model or cluster reinitialization, so evaluations made during
        // those phases leave the build status unchanged.
        if (PrimParametricCurve.this.feature.isBuilt() && !PrimParametricCurve.this.feature.isInitializing() && !PrimParametricCurve.this.feature.getModel().isReinitializing() && !PrimParametricCurve.this.feature.getModel().isClusterReinitializing()) {
          PrimParametricCurve.this.feature.setBuildStatusGen(FEATURE_STATUS.EDITED);
          PrimParametricCurve.this.feature.notifyPropertyChanged(null);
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
    // At least 2 knots are required, and the default is 1000.
    IntProp maxKnotsProp = new IntProp("maxknots", "Maximum_number_of_knots", 1000, new MinValueCheck2(2));
    props.registerProp(maxKnotsProp);
    BooleanProp reparameterizeProp = new BooleanProp("reparameterize", "Reparameterize_using_arc_length", false);
    props.registerProp(reparameterizeProp);
    return props;
  }

  @Override
  protected boolean usesImportedCache() {
    return false;
  }

  @Override
  public Geom doExecutePrimitive() {
    Geom geom;
    int sDim = this.geomSequence.getSDim();
    String parName = this.feature.getString("parname");
    double parMin = this.feature.getDouble("parmin");
    double parMax = this.feature.getDouble("parmax");
    // Equal bounds are rejected as well, so parmin 1 with parmax 1 throws.
    if (parMax <= parMin) {
      throw new FlException("Parameter_minimum_must_be_less_than_parameter_maximum");
    }
    String[] coords = this.feature.getStringArray("coord");
    double relTol = this.feature.getDouble("rtol");
    int maxKnots = this.feature.getInt("maxknots");
    boolean reparameterize = this.feature.getBoolean("reparameterize");
    // The same order is passed to the spline fit and to curve creation, so the knots and control
    // points are read with a matching order.
    int order = 3;
    // The result packs the knot vector in spline[0][0], the maximum relative error in
    // spline[0][1][0] and the control points in spline[1].
    double[][][] spline = this.geomSequence.getMainGeometryOrSubsequence().createSplineApproximation(parName, parMin, parMax, coords, order, relTol, maxKnots, this.getFunctionDependencies());
    double[] knots = spline[0][0];
    double[][] controlPoints = spline[1];
    double maxError = spline[0][1][0];
    // An error above tolerance only adds a warning, and the curve is still built from the spline.
    if (maxError > relTol) {
      String message = "Maximum_relative_error_of_parametric_curve_representation_is_X#" + FlStringUtil.valueOf(maxError);
      this.feature.problem().create("warning1", "GeomWarning").set("message", message);
    }
    // In 3D the curve also takes an axis and the work-plane transformation, while the 2D curve
    // gets only position and rotation.
    if (sDim == 3) {
      geom = Geom3.createParametricCurve(order, knots, controlPoints, this.feature.getDoubleArray("pos"), PrimParametricCurve.getAxis(this.feature), PrimParametricCurve.getRotation(this.feature), this.getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"), reparameterize);
    } else {
      geom = Geom2.createParametricCurve(order, knots, controlPoints, this.feature.getDoubleArray("pos"), PrimParametricCurve.getRotation(this.feature), reparameterize);
    }
    this.checkSingularEdges(geom);
    return geom;
  }

  /**
   * ranges holds start and end pairs per edge, and an odd trailing entry is skipped by the loop
   * bound. The method throws when even the longest span is below 100 ulps of the largest absolute
   * bound. For a magnitude of 1 the limit is about 2.2e-14. All-zero ranges also throw, since
   * ulp(0) is positive.
   */
  private void checkSingularEdges(Geom geom) {
    double[] ranges = geom.getEdgeParameterRanges(false);
    double magnitude = ArrayUtil.maxAbs(ranges);
    double maxLength = 0.0;
    for (int i = 0; i < ranges.length - 1; i += 2) {
      maxLength = Math.max(maxLength, ranges[i + 1] - ranges[i]);
    }
    if (100.0 * Math.ulp(magnitude) > maxLength) {
      throw new FlException("Singular_edge_detected");
    }
  }

  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo sequenceInfo) {
    return 1;
  }

  @Override
  public boolean scaleObjectsByTransformingProps(double[] scale, boolean uniformScale, double[] center, boolean keepProps) {
    if (!uniformScale) {
      // A rotation of 4π falls within 1e-11 of a whole turn and passes, while π/2 makes the method
      // return false.
      double rotation = PrimParametricCurve.getRotation(this.feature);
      // Non-uniform scaling is only supported when the rotation is a whole number of turns
      if (Math.abs(rotation - Math.round(rotation / 6.283185307179586) * 6.283185307179586) > 1e-11) {
        return false;
      }
    }
    // With keepProps set, the expressions are left alone and the method still reports success.
    if (!keepProps) {
      int sDim = this.geomSequence.getSDim();
      String[] coords = this.feature.getStringArray("coord");
      double[] coordValues = new double[coords.length];
      for (int i = 0; i < coords.length; ++i) {
        // Only simple numeric entries get a value, evaluated through the unit converter. Any other
        // entry gets NaN, and its expression string is passed on to scaleExpression as well.
        if (this.isSimpleNumber(coords[i])) {
          coordValues[i] = ParseUtil.evaluateConstant(coords[i], this.propSet.getUnitConverter());
          continue;
        }
        coordValues[i] = Double.NaN;
      }
      String[] pos = this.feature.getStringArray("pos");
      double[] posValues = this.feature.getDoubleArray("pos");
      // Only the first sDim entries are rewritten. Coordinates are scaled about the origin, with
      // offset 0. Position is scaled about center: offset is center·(1−scale), which keeps the
      // center fixed under x·scale+offset. For example, center 2 and scale 3 give offset −4, and
      // 2·3−4 = 2.
      for (int i = 0; i < sDim; ++i) {
        coords[i] = this.scaleExpression(coords[i], coordValues[i], scale[i], 0.0);
        double offset = center[i] * (1.0 - scale[i]);
        pos[i] = this.scaleExpression(pos[i], posValues[i], scale[i], offset);
      }
      this.feature.set("coord", coords);
      this.feature.set("pos", pos);
    }
    return true;
  }

  @Override
  protected boolean isConstrainedProp(String propName) {
    return true;
  }
}
