/*
 * Selects geometry entities inside a ball with center posx, posy, posz and radius r. createRegion
 * builds BallArgs trimmed to the sequence's spatial dimension, with the tolerance added to the
 * radius. Each region hook casts the region back to BallArgs. Entity queries go to GeomObject, and
 * the vertex bitset comes from GeomSequenceUtil. hasVerticesInRegion computes its answer directly
 * from the vertex coordinates.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.exceptions.FlException;

public class GeomSequenceBallSelection extends GeomSequenceCoordinateSelection {
   public GeomSequenceBallSelection(String tag) {
      super(tag);
   }

   @Override
   protected PropBlock[] usesImportedCache() {
      return new PropBlock[]{new GeomSelectionBuilder.ContinuousTangentLevel(this), new GeomSelectionBuilder.InputEntitiesSelection(this), new GeomSelectionBuilder.DimensionPosition(this, "ballcenter", "Ball_center"), new GeomSelectionBuilder.BallRadius(this), new GeomSelectionBuilder.OutputEntities(GeomSelectionBuilder.OutputEntities.Type.BALL), new GeomSelectionBuilder.ResultingSelection()};
   }

   @Override
   protected boolean isEntityInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, int dim, boolean inside, int minRenderLevel) {
      GeomSequenceBallSelection.BallArgs ball = (GeomSequenceBallSelection.BallArgs)region;
      return object.isInBall(minRenderLevel, ball.center, ball.radius, dim, inside);
   }

   @Override
   protected int[] findEntitiesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, int dim, boolean inside, int[] entities, int minRenderLevel) {
      GeomSequenceBallSelection.BallArgs ball = (GeomSequenceBallSelection.BallArgs)region;
      return object.findEntitiesInBall(minRenderLevel, ball.center, ball.radius, dim, inside, entities);
   }

   @Override
   protected CsBitSet findVerticesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object) {
      GeomSequenceBallSelection.BallArgs ball = (GeomSequenceBallSelection.BallArgs)region;
      return GeomSequenceUtil.findVerticesInBall(object, this.geomSequence.getSDim(), ball.radius, ball.center);
   }

   // With allInside, true only if every vertex is in the ball; otherwise true if any vertex is.
   @Override
   protected boolean hasVerticesInRegion(GeomSequenceCoordinateSelection.CoordinateRegion region, GeomObject object, boolean allInside) {
      GeomSequenceBallSelection.BallArgs ball = (GeomSequenceBallSelection.BallArgs)region;
      double[][] vertexCoord = object.getVertexCoord();
      // Squared distances avoid square roots, and points exactly on the sphere count as inside.
      // Example: center (0,0), r 1 and tolerance 0.1 give radius 1.1 and radiusSquared 1.21;
      // vertex (1, 0.5) has 1.25 and is outside.
      double radiusSquared = ball.radius * ball.radius;

      // vertexCoord is indexed [dimension][vertex]; only the first sDim coordinates enter the
      // distance.
      for(int vertex = 0; vertex < vertexCoord[0].length; ++vertex) {
         double distSquared = 0.0;

         for(int dim = 0; dim < this.geomSequence.getSDim(); ++dim) {
            double delta = ball.center[dim] - vertexCoord[dim][vertex];
            distSquared += delta * delta;
         }

         boolean inBall;
         if (allInside) {
            inBall = distSquared <= radiusSquared;
            if (!inBall) {
               return false;
            }
         } else {
            inBall = distSquared <= radiusSquared;
            if (inBall) {
               return true;
            }
         }
      }

      // Reached with no early exit: for allInside every vertex was inside, otherwise none was;
      // with zero vertices this gives true and false respectively.
      return allInside;
   }

   @Override
   protected GeomSequenceCoordinateSelection.CoordinateRegion createRegion(double tolerance) {
      GeomSequenceBallSelection.BallArgs ball = new GeomSequenceBallSelection.BallArgs();
      // All three coordinates are read, then trimmed to sDim entries so the center matches the
      // vertex coordinate arrays.
      ball.center = new double[]{this.feature.getDouble("posx"), this.feature.getDouble("posy"), this.feature.getDouble("posz")};
      switch(this.geomSequence.getSDim()) {
      case 1:
         ball.center = new double[]{ball.center[0]};
         break;
      case 2:
         ball.center = new double[]{ball.center[0], ball.center[1]};
         break;
      case 3:
         break;
      default:
         // Spatial dimensions outside 1 to 3 are rejected.
         throw new FlException("Internal selection error");
      }

      // The tolerance enlarges the radius, so entities slightly beyond r still qualify.
      ball.radius = this.feature.getDouble("r") + tolerance;
      return ball;
   }

   /**
    * After createRegion, center has sDim entries and radius already includes the tolerance.
    */
   private static class BallArgs implements GeomSequenceCoordinateSelection.CoordinateRegion {
      public double radius;
      public double[] center;
   }
}
