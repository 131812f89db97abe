/*
 * Models a rational Bézier curve of degree 2 or 3. Its control points are held in property "p",
 * with one row per coordinate and one column per point, and its weights in property "w".
 * createPropSet registers both properties with their checks, and doExecutePrimitive joins them
 * into point-plus-weight rows, rejects coinciding points and builds the native curve, mapping it
 * out of the work plane in 3D. Move, scale, reverse and end-point edits work by rewriting the
 * property expressions. The sketch methods copy points, weights and per-point constraint flags to
 * and from snapshot data, a native handler and a little-endian byte buffer, and getDegree sets the
 * point count used everywhere.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.PropertySetUtil;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CoordinatesCheck;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class PrimBezierCurve extends AbstractCompositeCurveComponent {
   /**
    * Property keys and group names; the methods below use the same string literals directly, so
    * renaming a key means changing both.
    */
   public static final String WEIGHTS = "w";
   public static final String CTRLP = "p";
   public static final String CONTROLPOINTS_DESC = "Control_points";
   private static final String WEIGHTS_GROUP_NAME = "Weights";

   public PrimBezierCurve(String tag) {
      super(tag);
   }

   /**
    * Control points default to zeros in an sdim by (degree + 1) matrix. For a 2D cubic, pointNames
    * is 1..4, allNames is x,y,1,2,3,4 and coordIndices is {4,5}.
    */
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet propSet = super.createPropSet(info);
      String[] coordNames = new String[]{"x", "y", "z"};
      // Falls back to x, y, z until a sequence is attached, and then only the first sdim names are
      // used.
      if (this.geomSequence != null) {
         coordNames = this.getCoordNames();
      }

      int sdim = info.sdim;
      String[] usedCoordNames = ArrayUtil.subArray(coordNames, 0, sdim);
      int numPoints = this.getDegree() + 1;
      String[] pointNames = ArrayUtil.toStringArray(ArrayUtil.range(1, 1, numPoints));
      String[] allNames = ArrayUtil.concatArrays(usedCoordNames, pointNames, 0);
      int numNames = allNames.length;
      int[] coordIndices = new int[sdim];

      for(int i = 0; i < sdim; ++i) {
         coordIndices[i] = numNames - sdim + i;
      }

      CheckChain pointCheck = new CheckChain(new PropCheck[]{new CoordinatesCheck(sdim, numPoints, allNames, this.getDynamicCoordNames(), coordIndices), new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)});
      double[][] defaultPoints = new double[sdim][numPoints];
      ArrayUtil.fill(defaultPoints, 0.0D);
      DoubleMatrixProp controlPointsProp = new DoubleMatrixProp("p", "Control_points", defaultPoints, pointCheck);
      controlPointsProp.getCheck().setAllowedValuesDependProps(new String[]{"workplanesrc", "workplane"});
      // The constraint property exists only for 2D sketches and is registered before the points it
      // refers to.
      if (sdim == 2) {
         propSet.registerProp(this.createConstraintProp(controlPointsProp, numPoints, false));
      }

      propSet.registerProp(controlPointsProp);
      // One nonnegative weight per control point, named 1..n like the points, with defaults from
      // getDefaultWeights.
      propSet.registerProp(new VectorProp("w", "Weights", this.getDefaultWeights(), new CheckChain(new PropCheck[]{new RangeCheck(numPoints, pointNames, new NonNegativeCheck()), new UnitCheck(info.uConv, this.feature)})));
      return propSet;
   }

   public Geom doExecutePrimitive() {
      Geom geom = this.buildGeom();
      // The curve is built in work-plane coordinates, so in 3D it is mapped to global space with
      // the input work-plane transformation, placed at the origin with the z axis as normal and no
      // rotation.
      if (geom.getSDim() == 3) {
         ((Geom3)geom).transformFromWorkPlane(new double[]{0.0D, 0.0D, 0.0D}, new double[]{0.0D, 0.0D, 1.0D}, 0.0D, this.getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
      }

      return geom;
   }

   public boolean shouldHaveSketchObject() {
      return this.geomSequence.getSDim() == 2;
   }

   @Override
   protected int[][] createSketchAssoc(int[][] assoc) {
      // Inner control points become auxiliary sketch vertices, with degree - 1 vertices and no
      // edges (one for quadratic, two for cubic).
      int[][] unitAssoc = this.makeUnitAssoc(assoc);
      GeomManager geomManager = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();
      AuxEntityCount auxEntities = this.getNumAuxEntities();
      geomManager.addAuxEntities(unitAssoc[0], assoc[0], auxEntities.numVertices, auxEntities.numEdges);
      return unitAssoc;
   }

   public List<FeatureGroupInfo> getGUIGroupInfoList() {
      ArrayList groups = new ArrayList(2);
      groups.add(new FeatureGroupInfo("Control_points", true, true, new String[]{"p"}, null));
      groups.add(new FeatureGroupInfo("Weights", true, true, new String[]{"w"}, null));
      // The coordinate-system group is added only when the feature has one.
      if (this.hasCoordinateSystem()) {
         groups.add(new FeatureGroupInfo("Coordinate_system", true, true, new String[]{"wpsrc", "workplane"}));
      }

      return groups;
   }

   /**
    * Each coordinate expression in row i is rewritten with scale 1 and offset displacement[i], so
    * expressions are kept rather than replaced by numbers; skip leaves the feature unchanged.
    */
   public boolean moveObjectsByTransformingProps(double[] displacement, boolean skip) {
      if (skip) {
         return true;
      } else {
         String[][] expressions = this.feature.getStringMatrix("p");
         double[][] values = this.feature.getDoubleMatrix("p");

         for(int i = 0; i < this.geomSequence.getSDim(); ++i) {
            for(int j = 0; j < expressions[0].length; ++j) {
               expressions[i][j] = scaleExpression(expressions[i][j], values[i][j], 1.0D, displacement[i]);
            }
         }

         this.feature.set("p", expressions);
         return true;
      }
   }

   public boolean scaleObjectsByTransformingProps(double[] factors, boolean flag, double[] center, boolean skip) {
      if (skip) {
         return true;
      } else {
         String[][] expressions = this.feature.getStringMatrix("p");
         double[][] values = this.feature.getDoubleMatrix("p");

         for(int i = 0; i < this.geomSequence.getSDim(); ++i) {
            for(int j = 0; j < expressions[0].length; ++j) {
               // Scaling about a center gives x' = f*x + c*(1 - f). With f = 2, c = 1 and x = 3
               // the result is 5, twice the distance from the center.
               expressions[i][j] = scaleExpression(expressions[i][j], values[i][j], factors[i], center[i] * (1.0D - factors[i]));
            }
         }

         this.feature.set("p", expressions);
         return true;
      }
   }

   public boolean canBeAComponent() {
      return true;
   }

   /**
    * Control point numbers are 1-based: 1 is the start and degree + 1 is the end.
    */
   public double[] getPoint(boolean end) {
      return end ? this.getControlPoint(this.getDegree() + 1) : this.getControlPoint(1);
   }

   public double[] getPointIgnoreCheck(boolean end) {
      // Reads the internal value without running checks, then transposes it so rows are points;
      // index degree is the last point.
      return end ? ArrayUtil.transposeDoubles(this.feature.getPropValueInternal("p").getDoubleMatrixValue())[this.getDegree()] : ArrayUtil.transposeDoubles(this.feature.getPropValueInternal("p").getDoubleMatrixValue())[0];
   }

   public boolean movePoint(double[] newPoint, boolean end) {
      double[] point = this.getPointIgnoreCheck(end);
      // Only the first or last column of "p" is written, one coordinate at a time, so newPoint
      // needs at least sdim entries.
      int index = end ? this.getDegree() : 0;
      int sdim = this.geomSequence.getSDim();

      for(int i = 0; i < sdim; ++i) {
         point[i] = newPoint[i];
         this.feature.setIndex("p", point[i], i, index);
      }

      return true;
   }

   public void reverse() {
      // Reversing the point-plus-weight rows as strings keeps user expressions and moves each
      // weight together with its point.
      String[][] rows = this.getOutputSelAssocIds();
      String[][] reversed = new String[rows.length][rows[0].length];

      for(int i = 0; i < rows.length; ++i) {
         reversed[i] = rows[rows.length - 1 - i];
      }

      this.setControlPoints(reversed);
   }

   public boolean canMergeWithSame() {
      return false;
   }

   public boolean canMergeWithAny() {
      return false;
   }

   public int getNumberOfSegments() {
      return 1;
   }

   public AuxEntityCount getNumAuxEntities() {
      // Inner control points count as auxiliary vertices; there are no auxiliary edges.
      int count = this.getDegree() - 1;
      return new AuxEntityCount(count, 0);
   }

   public double[][] getVertices() {
      double[][] vertices = new double[2][this.geomSequence.getSDim()];
      // Row 0 is the start point and row 1 is the end point.
      vertices[0] = this.getControlPoint(1);
      vertices[1] = this.getControlPoint(this.getDegree() + 1);
      return vertices;
   }

   public void restrict(int start, int end) {
   }

   public void compositeCurves(List<CompositeCurveComponent> components, List<CompositeCurveComponent> result) {
      // Bézier components are not combined here; any call raises an internal geometry error.
      throw new FlException("Internal_geometry_error");
   }

   public CompositeCurveComponent.VERTEXMOVED determineIfStartOrEndVertexIsMoved(String propName) {
      // Any change to "p" may move both ends, and other properties move neither.
      return propName.equals("p") ? CompositeCurveComponent.VERTEXMOVED.BOTH : CompositeCurveComponent.VERTEXMOVED.NONE;
   }

   public String[] getDefaultWeights() {
      int degree = this.getDegree();
      FlStringList weights = new FlStringList();
      // Weights are expressions. A quadratic gets 1, 1/sqrt(2), 1, which makes a circular quarter
      // arc when the control polygon has a right angle and equal legs; a cubic gets four 1s.
      if (degree != 2) {
         for(int i = 0; i < degree + 1; ++i) {
            weights.add("1");
         }
      } else {
         weights.add("1");
         weights.add("1/sqrt(2)");
         weights.add("1");
      }

      return weights.toArray();
   }

   public int getDegree() {
      // The degree comes only from the operation ID, and any ID other than the two Bézier IDs
      // throws.
      GeomOperationID.ID id = GeomOperationID.ID.fromString(this.getID());
      switch(id) {
         case QUADRATICBEZIER:
            return 2;
         case CUBICBEZIER:
            return 3;
         default:
            throw new FlException("Unknown_operation_ID");
      }
   }

   private double[] getControlPoint(int number) {
      // Transposes so each row is a point, then picks the 1-based number.
      return ArrayUtil.transposeDoubles(this.feature.getDoubleMatrix("p"))[number - 1];
   }

   // Rows are control points, with the weight in the last column.
   private String[][] getOutputSelAssocIds() {
      // Converts the per-coordinate layout of "p" to per-point rows, with the weight at index
      // sdim; a 2D cubic gives 4 rows of 3.
      int sdim = this.geomSequence.getSDim();
      String[][] points = this.feature.getStringMatrix("p");
      String[] weights = this.feature.getStringArray("w");
      int degree = this.getDegree();
      String[][] rows = new String[degree + 1][sdim + 1];

      for(int i = 0; i < degree + 1; ++i) {
         for(int j = 0; j < sdim; ++j) {
            rows[i][j] = points[j][i];
         }

         rows[i][sdim] = weights[i];
      }

      return rows;
   }

   // Rows are control points, with the weight in the last column.
   private double[][] getSnapshotForFeature() {
      // Numeric twin of getOutputSelAssocIds, and buildGeom uses its layout.
      int sdim = this.geomSequence.getSDim();
      double[][] points = this.feature.getDoubleMatrix("p");
      double[] weights = this.feature.getDoubleArray("w");
      int degree = this.getDegree();
      double[][] rows = new double[degree + 1][sdim + 1];

      for(int i = 0; i < degree + 1; ++i) {
         for(int j = 0; j < sdim; ++j) {
            rows[i][j] = points[j][i];
         }

         rows[i][sdim] = weights[i];
      }

      return rows;
   }

   private void setControlPoints(String[][] rows) {
      // Drops the last column (the weights) and transposes back to the per-coordinate layout of
      // "p"; the last column becomes "w".
      String[][] points = ArrayUtil.subMatrix(rows, ArrayUtil.range(0, 1, rows.length - 1), ArrayUtil.range(0, 1, rows[0].length - 2));
      PropertySetUtil.set(this.feature, "p", ArrayUtil.transposeStrings(points));
      String[] weights = ArrayUtil.column(rows, rows[0].length - 1);
      PropertySetUtil.set(this.feature, "w", weights);
   }

   private Geom buildGeom() {
      double[][] rows = this.getSnapshotForFeature();
      // Validation runs before the native call, so bad input fails with a named error rather than
      // inside the native builder.
      this.checkControlPoints(rows);
      return Geom.createBezierCurve(rows);
   }

   /**
    * Uses exact equality. It throws when there are fewer than two points, when the first two or
    * the last two points coincide, or when the ends coincide; for example, a quadratic
    * (0,0),(1,1),(0,0) fails on coinciding ends.
    */
   private boolean checkControlPoints(double[][] rows) {
      int sdim = this.geomSequence.getSDim();
      int numPoints = rows.length;
      if (numPoints < 2) {
         throw new FlException("Invalid_curve");
      } else {
         boolean firstTwoCoincide = true;

         int j;
         for(j = 0; j < sdim; ++j) {
            if (rows[0][j] != rows[1][j]) {
               firstTwoCoincide = false;
               break;
            }
         }

         boolean lastTwoCoincide = true;

         for(j = 0; j < sdim; ++j) {
            if (rows[numPoints - 2][j] != rows[numPoints - 1][j]) {
               lastTwoCoincide = false;
               break;
            }
         }

         boolean endsAndInnerCoincide = false;
         // This check needs a second and a second-to-last point, so it runs only with three or
         // more points.
         if (numPoints >= 3) {
            endsAndInnerCoincide = true;

            for(j = 0; j < sdim; ++j) {
               if (rows[0][j] != rows[numPoints - 1][j] || rows[1][j] != rows[numPoints - 2][j]) {
                  endsAndInnerCoincide = false;
                  break;
               }
            }
         }

         boolean endsCoincide = true;

         for(j = 0; j < sdim; ++j) {
            if (rows[0][j] != rows[numPoints - 1][j]) {
               endsCoincide = false;
               break;
            }
         }

         // Returns true only when none of the coincidence cases hold, and never returns false.
         if (!firstTwoCoincide && !lastTwoCoincide && !endsAndInnerCoincide && !endsCoincide) {
            return true;
         } else {
            throw new FlException("Coinciding_control_points");
         }
      }
   }

   public void prepareForEditingInPlace() {
   }

   public void collectSnapshotData(SketchSnapshotData data) {
      double[][] points = this.feature.getDoubleMatrix("p");
      int numPoints = points[0].length;
      // A point's flag is 1 when its constraint entry is the string "on" and 0 otherwise.
      int[] constraints = new int[numPoints];
      String constraintProp = SketchPropUtil.constraintName("p");

      for(int i = 0; i < numPoints; ++i) {
         constraints[i] = "on".equals(this.feature.getString(constraintProp, i)) ? 1 : 0;
      }

      data.set("p", points);
      data.set("w", this.feature.getDoubleArray("w"));
      data.set("pConstr", constraints);
   }

   public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData data, boolean flag) {
      // Copies points, weights and constraint flags into build options and sends them to the
      // handler under the snapshot's id and parent id.
      GeomBuildOptions options = new GeomBuildOptions();
      options.setDoubleMatrix("p", data.getDoubleMatrix("p"));
      options.setDoubleArray("w", data.getDoubleArray("w"));
      options.setIntArray( "pConstr", data.getIntArray( "pConstr"));
      handler.setObjectProperties(data.getId(), options, data.getParentId());
   }

   public void updateFromCGHandler(CGHandler handler, boolean update, boolean flag, SketchSnapshotData data) {
      // When update is set, only control points are read back from the handler; "w" is not changed
      // here.
      if (update) {
         GeomBuildOptions options = new GeomBuildOptions();
         handler.getObjectProperties(this.feature.getId(), options, this.getCGHParent());
         SketchPropUtil.setDoubleMatrixWithOnOff(this.feature, "p", options.getDoubleMatrix( "p"), data);
      }

   }

   public static byte[] serializeDrawEditData(SketchSnapshotData data) {
      double[][] points = data.getDoubleMatrix("p");
      int numPoints = points[0].length;
      double[] weights = data.getDoubleArray("w");
      // The layout is an int type id, an int degree (numPoints - 1), then x, y and weight as
      // doubles for each point, so a cubic takes 8 + 96 = 104 bytes; only two coordinates are
      // written.
      ByteBuffer buffer = ByteBuffer.allocate(8 + 3 * numPoints * 8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(FreeDrawEditEnums.BEZIERCURVE.getTypeId());
      buffer.putInt(numPoints - 1);

      for(int i = 0; i < numPoints; ++i) {
         for(int j = 0; j < 2; ++j) {
            buffer.putDouble(points[j][i]);
         }

         buffer.putDouble(weights[i]);
      }

      return buffer.array();
   }

   public void deserializeDrawEditData(ByteBuffer buffer) {
      // Reading starts at the degree field, so the buffer must already be past the type id written
      // by serializeDrawEditData.
      int degree = buffer.getInt();
      double[][] points = new double[2][degree + 1];
      double[] weights = new double[degree + 1];

      for(int i = 0; i < degree + 1; ++i) {
         points[0][i] = buffer.getDouble();
         points[1][i] = buffer.getDouble();
         weights[i] = buffer.getDouble();
      }

      // Weights are read only to advance the buffer; only the points are stored, and only if they
      // differ.
      this.setMatrixIfChanged("p", points);
   }
}
