/*
 * Selects geometry entities inside an axis-aligned box given by xmin to zmax. createRegion builds
 * BoxArgs whose bounds are widened by the tolerance and trimmed to the sequence's spatial
 * dimension. Each region hook casts the region back to BoxArgs. Entity queries go to GeomObject,
 * and the vertex bitset comes from GeomSequenceUtil. hasVerticesInRegion tests vertex coordinates
 * directly.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.exceptions.FlException;

public class GeomSequenceBoxSelection extends GeomSequenceCoordinateSelection {
   public GeomSequenceBoxSelection(String tag) {
      super(tag);
   }

   @Override
   protected PropBlock[] usesImportedCache() {
      return new PropBlock[]{new GeomSelectionBuilder.ContinuousTangentLevel(this), new GeomSelectionBuilder.InputEntitiesSelection(this), new GeomSelectionBuilder.BoxLimits(this), new GeomSelectionBuilder.OutputEntities(GeomSelectionBuilder.OutputEntities.Type.BOX), new GeomSelectionBuilder.ResultingSelection()};
   }

   @Override
   protected boolean isEntityInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, int dim, boolean inside, int minRenderLevel) {
      GeomSequenceBoxSelection.BoxArgs box = (GeomSequenceBoxSelection.BoxArgs)region;
      return object.isInBox(minRenderLevel, box.bounds, dim, inside);
   }

   @Override
   protected int[] findEntitiesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, int dim, boolean inside, int[] entities, int minRenderLevel) {
      GeomSequenceBoxSelection.BoxArgs box = (GeomSequenceBoxSelection.BoxArgs)region;
      return object.findEntitiesInBox(minRenderLevel, box.bounds, dim, inside, entities);
   }

   @Override
   protected CsBitSet findVerticesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object) {
      GeomSequenceBoxSelection.BoxArgs box = (GeomSequenceBoxSelection.BoxArgs)region;
      return GeomSequenceUtil.findVerticesInBox(object, this.geomSequence.getSDim(), box.bounds);
   }

   // With allInside, true only if every vertex is in the box; otherwise true if any vertex is.
   @Override
   protected boolean hasVerticesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, boolean allInside) {
      GeomSequenceBoxSelection.BoxArgs box = (GeomSequenceBoxSelection.BoxArgs)region;
      double[][] vertexCoord = object.getVertexCoord();
      int vertex;
      int dim;
      if (allInside) {
         for(vertex = 0; vertex < vertexCoord[0].length; ++vertex) {
            for(dim = 0; dim < this.geomSequence.getSDim(); ++dim) {
               double coord = vertexCoord[dim][vertex];
               // bounds stores min and max per axis interleaved, so axis d uses bounds[2d] and
               // bounds[2d+1]; values on a face count as inside.
               if (coord < box.bounds[2 * dim] || coord > box.bounds[2 * dim + 1]) {
                  return false;
               }
            }
         }

         // Also true when the object has no vertices.
         return true;
      } else {
         for(vertex = 0; vertex < vertexCoord[0].length; ++vertex) {
            // A vertex counts only if every axis is within bounds; the first axis outside ends its
            // check.
            boolean inBox = true;

            for(dim = 0; dim < this.geomSequence.getSDim(); ++dim) {
               double coord = vertexCoord[dim][vertex];
               if (coord < box.bounds[2 * dim] || coord > box.bounds[2 * dim + 1]) {
                  inBox = false;
                  break;
               }
            }

            if (inBox) {
               return true;
            }
         }

         // False when no vertex is inside, including when there are no vertices.
         return false;
      }
   }

   @Override
   protected GeomSequenceCoordinateSelection.CoordinateRegion createRegion(double tolerance) {
      GeomSequenceBoxSelection.BoxArgs box = new GeomSequenceBoxSelection.BoxArgs();
      // The tolerance is subtracted from every minimum and added to every maximum, widening the
      // box on both sides; e.g. xmin 0, xmax 1 and tolerance 0.01 give -0.01 and 1.01.
      double[] min = new double[3];
      double[] max = new double[3];
      min[0] = this.feature.getDouble("xmin") - tolerance;
      min[1] = this.feature.getDouble("ymin") - tolerance;
      min[2] = this.feature.getDouble("zmin") - tolerance;
      max[0] = this.feature.getDouble("xmax") + tolerance;
      max[1] = this.feature.getDouble("ymax") + tolerance;
      max[2] = this.feature.getDouble("zmax") + tolerance;
      // Only the first sDim axes are kept, so in 2D bounds is {xmin, xmax, ymin, ymax} and the z
      // limits are dropped; dimensions outside 1 to 3 throw.
      switch(this.geomSequence.getSDim()) {
      case 1:
         box.bounds = new double[]{min[0], max[0]};
         break;
      case 2:
         box.bounds = new double[]{min[0], max[0], min[1], max[1]};
         break;
      case 3:
         box.bounds = new double[]{min[0], max[0], min[1], max[1], min[2], max[2]};
         break;
      default:
         throw new FlException("Internal selection error");
      }

      return box;
   }

   /**
    * bounds holds 2 * sDim values, already widened by the tolerance.
    */
   private static class BoxArgs implements GeomSequenceCoordinateSelection.CoordinateRegion {
      public double[] bounds;
   }
}
