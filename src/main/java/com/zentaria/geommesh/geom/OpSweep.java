/*
 * Sweeps selected faces along a spine built from selected edges, with a scale factor and a twist
 * angle given as expressions in a named spine parameter. createPropSet registers the user-facing
 * properties. collectInputGeoms gathers the face, edge and diredge geometries in that order and
 * records cumulative counts in bounds, which doExecute reads to tell face objects from spine
 * objects. doExecute puts the direction-defining edge first, builds the spine and the scale and
 * twist curves, may warn about orientation, and then sweeps each face object. usesImportedCache
 * keeps the diredge selection consistent with the edge selection after edits.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GEOM_OBJECT_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.DoublePropExpressionInfo;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.ParametricExpressionProp;
import com.zentaria.nativeutil.properties.EvalContext;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Geometry operation whose inputs are the properties face, edge and diredge; keep and includefinal
 * decide how used input objects are marked after a build.
 */
public class OpSweep extends GeometryOperation {
   private static final String PARAMETERIZATION_PROP = "parameterization";
   private static final String ARCLENGTH_PARAM = "arclength";
   private static final String NORMALIZED_ARCLENGTH_PARAM = "normalizedarclength";
   private static final String INTERNAL_PARAM = "internal";

   public OpSweep(String tag) {
      super(tag);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      com.zentaria.nativeutil.properties.PropSet props = super.createPropSet(info);
      // Only dimension-2 entities (faces) can be picked; the edge filters below use dimension 1.
      GeomObjectSelectionFilter faceFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[]{2}, false);
      com.zentaria.nativeutil.properties.Property prop = new SelectionProperty("face", "Faces_to_sweep", faceFilter);
      prop.annotate().markAsPrimaryInput();
      props.registerProp(prop);
      props.registerProp(new com.zentaria.nativeutil.properties.BooleanProp("crossfaces", "Create_cross-sectional_faces", false));
      props.registerProp(new com.zentaria.nativeutil.properties.BooleanProp("keep", "Keep_input_objects", true));
      // includefinal has its allowed values checked against keep, and it is disabled in the UI
      // whenever keep is false.
      prop = new com.zentaria.nativeutil.properties.BooleanProp("includefinal", "Include_all_inputs_in_form_union/assembly", true, false);
      prop.getCheck().setAllowedValuesDependProps(new String[]{"keep"});
      prop.annotate().setDisableCondition(new PropAnnotationInfo.DisableCondition() {
         public boolean isDisabled() {
            return !OpSweep.this.feature.getBoolean("keep");
         }
      });
      props.registerProp(prop);
      GeomObjectSelectionFilter edgeFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[]{1}, false);
      props.registerProp(new SelectionProperty("edge", "Edges_to_follow", edgeFilter));
      GeomObjectSelectionFilter dirEdgeFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[]{1}, false);
      // The direction-defining edge selection accepts exactly one edge.
      dirEdgeFilter.setSingleSelection(true);
      props.registerProp(new SelectionProperty("diredge", "Direction_defining_edge", dirEdgeFilter));
      props.registerProp(new com.zentaria.nativeutil.properties.BooleanProp("reversedir", "Reverse_direction", false));
      props.registerProp(new com.zentaria.nativeutil.properties.BooleanProp("smooth", "Smooth_edge_connections", true));
      props.registerProp(new com.zentaria.nativeutil.properties.StringProp("parameterization", "Parameterization", "arclength", new PropChoices( new String[]{"arclength", "normalizedarclength", "internal"}, new String[]{"Arc_length", "Normalized_arc_length", "Internal"})));
      com.zentaria.nativeutil.properties.StringProp parNameProp = new com.zentaria.nativeutil.properties.StringProp("parname", "Parameter_name", "s");
      // The scale and twist expressions use parname as their parameter, so renaming it
      // re-evaluates both so they are checked against the new name.
      parNameProp.addSideEffect(value -> {
         this.refreshScaleAndTwist(this.feature);
      });
      props.registerProp(parNameProp);
      com.zentaria.nativeutil.properties.UnitCheck unitCheck = new com.zentaria.nativeutil.properties.UnitCheck(info.uConv, this.feature);
      // getParameterNames reads parname each time it is called, not when the property is created.
      // evaluate flags an already built feature as EDITED so a rebuild is needed, but not while
      // the feature or model is initializing or reinitializing.
      prop = new ParametricExpressionProp("scale", "Scale_factor", "1", unitCheck) {
         protected String[] getParameterNames() {
            return new String[]{OpSweep.this.feature.getString("parname")};
         }

         @Override
         public void evaluate(EvalContext context) {
            super.evaluate(context);
            if (OpSweep.this.feature.isBuilt() && !OpSweep.this.feature.isInitializing() && !OpSweep.this.feature.getModel().isReinitializing() && !OpSweep.this.feature.getModel().isClusterReinitializing()) {
               OpSweep.this.feature.setBuildStatusGen(FEATURE_STATUS.EDITED);
               OpSweep.this.feature.notifyPropertyChanged(null);
            }

         }
      };
      prop.annotate().setExpressionInfo(new DoublePropExpressionInfo());
      props.registerProp(prop);
      // Twist is checked as a plane angle using the sequence's angle converter, so its value is in
      // the sequence's angle unit.
      com.zentaria.nativeutil.properties.UnitCheck angleCheck = new com.zentaria.nativeutil.properties.UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature);
      prop = new ParametricExpressionProp("twist", "Twist_angle", "0", angleCheck) {
         protected String[] getParameterNames() {
            return new String[]{OpSweep.this.feature.getString("parname")};
         }

         @Override
         public void evaluate(EvalContext context) {
            super.evaluate(context);
            if (OpSweep.this.feature.isBuilt() && !OpSweep.this.feature.isInitializing() && !OpSweep.this.feature.getModel().isReinitializing() && !OpSweep.this.feature.getModel().isClusterReinitializing()) {
               OpSweep.this.feature.setBuildStatusGen(FEATURE_STATUS.EDITED);
               OpSweep.this.feature.notifyPropertyChanged(null);
            }

         }
      };
      prop.annotate().setExpressionInfo(new DoublePropExpressionInfo());
      props.registerProp(prop);
      props.registerProp(new com.zentaria.nativeutil.properties.BooleanProp("twistcomp", "Twist_compensation", true));
      // adjustlen is registered under the adjustspine choice only and must be at least 0.
      com.zentaria.nativeutil.properties.ChoiceProp alignProp = new com.zentaria.nativeutil.properties.ChoiceProp("align", "Face-spine_alignment", "noadjust", new String[]{"noadjust", "adjustspine", "moveface"}, new String[]{"No_adjustment", "Adjust_spine", "Move_face"});
      alignProp.registerProp("adjustspine", new com.zentaria.nativeutil.properties.DoubleProp("adjustlen", "Adjustment_parameter_length", 0.1, new com.zentaria.nativeutil.properties.LowerLimitCheck(0.0)));
      props.registerProp(alignProp);
      props.registerProp(new com.zentaria.nativeutil.properties.StringProp("grep", "Geometry_representation", "spline", new PropChoices(new String[]{"bezier", "spline"}, new String[]{"Bezier", "Spline[curve]"})));
      // rtol must be at least 0 and also passes the same unit check as scale.
      com.zentaria.nativeutil.properties.CheckList rtolChecks = new com.zentaria.nativeutil.properties.CheckList();
      rtolChecks.add(new com.zentaria.nativeutil.properties.MinValueCheck(0.0));
      rtolChecks.add(unitCheck);
      props.registerProp(new com.zentaria.nativeutil.properties.DoubleProp("rtol", "Relative_tolerance", 1.0E-4, rtolChecks));
      // maxknots must be at least 2.
      props.registerProp(new IntProp("maxknots", "Maximum_number_of_knots", 1000, new com.zentaria.nativeutil.properties.IntMinValueCheck(2)));
      return props;
   }

   private void refreshScaleAndTwist(GeomFeature feature) {
      feature.getPropValueInternal("scale").internalReEvaluate();
      feature.getPropValueInternal("twist").internalReEvaluate();
   }

   @Override
   public void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue) {
      super.handlePropertyEvent(event, oldValue, newValue);
      // Only a change to the edge selection re-syncs diredge; other property events only get the
      // base handling.
      if ("edge".equals(event.getPropName())) {
         this.usesImportedCache();
      }

   }

   @Override
   public FlException postUpdateInputSelection() {
      // Re-syncs diredge after any input selection update; returning null reports no error.
      this.usesImportedCache();
      return null;
   }

   // Resets the direction-defining edge to the first followed edge when it is
   // unset or not part of the edges to follow.
   private void usesImportedCache() {
      GeomObjectSelection edgeSelection = this.feature.selection("edge");
      String[] edgeObjects = edgeSelection.objects();
      // An empty edge selection leaves diredge as it is.
      if (edgeObjects.length == 0) {
         return;
      } else if (edgeSelection.dimension().length != 1) {
         return;
      } else {
         GeomObjectSelection dirSelection = this.feature.selection("diredge");
         String[] dirObjects = dirSelection.objects();
         boolean reset = false;
         if (dirObjects.length == 0) {
            reset = true;
         } else if (!ArrayUtil.contains(edgeObjects, dirObjects[0])) {
            reset = true;
         } else {
            // Example: edge holds object e1 with edges {2,5} and diredge holds e1 edge {3}; the
            // difference {3} is non-empty, so diredge is reset to e1 edge 2.
            int[] edgeEntities = edgeSelection.entities(dirObjects[0], 1);
            int[] dirEntities = dirSelection.entities(dirObjects[0], 1);
            int[] missing = ArrayUtil.difference(dirEntities, edgeEntities);
            if (missing.length > 0) {
               reset = true;
            }
         }

         if (!reset) {
            return;
         } else {
            // The replacement is the first entity of the first edge object; if that object has no
            // entities, diredge stays as it is.
            int[] firstEntities = edgeSelection.entities(edgeObjects[0], 1);
            if (firstEntities.length == 0) {
               return;
            } else {
               // The selection is re-initialized to dimension 1 before the single edge is set, so
               // any earlier content is dropped.
               dirSelection.init(1);
               dirSelection.set(edgeObjects[0], new int[]{firstEntities[0]});
            }
         }
      }
   }

   @Override
   public boolean hasInputSelections() {
      return true;
   }

   @Override
   public void importData() {
   }

   @Override
   protected GeometryOperation.CacheType getCacheType() {
      return GeometryOperation.CacheType.IMPGEOM;
   }

   @Override
   protected Geom[] doExecute(Geom[] geoms, ArrayList<String> tags, ArrayList<Integer> bounds, ArrayList<String> otherTags) {
      // bounds holds cumulative counts from collectInputGeoms. Example: 2 face objects and 3 edge
      // objects give bounds [2,5,...], so geoms[0..1] are faces and geoms[2..4] are spine objects.
      GeomBuildOptions buildOptions = new GeomBuildOptions();
      int faceObjCount = bounds.get(0).intValue();
      int edgeObjCount = bounds.get(1).intValue() - faceObjCount;
      Geom3[] spineGeoms = new Geom3[edgeObjCount];
      int[][] spineEdges = new int[edgeObjCount][0];
      // The align setting is validated, and a work-plane matrix may be added, before any spine
      // geometry is touched.
      this.addForAlign(buildOptions, faceObjCount);
      GeomObjectSelection edgeSelection = this.feature.selection("edge");

      for(int i = 0; i < spineGeoms.length; ++i) {
         Geom geom = geoms[i + faceObjCount];
         if (geom.isVirtual()) {
            throw new FlException("Unsupported_operation_on_virtual_geometry");
         }

         // Geometry is repaired before the cast to Geom3 and before it is used as spine input.
         if (geom.needsRepair()) {
            geom = GeomRepairer.repair(geom);
         }

         spineGeoms[i] = (Geom3)geom;
         // Selection entities are 1-based and are shifted to 0-based for the native spine call. A
         // spine object whose tag is not in the edge selection gets an empty edge list.
         if (ArrayUtil.contains(edgeSelection.objects(), tags.get(i + faceObjCount))) {
            spineEdges[i] = edgeSelection.entities(tags.get(i + faceObjCount), 1);

            for(int j = 0; j < spineEdges[i].length; ++j) {
               spineEdges[i][j]--;
            }
         } else {
            spineEdges[i] = new int[0];
         }
      }

      // A direction-defining edge is required once there is more than one spine object or more
      // than one edge; a single edge on a single object needs none.
      if (spineEdges.length > 1 || spineEdges[0].length > 1) {
         GeomObjectSelection dirSelection = this.feature.selection("diredge");
         String[] dirObjects = dirSelection.objects();
         int[] dirDims = dirSelection.dimension();
         // Exactly one object in exactly one dimension, with exactly one entity, must be selected.
         if (dirObjects.length != 1 || dirDims.length != 1) {
            throw new FlException("You_must_specify_a_direction_defining_edge");
         }

         int[] dirEntities = dirSelection.entities(dirObjects[0], dirDims[0]);
         if (dirEntities.length != 1) {
            throw new FlException("You_must_specify_a_direction_defining_edge");
         }

         String dirObject = dirObjects[0];
         // Made 0-based so it matches the shifted entries in spineEdges.
         int dirEdge = dirEntities[0] - 1;
         boolean found = false;

         // The object holding the direction edge is swapped into slot 0. Its geometry and edge
         // list are swapped together so the two arrays stay paired.
         for(int i = 0; i < spineGeoms.length; ++i) {
            if (dirObject.equals(tags.get(i + faceObjCount))) {
               found = true;
               if (i > 0) {
                  Geom3 tmpGeom = spineGeoms[i];
                  spineGeoms[i] = spineGeoms[0];
                  spineGeoms[0] = tmpGeom;
                  int[] tmpEdges = spineEdges[i];
                  spineEdges[i] = spineEdges[0];
                  spineEdges[0] = tmpEdges;
               }
               break;
            }
         }

         if (!found) {
            throw new FlException("Invalid_direction_defining_edge");
         }

         // Within slot 0, the direction edge is swapped to index 0, so createSpine receives it as
         // the first edge of the first spine object.
         int dirIndex = ArrayUtil.indexOf(spineEdges[0], dirEdge);
         if (dirIndex < 0) {
            throw new FlException("Invalid_direction_defining_edge");
         }

         if (dirIndex > 0) {
            int tmpEdge = spineEdges[0][dirIndex];
            spineEdges[0][dirIndex] = spineEdges[0][0];
            spineEdges[0][0] = tmpEdge;
         }
      }

      double rtol = this.feature.getDouble("rtol");
      // With the default rtol 1e-4, rtol*0.01 is 1e-6 and the minimum gives tol 1e-7. With rtol
      // 1e-6, tol becomes 1e-8.
      double tol = Math.min(1.0E-7, rtol * 0.01);
      boolean reverse = this.feature.getBoolean("reversedir");
      // paramRange is passed to createSpine as an output array; the internal case reads its two
      // entries afterwards.
      double[] paramRange = new double[2];
      Geom3 spine = Geom3.createSpine(spineGeoms, spineEdges, tol, reverse, paramRange);
      int maxKnots = this.feature.getInt("maxknots");
      String parName = this.feature.getString("parname");
      String parameterization = this.feature.getString("parameterization");
      double paramMin;
      double paramMax;
      // Picks the parameter interval for the scale and twist expressions. internal uses the range
      // reported by createSpine, and normalizedarclength uses [0,1].
      switch(parameterization) {
      case "internal":
         paramMin = paramRange[0];
         paramMax = paramRange[1];
         break;
      case "normalizedarclength":
         paramMin = 0.0;
         paramMax = 1.0;
         break;
      case "arclength":
      default:
         // Any other value is treated as arc length
         double[] edgeLengths = spine.getEdgeLengths();
         // Arc length runs from 0 to the total spine length; for example, edges of length 2.0 and
         // 3.5 give [0, 5.5].
         double totalLength = 0.0;

         for (double length : edgeLengths) {
            totalLength += length;
         }

         paramMin = 0.0;
         paramMax = totalLength;
         break;
      }

      // Sampling budget: maxknots 1000 gives 10000 points, while maxknots 50 gives the floor of
      // 1000.
      int maxPoints = Math.max(1000, maxKnots * 10);
      String scaleExpr = this.feature.getString("scale");
      String twistExpr = this.feature.getString("twist");
      Geom3 scaleCurve = this.buildSweepSpline(parName, paramMin, paramMax, scaleExpr, 1.0, tol, maxPoints);
      // Scale is used as is. Twist is multiplied by the radians in one unit of the sequence's
      // angle unit, so degrees become radians.
      Geom3 twistCurve = this.buildSweepSpline(parName, paramMin, paramMax, twistExpr, this.feature.getSequence().getRadians(1.0), tol, maxPoints);
      // These options travel with every Geom3.sweep call below.
      buildOptions.setString("align", this.feature.getString("align"));
      buildOptions.setDouble("adjustlen", this.feature.getDouble("adjustlen"));
      buildOptions.setString("twistcomp", this.feature.getString("twistcomp"));
      buildOptions.setString("crossfaces", this.feature.getString("crossfaces"));
      buildOptions.setString("smooth", this.feature.getString("smooth"));
      buildOptions.setString("parameterization", parameterization);
      buildOptions.setString("grep", this.feature.getString("grep"));
      buildOptions.setDouble("rtol", rtol);
      buildOptions.setInt("maxknots", maxKnots);
      // The spine start is the first column of the x, y, z coordinate rows and the spine end is
      // the last column.
      double[][] spineCoords = spine.getVertexCoordinates();
      int numVertices = spine.getNumVertices();
      double[] spineStart = {spineCoords[0][0], spineCoords[1][0], spineCoords[2][0]};
      double[] spineEnd = {spineCoords[0][numVertices - 1], spineCoords[1][numVertices - 1], spineCoords[2][numVertices - 1]};
      // The orientation check runs unless align is moveface.
      if (!"moveface".equals(this.feature.getString("align"))) {
         double[] distances = this.computeEndpointDistances(geoms, faceObjCount, tags, spineStart, spineEnd);
         // Warns when the nearest face center is more than 1% farther from the spine start than
         // from its end. Example: start 10 and end 9 gives 10 > 9.09, so it warns; end 9.95 gives
         // 10 > 10.05, which is false. With no faces both distances are infinite and the test is
         // false.
         if (distances[0] > 1.01 * distances[1]) {
            String warningTag = this.feature.problem().uniquetag("warning");
            GeomProblemFeature warning = (GeomProblemFeature)this.feature.problem().create(warningTag, "GeomWarning");
            // The message depends on reversedir, so it refers to the endpoint that is currently
            // first.
            if (reverse) {
               warning.set("message", "The_spine_starting_point_is_closer_to_the_faces_to_sweep_than_the_spine_endpoint._Consider_toggling_the_Reverse_direction_checkbox");
            } else {
               warning.set("message", "The_spine_endpoint_is_closer_to_the_faces_to_sweep_than_the_spine_starting_point._Consider_toggling_the_Reverse_direction_checkbox");
            }
         }
      }

      ArrayList result = new ArrayList();

      // Sweeps one face object per call. faceno is overwritten on each pass with that object's
      // 0-based face indices, while the other options are shared.
      for(int i = 0; i < faceObjCount; ++i) {
         int[] faces = this.getFaceEntities(tags.get(i));

         assert faces != null && faces.length > 0;

         buildOptions.setIntArray("faceno", this.shiftToZeroBased(faces));
         result.add(Geom3.sweep((Geom3)geoms[i], spine, scaleCurve, twistCurve, buildOptions));
      }

      return (Geom[])result.toArray(new Geom[result.size()]);
   }

   /**
    * noadjust adds nothing. moveface needs all selected face objects to come from one feature that
    * has a work-plane matrix, which it passes on as workplane. adjustspine needs exactly one face
    * object.
    */
   public void addForAlign(GeomBuildOptions options, int numObjects) {
      String align = this.feature.getString("align");
      GeomObjectSelection faceSelection;
      double[][] workPlaneMatrix;
      if (align.equals("moveface")) {
         faceSelection = this.feature.selection("face");
         String[] faceObjects = faceSelection.objects();
         // Owner features are collected in a set, so several objects from one feature count as one
         // owner.
         HashSet owners = new HashSet();

         for (String object : faceObjects) {
            owners.add(this.geomSequence.getFeatureOfObject(object));
         }

         if (owners.size() != 1) {
            throw new FlException("Move_face_only_implemented_for_work_planes");
         }

         // A null matrix means the single owner provides no work plane, which is rejected the same
         // way as several owners.
         workPlaneMatrix = ((GeomFeature)owners.iterator().next()).getOperation().getWorkPlaneMatrix();
         if (workPlaneMatrix != null) {
            options.setMatrix("workplane", workPlaneMatrix);
            return;
         }

         throw new FlException("Move_face_only_implemented_for_work_planes");
      } else if (align.equals("adjustspine")) {
         if (1 != numObjects) {
            throw new FlException("Adjust_spine_only_implemented_for_single_object_selection");
         }
      }

   }

   /**
    * Rewrites the array in place and returns that same array; for example {1,4} becomes {0,3}.
    */
   private int[] shiftToZeroBased(int[] entities) {
      int index = 0;

      for (int value : entities) {
         entities[index++] = value - 1;
      }

      return entities;
   }

   /**
    * Approximates the expression over [paramMin, paramMax] as a 3D spline whose points are
    * (expression, 0, parameter), scales the first coordinate by factor and builds a curve from the
    * result. A NaN bound or an empty or inverted interval is rejected first.
    */
   Geom3 buildSweepSpline(String parName, double paramMin, double paramMax, String expression, double factor, double tol, int maxPoints) {
      if (Double.isNaN(paramMin) || Double.isNaN(paramMax)) {
         throw new FlException("Cannot_sweep_along_intersection_edge");
      } else if (paramMax <= paramMin) {
         throw new FlException("Parameter_minimum_must_be_less_than_parameter_maximum");
      } else {
         // Example: expression "1+s" with parName s samples points (1+s, 0, s), so the parameter
         // itself is carried in the third coordinate.
         String[] expressions = new String[]{expression, "0", parName};
         int sdim = 3;
         double[][][] approximation = this.geomSequence.createSplineApproximation(parName, paramMin, paramMax, expressions, sdim, tol, maxPoints, this.getFunctionDependencies());
         // approximation[0][0] holds the knot vector, and approximation[1] holds one row per
         // control point.
         double[] knots = approximation[0][0];
         double[][] controlPoints = approximation[1];

         for(int i = 0; i < controlPoints.length; ++i) {
            // Only the expression component is scaled; a twist control value of 90 with factor
            // pi/180 becomes about 1.5708.
            controlPoints[i][0] *= factor;
         }

         return (Geom3)Geom3.createCurve(sdim, knots, controlPoints, new double[]{0.0, 0.0, 0.0}, new double[]{0.0, 0.0, 1.0}, 0.0, identityMatrix(1.0, 3), false);
      }
   }

   /**
    * Throws when no face is selected at all; otherwise returns the 1-based face entities selected
    * on the given object.
    */
   private int[] getFaceEntities(String tag) {
      GeomObjectSelection faceSelection = this.feature.selection("face");
      if (faceSelection.objects().length == 0) {
         throw new FlException("You_must_specify_an_entity_selection");
      } else {
         return faceSelection.entities(tag, 2);
      }
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, int[][] assoc, List<GeomFeatureList> featureLists) {
      return this.createOutputAssocs(geoms, assoc, featureLists, true);
   }

   @Override
   protected Geom[] collectInputGeoms(ArrayList<String> tags, ArrayList<Integer> bounds, ArrayList<int[]> assocIds) throws FlException {
      // Geometries are appended in getInputPropNames order, and after each property the running
      // total goes into bounds. Only diredge may be empty.
      ArrayList geomList = new ArrayList();
      String[] propNames = this.getInputPropNames();

      for (String propName : propNames) {
         GeomObjectSelection selection = this.feature.selection(propName);
         List geomObjects = selection.getGeomObjects();
         if (geomObjects.size() == 0 && !"diredge".equals(propName)) {
            FlException error = new FlException("You_need_to_provide_input_entities");
            error.addParameterPair("Property", propName);
            throw error;
         }

         for (GeomObject object : (List<GeomObject>) geomObjects) {
            if (object.getGeom() == null) {
               throw new RuntimeException("Internal geometry error. Missing geometry");
            }

            // A face object with no selected faces is skipped completely, with no geometry, tag or
            // assoc id, so tags stay aligned with geoms. Assoc ids are recorded for face objects
            // only.
            if (propName.equals("face")) {
               int[] faces = this.getFaceEntities(object.tag());
               if (faces == null || faces.length == 0) {
                  continue;
               }

               assocIds.add(object.getAssocID());
            }

            geomList.add(object.getGeom());
            this.updateObjectStatus(object, propName);
            tags.add(object.tag());
         }

         // Example: 2 face, 3 edge and 1 diredge objects give bounds [2, 5, 6].
         bounds.add(geomList.size());
      }

      return (Geom[])geomList.toArray(new Geom[geomList.size()]);
   }

   @Override
   public String[] getInputPropNames() {
      return new String[]{"face", "edge", "diredge"};
   }

   @Override
   public String[] getRemovableInputPropNames() {
      // diredge is not listed here, unlike face and edge.
      return new String[]{"face", "edge"};
   }

   @Override
   public GeometryOperation.KeepType getKeepInputObjectsType() {
      return GeometryOperation.KeepType.KEEP_PROP;
   }

   /**
    * keep false gives USUAL and includefinal gives USED_INCLUDE. Otherwise a face or edge object
    * that is only partly selected stays USED_INCLUDE, while a fully selected one becomes
    * USED_INCLUDE_NOT. Example: 2 of 6 faces selected gives USED_INCLUDE.
    */
   @Override
   protected GEOM_OBJECT_STATUS getObjectStatus(GeomObject object, String propName) {
      if (!this.feature.getBoolean("keep")) {
         return GEOM_OBJECT_STATUS.USUAL;
      } else if (this.feature.getBoolean("includefinal")) {
         return GEOM_OBJECT_STATUS.USED_INCLUDE;
      } else if ("face".equals(propName)) {
         if (this.feature.selection(propName).getEntities(object).length < object.getNFaces()) {
            return GEOM_OBJECT_STATUS.USED_INCLUDE;
         } else {
            return GEOM_OBJECT_STATUS.USED_INCLUDE_NOT;
         }
      } else {
         return "edge".equals(propName) ? (this.feature.selection(propName).getEntities(object).length < object.getNEdges() ? GEOM_OBJECT_STATUS.USED_INCLUDE : GEOM_OBJECT_STATUS.USED_INCLUDE_NOT) : GEOM_OBJECT_STATUS.USUAL;
      }
   }

   @Override
   public void setGuiDefaults() {
      // GUI defaults differ from the property defaults: includefinal becomes false (default true)
      // and crossfaces becomes true (default false).
      this.feature.set("includefinal", false);
      this.feature.set("crossfaces", true);
   }

   @Override
   public double getWorkEstimate() {
      return 10.0;
   }

   // Returns the smallest distances from the face centers to the spine start and end points.
   private double[] computeEndpointDistances(Geom[] geoms, int faceObjCount, ArrayList<String> tags, double[] spineStart, double[] spineEnd) {
      // Both minima start at infinity, so the first face sets them; if no faces are visited, both
      // stay infinite.
      double minStartDist = Double.POSITIVE_INFINITY;
      double minEndDist = Double.POSITIVE_INFINITY;

      for(int i = 0; i < faceObjCount; ++i) {
         int[] faces = this.getFaceEntities(tags.get(i));

         assert faces != null && faces.length > 0;

         this.shiftToZeroBased(faces);
         Geom3 geom = (Geom3)geoms[i];

         for(int j = 0; j < faces.length; ++j) {
            double[][] paramRange = geom.getFaceParamRange(faces[j]);
            // Uses the midpoint of the face's parameter rectangle; for example u in [0,2] and v in
            // [-1,1] give (1,0). This is a parametric center and need not be the geometric
            // centroid.
            double midU = (paramRange[0][0] + paramRange[1][0]) * 0.5;
            double midV = (paramRange[0][1] + paramRange[1][1]) * 0.5;
            double[][][] evaluated = geom.evaluateFaces(new int[]{faces[j]}, new double[][]{{midU}, {midV}}, 0);
            // Takes the x, y and z values of the single evaluated point.
            double[] center = new double[]{evaluated[0][0][0], evaluated[1][0][0], evaluated[2][0][0]};
            double endDist = ArrayUtil.norm(ArrayUtil.subtract(spineEnd, center));
            double startDist = ArrayUtil.norm(ArrayUtil.subtract(spineStart, center));
            if (minStartDist > startDist) {
               minStartDist = startDist;
            }

            if (minEndDist > endDist) {
               minEndDist = endDist;
            }
         }
      }

      return new double[]{minStartDist, minEndDist};
   }
}
