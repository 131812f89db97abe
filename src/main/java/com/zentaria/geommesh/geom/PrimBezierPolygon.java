/*
 * Builds a curve, or in 2D optionally a solid, from a chain of weighted Bezier segments.
 * createPropSet registers the type choice, control-point matrix, weights and per-segment degrees.
 * doExecutePrimitive checks that the counts agree, slices the control points into one row block
 * per segment, adds a straight closing segment when needed, and composes the pieces; in 3D it then
 * places the result with the input work plane. The 2D sketch side receives the same properties
 * through collectSnapshotData and setCGHandlerProperties.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

// Curve of Bezier segments, segment i of degree degree[i]; consecutive segments share their end control point.
public class PrimBezierPolygon extends GeomBasePrimFeature {
   public PrimBezierPolygon(String tag) {
      super(tag);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      // The base class registers its shared properties first, and the Bezier-specific ones are
      // appended after them.
      PropSet propSet = super.createPropSet(info);
      int sdim = info.sdim;
      ChoiceProp typeProp;
      if (sdim == 2) {
         // Only 2D offers "solid". Both dimensions default to "open", which makes
         // doExecutePrimitive skip the closing segment.
         typeProp = new ChoiceProp("type", "Type", "open", new String[]{"solid", "closed", "open"}, new String[]{"Solid[geometric]", "Closed_curve", "Open_curve"});
      } else {
         typeProp = new ChoiceProp("type", "Type", "open", new String[]{"closed", "open"}, new String[]{"Closed_curve", "Open_curve"});
      }

      propSet.registerProp(typeProp);
      // The matrix has one row per coordinate and one column per control point, and it starts with
      // zero columns.
      DoubleMatrixProp controlPointsProp = new DoubleMatrixProp("p", "Control_points", new double[sdim][0], new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
      if (sdim == 2) {
         // Constraint flags for the control points are registered only in 2D, the only dimension
         // with a sketch object (see shouldHaveSketchObject).
         propSet.registerProp(this.createConstraintProp(controlPointsProp, -1, false));
      }

      propSet.registerProp(controlPointsProp);
      propSet.registerProp(new VectorProp("w", "Weights", new double[0]));
      // Weights and degrees start empty, so a feature left at its defaults fails the count check
      // in doExecutePrimitive.
      propSet.registerProp(new IntArrayProp("degree", "Degrees", new int[0]));
      return propSet;
   }

   @Override
   public Geom doExecutePrimitive() {
      int sdim = this.geomSequence.getSDim();
      double[][] points = this.feature.getDoubleMatrix("p");
      double[] weights = this.feature.getDoubleArray("w");
      int[] degrees = this.feature.getIntArray("degree");
      // Control points are columns, so their count is the row length; an empty matrix counts as 0.
      int numPoints = points.length > 0 ? points[0].length : 0;
      // Because neighbouring segments share an end point, n segments need 1 + sum of their degrees
      // points. For degrees {3, 2} that is 6: segment 0 uses points 0..3 and segment 1 uses points
      // 3..5.
      int expected = 1;
      for (int degree : degrees) {
         expected += degree;
      }

      // Fails on no segments, on a point count that differs from the degree sum, or on a weight
      // count that differs from the point count.
      if (degrees.length == 0 || numPoints != expected || weights.length != numPoints) {
         throw new FlException("Incorrect_number_of_control_points");
      }

      String type = this.feature.getString("type");
      // A closing segment is added only for "closed" or "solid" when
      // AbstractCompositeCurveComponent.isClosed reports the point-per-row list as not already
      // closed. The transpose turns the coordinate-per-row matrix into that point-per-row list.
      boolean closing = !type.equals("open") && !AbstractCompositeCurveComponent.isClosed(ArrayUtil.transpose(points));
      // Leaves one extra slot at the end for the closing segment.
      Geom[] segments = new Geom[closing ? degrees.length + 1 : degrees.length];
      int first = 0;

      for (int i = 0; i < degrees.length; ++i) {
         // Rows are control points, with the weight in the last column.
         double[][] rows = new double[degrees[i] + 1][sdim + 1];
         for (int k = 0; k <= degrees[i]; ++k) {
            for (int j = 0; j < sdim; ++j) {
               rows[k][j] = points[j][first + k];
            }
            rows[k][sdim] = weights[first + k];
         }
         segments[i] = Geom.createBezierCurve(rows);
         // Advances by the degree, not by degree + 1, so the next segment starts on this segment's
         // last control point.
         first += degrees[i];
      }

      if (closing) {
         // Straight segment from the last control point back to the first.
         double[][] rows = new double[2][sdim + 1];
         for (int j = 0; j < sdim; ++j) {
            rows[0][j] = points[j][numPoints - 1];
            rows[1][j] = points[j][0];
         }
         // Both ends of the closing segment get weight 1.
         rows[0][sdim] = 1.0D;
         rows[1][sdim] = 1.0D;
         segments[degrees.length] = Geom.createBezierCurve(rows);
      }

      // Passes 2 for type "solid" and 1 for the curve types.
      Geom geom = Geom.compose(segments, sdim, type.equals("solid") ? 2 : 1, new GeomBuildOptions(), new GeomBuildOptions());
      if (sdim == 3) {
         ((Geom3)geom).transformFromWorkPlane(new double[]{0.0D, 0.0D, 0.0D}, new double[]{0.0D, 0.0D, 1.0D}, 0.0D, getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
      }

      return geom;
   }

   @Override
   public boolean shouldHaveSketchObject() {
      // Only 2D sequences get a sketch object, which matches the 2D-only constraint property.
      return this.geomSequence.getSDim() == 2;
   }

   @Override
   protected int[][] createSketchAssoc(int[][] assoc) {
      int[][] unitAssoc = this.makeUnitAssoc(assoc);
      // The inner control points of the segments are auxiliary vertices in the sketch.
      int auxVertices = 0;
      // Each segment of degree d has d - 1 inner points; degrees {3, 2} give 2 + 1 = 3 auxiliary
      // vertices.
      for (int degree : this.feature.getIntArray("degree")) {
         auxVertices += degree - 1;
      }

      this.geomSequence.geomManagerNative().getGeomManagerNewVersion().addAuxEntities(unitAssoc[0], assoc[0], auxVertices, 0);
      return unitAssoc;
   }

   @Override
   public void collectSnapshotData(SketchSnapshotData data) {
      double[][] points = this.feature.getDoubleMatrix("p");
      int[] flags = this.getConstrFlags("p");
      // Sized to the current number of control points. Flags are copied only while both arrays
      // have entries, so missing flags stay 0 and surplus flags are dropped.
      int[] constraints = new int[points.length > 0 ? points[0].length : 0];
      for (int i = 0; i < constraints.length && i < flags.length; ++i) {
         constraints[i] = flags[i];
      }

      String type = this.feature.getString("type");
      data.set("p", points);
      data.set("w", this.feature.getDoubleArray("w"));
      data.set("degree", this.feature.getIntArray("degree"));
      data.set("pConstr", constraints);
      // "closed" is 1 for both the "closed" and the "solid" type, and "solid" is 1 only for
      // "solid".
      data.set("closed", type.equals("open") ? 0 : 1);
      data.set("solid", type.equals("solid") ? 1 : 0);
   }

   public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean flag) {
      // Copies the snapshot fields under the same keys that collectSnapshotData wrote.
      GeomBuildOptions options = new GeomBuildOptions();
      options.setDoubleMatrix("p", data.getDoubleMatrix("p"));
      options.setDoubleArray("w", data.getDoubleArray("w"));
      options.setIntArray("degree", data.getIntArray("degree"));
      options.setIntArray("pConstr", data.getIntArray("pConstr"));
      options.setInt("closed", data.getInt("closed"));
      options.setInt("solid", data.getInt("solid"));
      handler.setObjectProperties(data.getId(), options, data.getParentId());
   }
}
