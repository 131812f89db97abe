/*
 * Defines a point primitive for a geometry sequence that holds a matrix of coordinates, one column
 * per point and one row per space dimension, and turns each column into its own point geometry.
 * Each point carries an integer ID in "pid", and "pvalid" keeps the last coordinates those IDs
 * were matched to. usesImportedCache rebuilds both after the coordinates change, so IDs follow
 * points by value when they are added or removed. In 2D the same coordinates are exchanged with a
 * sketch constraint handler through snapshot data, a native property list, and a little-endian
 * byte stream for drawing edits.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom1;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.NativePropertyList;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.ExpressionMatrixProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.MatrixSizeCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.MatrixUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PrimPoint extends GeomBasePrimFeature implements SideEffect {

   public PrimPoint(String tag) {
      super(tag);
   }

   @Override
   public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
      PropSet propSet = super.createPropSet(info);
      propSet.setCurrentGroupDescription("Point");
      int sDim = info.sdim;
      // The default is a single point at the origin with sDim rows and one column; for any other
      // sDim the matrix stays null.
      double[][] e = null;
      if(sDim == 1) {
         e = new double[][]{{0.0D}};
      } else if(sDim == 2) {
         e = new double[][]{{0.0D}, {0.0D}};
      } else if(sDim == 3) {
         e = new double[][]{{0.0D}, {0.0D}, {0.0D}};
      }

      ExpressionMatrixProp pointProp = new ExpressionMatrixProp("p", "Point_coordinate", e, new CheckChain(new PropCheck[]{new MatrixSizeCheck(sDim, 1, 2147483646, this.getDynamicCoordNames()), new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature)}));
      pointProp.getCheck().setAllowedValuesDependProps(new String[]{"workplanesrc", "workplane"});
      pointProp.annotate().bc();
      pointProp.addSideEffect(this);
      // Only 2D points get a constraint property, which matches the sketch paths below that insist
      // on two coordinate rows.
      if(sDim == 2) {
         propSet.registerProp(this.createConstraintProp(pointProp, 2, false));
      }

      propSet.registerProp(pointProp);
      // One default ID (0) pairs with the single default point, so the counts already match before
      // any edit.
      IntArrayProp idProp = new IntArrayProp("pid", "Point_IDs", new int[1]);
      idProp.annotate().r();
      propSet.registerProp(idProp);
      DoubleMatrixProp validProp = new DoubleMatrixProp("pvalid", "Valid_point_coordinates", e);
      validProp.annotate().r();
      propSet.registerProp(validProp);
      return propSet;
   }

   @Override
   public void activate(Property prop) {
      if(prop.isValid()) {
         this.usesImportedCache();
      }
   }

   // Keeps point IDs stable: points seen before keep their ID, new points get fresh IDs.
   private void usesImportedCache() {
      double[][] points = this.feature.getDoubleMatrix("p");
      if(!MatrixUtil.isValidMatrix(points)) {
         return;
      }

      int pointCount = points[0].length;
      int[] ids = this.feature.getIntArray("pid");
      int idCount = ids.length;
      // Same count means no point was added or removed, so existing IDs keep their positions and
      // only the reference coordinates are refreshed.
      if(pointCount == idCount) {
         this.feature.set("pvalid", points);
         return;
      }

      // This must still hold the coordinates from before the edit, with at least idCount columns,
      // because column i is paired with ids[i].
      double[][] validPoints = this.feature.getDoubleMatrix("pvalid");
      int dimension = validPoints.length;
      HashMap idByPoint = new HashMap();
      int maxId = 0;

      int i;
      for(i = 0; i < idCount; ++i) {
         // Vector equality compares elements with Double.equals, so a point matches only if every
         // coordinate is bit-for-bit equal.
         Vector key = new Vector(dimension);

         for(int j = 0; j < dimension; ++j) {
            key.add(Double.valueOf(validPoints[j][i]));
         }

         idByPoint.put(key, Integer.valueOf(ids[i]));
         // Starting from 0, fresh IDs begin at 1 when there are no earlier IDs, or just above the
         // largest earlier ID.
         maxId = Math.max(maxId, ids[i]);
      }

      int[] newIds = new int[pointCount];

      // Example: ids {1,2} at (0,0),(1,0), and new columns (1,0),(2,2),(0,0) give newIds {2,3,1}.
      for(i = 0; i < pointCount; ++i) {
         Vector key = new Vector(dimension);

         for(int j = 0; j < dimension; ++j) {
            key.add(Double.valueOf(points[j][i]));
         }

         Integer id = (Integer)idByPoint.get(key);
         if(id != null) {
            newIds[i] = id.intValue();
         } else {
            ++maxId;
            newIds[i] = maxId;
         }
      }

      this.feature.set("pid", newIds);
      this.feature.set("pvalid", points);
   }

   @Override
   public Geom doExecutePrimitive() {
      // Points are not built through this single-geometry path; doExecute builds one geometry per
      // column instead.
      return null;
   }

   @Override
   protected Geom[] doExecute(Geom[] dependencies, ArrayList<String> depLabels, ArrayList<Integer> inputCounts, ArrayList<String> outputTags) {
      // IDs are refreshed before building so that "pid" has one entry per column when
      // createOutputAssoc reads it for the same result array.
      this.usesImportedCache();
      double[][] points = this.feature.getDoubleMatrix("p");
      int dim = points.length;
      if(!MatrixUtil.isValidMatrix(points)) {
         throw new FlException("Illegal_input_coordinate_matrix", new String[0]);
      } else {
         int pointCount = points[0].length;
         Geom[] result = new Geom[pointCount];
         int i;
         Geom3 geom;
         double[][] workPlaneTransform;
         switch(dim) {
         case 1:
            for(int index = 0; index < pointCount; ++index) {
               // 1D points carry no work plane; the coordinate goes straight into a Geom1.
               result[index] = new Geom1(0, new double[]{points[0][index]});
            }

            return result;
         case 2:
            for(i = 0; i < pointCount; ++i) {
               result[i] = Geom2.createPoint(points[0][i], points[1][i]);
            }

            return result;
         case 3:
            // Only 3D points are placed through the input work plane; the transform is read once
            // and applied to each point.
            workPlaneTransform = this.getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane");

            for(i = 0; i < pointCount; ++i) {
               geom = Geom3.createPoint(points[0][i], points[1][i], points[2][i]);
               geom.applyWorkPlane(new double[]{0.0D, 0.0D, 0.0D}, new double[]{0.0D, 0.0D, 1.0D}, 0.0D, workPlaneTransform);
               result[i] = geom;
            }

            return result;
         default:
            return result;
         }
      }
   }

   @Override
   public int[][] createOutputAssoc(Geom[] resultVec, int[][] unassocInfo, List<GeomFeatureList> glsVec) {
      int id = this.feature.getId();
      int[] ids = this.feature.getIntArray("pid");
      int count = resultVec.length;
      int[][] assoc = new int[count][];

      for(int i = 0; i < count; ++i) {
         // Each output geometry is tagged with the pair (feature ID, point ID), so entity
         // associations follow the stable point IDs rather than column positions.
         assoc[i] = new int[]{id, ids[i]};
      }

      addOutputAssocs(resultVec, assoc, unassocInfo, 0, glsVec);
      return assoc;
   }

   @Override
   public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
      return 0;
   }

   @Override
   public boolean moveObjectsByTransformingProps(double[] v, boolean pureTranslation) {
      // A pure translation leaves the coordinate expressions unchanged; otherwise each expression
      // is rewritten with factor 1.0 and the shift v[i] for its row.
      if(!pureTranslation) {
         int sDim = this.geomSequence.getSDim();
         String[][] point = this.feature.getStringMatrix("p");
         double[][] pointEval = this.feature.getDoubleMatrix("p");

         for(int i = 0; i < sDim; ++i) {
            for(int j = 0; j < point[i].length; ++j) {
               point[i][j] = this.scaleExpression(point[i][j], pointEval[i][j], 1.0, v[i]);
            }
         }

         this.feature.set("p", point);
         return true;
      } else {
         return true;
      }
   }

   @Override
   public boolean scaleObjectsByTransformingProps(double[] a, boolean aFullyDefined, double[] p, boolean pFullyDefined) {
      if(!pFullyDefined) {
         int sDim = this.geomSequence.getSDim();
         String[][] point = this.feature.getStringMatrix("p");
         double[][] pointEval = this.feature.getDoubleMatrix("p");

         for(int i = 0; i < sDim; ++i) {
            for(int j = 0; j < point[i].length; ++j) {
               // The offset p[i]*(1-a[i]) keeps p fixed under x -> a*x + offset: with a=2 and p=5
               // the offset is -5, and 2*5-5 = 5.
               point[i][j] = this.scaleExpression(point[i][j], pointEval[i][j], a[i], p[i] * (1.0D - a[i]));
            }
         }

         this.feature.set("p", point);
         return true;
      } else {
         return true;
      }
   }

   @Override
   public void prepareSetCGHandlerProperties(CGHandler cghandler) {
      // Only 2D points take part in the constraint handler, so IDs are made current just for that
      // case before the snapshot is taken.
      if(this.geomSequence.getSDim() == 2) {
         this.usesImportedCache();
      }

   }

   @Override
   public void collectSnapshotData(SketchSnapshotData data) {
      double[][] points = this.feature.getDoubleMatrix("p");
      // Sketch snapshots require exactly two coordinate rows; anything else is rejected as an
      // illegal coordinate matrix.
      if(MatrixUtil.isValidMatrix(points) && points.length == 2) {
         data.set("p", points);
         data.set("pid", this.feature.getIntArray("pid"));
         data.set("pConstr", this.getConstrFlags("p"));
      } else {
         throw new FlException("Illegal_input_coordinate_matrix", new String[0]);
      }
   }

   public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData data, boolean constrained) {
      NativePropertyList props = new NativePropertyList();
      props.setDoubleMatrix("p", data.getDoubleMatrix("p"));
      props.setIntArray("pid", data.getIntArray("pid"));
      props.setIntArray("pConstr", data.getIntArray("pConstr"));
      cgHandler.setFeatureProperties(data.getId(), props, data.getParentId());
   }

   @Override
   public void updateFromCGHandler(CGHandler cghandler, boolean hasFoundSolution, boolean changesConfirmed, SketchSnapshotData data) {
      if(hasFoundSolution) {
         NativePropertyList props = new NativePropertyList();
         cghandler.getFeatureProperties(this.feature.getId(), props, this.getCGHParent());
         // Coordinates are copied back only when the solver succeeded, and the helper also
         // receives the snapshot data when it writes them into "p".
         SketchPropUtil.setDoubleMatrixIfUnconstrained(this.feature, "p", props.getDoubleMatrix("p"), data);
      }

   }

   public static byte[] serializeDrawEditData(SketchSnapshotData data) {
      double[][] matrix = data.getDoubleMatrix("p");
      // Only the x and y rows go into the stream.
      double[] vec = MatrixUtil.flatten(new double[][]{matrix[0], matrix[1]});
      int length = vec.length;
      // Two int header fields followed by the coordinates as doubles.
      ByteBuffer buffer = ByteBuffer.allocate(8 + length * 8);
      buffer.order(ByteOrder.LITTLE_ENDIAN);
      buffer.putInt(FreeDrawEditEnums.POINT.getTypeId());
      // The count written is the number of points (columns), not the number of doubles.
      buffer.putInt(matrix[0].length);

      for(int i = 0; i < length; ++i) {
         buffer.putDouble(vec[i]);
      }

      return buffer.array();
   }

   @Override
   public void deserializeDrawEditData(ByteBuffer buffer) {
      // The stream is read from its current position with the point count first, which mirrors the
      // count field written by serializeDrawEditData.
      int count = buffer.getInt();
      int length = 2 * count;
      double[] coords = new double[length];

      // A drawing edit may move points but must keep the element count of the current coordinate
      // matrix.
      assert coords.length == MatrixUtil.elementCount(this.feature.getDoubleMatrix("p"));

      for(int i = 0; i < length; ++i) {
         coords[i] = buffer.getDouble();
      }

      // The flat values are reshaped to two rows, the 2D layout used by serializeDrawEditData.
      this.setMatrixIfChanged("p", MatrixUtil.reshape(2, coords));
   }
}
