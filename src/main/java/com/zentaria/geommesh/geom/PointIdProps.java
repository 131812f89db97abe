package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.methods.ArrayUtil;

import java.util.HashSet;

/**
 * Gives each vertex an id that survives vertex updates. The ids, the coordinates they were matched
 * against and the last issued id are kept in hidden read-only properties.
 */
public class PointIdProps {
   private static final String pointIdProp = "pntid";
   private static final String validVertexProp = "vtxvalid";
   private static final String lastUsedPointIdProp = "lastusedpntid";
   /**
    * Tolerance for comparing vertex coordinates.
    */
   private static final double tolerance = 1e-10;
   /**
    * Minimum point id. When a new point id is created, it is guaranteed to be at least this
    * value.
    */
   private static final int minPointId = 100000;

   PointIdProps() {
   }

   void registerProps(PropSet props) {
      Property pntProp = new IntArrayProp(pointIdProp, "Point IDs", new int[0]);
      pntProp.annotate().readOnly().hidden();
      props.registerProp(pntProp);

      DoubleMatrixProp vtxValidProp = new DoubleMatrixProp(validVertexProp, "Valid vertex coordinates", new double[0][0]);
      vtxValidProp.annotate().readOnly().hidden();
      props.registerProp(vtxValidProp);

      IntProp lastUsedIdProp = new IntProp(lastUsedPointIdProp, "Last used point ID", minPointId);
      lastUsedIdProp.annotate().readOnly().hidden();
      props.registerProp(lastUsedIdProp);
   }

   /**
    * Update the point IDs and valid vertex points.
    * 
    * @param feature The feature that has updated the vertices and now needs to update the point
    *        IDs.
    * @param vertices The coordinates of the updated vertices.
    */
   void updatePointIds(PropFeature feature, double[][] vertices) {
      final int numVertices = vertices.length;
      int[] oldPointIds = feature.getIntArray(pointIdProp);
      int numOldVertices = oldPointIds.length;

      // Only the count is compared. When it is unchanged, the ids stay with their positions even
      // if coordinates moved, and only the stored coordinates are refreshed.
      if (numVertices == numOldVertices) {
         // The number of vertices has not changed, so the vertex ids don't change.
         feature.set(validVertexProp, vertices);
         // Nothing more needs to be done.
         return;
      }

      // Save all previous point ids to a hash set for quick lookup.
      HashSet<Integer> pointIdSet = new HashSet<Integer>(oldPointIds.length);
      for (int pointId : oldPointIds) {
         pointIdSet.add(pointId);
      }

      // Previously valid vertex coordinates.
      double[][] oldVertices = feature.getDoubleMatrix(validVertexProp);

      // The tolerance scales with the largest absolute coordinate. For example, coordinates up to
      // 50 give 5e-9, and all-zero coordinates give an exact comparison.
      final double tol = ArrayUtil.maxAbs(vertices) * tolerance;

      // The point ids are found by searching for each new vertex one of the old
      // vertices and recording its point id. Both vertex lists are assumed to be
      // in the same order, so the search continues after the old vertex that
      // matched in the previous iteration, kept in previous_index.
      int previous_index = 0;
      // Last used point ID. Initially the value used from previous usage.
      int lastUsedPointId = feature.getInt(lastUsedPointIdProp);

      // One point ID for each vertex.
      int[] ptIdArray = new int[numVertices];

      for (int new_index = 0; new_index < numVertices; new_index++) {
         // Go through old vertices to find the vertex id. Use linear search
         // since old vertices and new vertices are sorted in the same way.
         boolean matchFound = false;

         for (int old_index = previous_index; old_index < numOldVertices; old_index++) {
            if (ArrayUtil.pointsEqual(vertices[new_index], oldVertices[old_index], tol, false)) {
               // Point ID has been found!
               matchFound = true;
               // Assign the found point ID to the list of point ids to be set.
               ptIdArray[new_index] = oldPointIds[old_index];
               // The search resumes after the matched old vertex, so each old id is reused at most
               // once and in order. An old vertex that is passed over is never matched later.
               previous_index = old_index + 1;
               break;
            }
         }

         // A new id is at least minPointId and skips every id held by an old vertex. For example,
         // last used 100000 with old ids {100001} gives 100002.
         if (!matchFound) {
            // Since this vertex is new, assign new point id to it.
            do {
               // Make sure the new point id is not below the minimum point id.
               lastUsedPointId = Math.max(minPointId, lastUsedPointId + 1);
            } while (pointIdSet.contains(lastUsedPointId)); // Repeat if point ID already exists.
            ptIdArray[new_index] = lastUsedPointId;          
         }
      }
      // Set the modified array of point ids.
      feature.set(pointIdProp, ptIdArray);
      // Set the valid vertex coordinates.
      feature.set(validVertexProp, vertices);
      // Set the last used point ID.
      feature.set(lastUsedPointIdProp, lastUsedPointId);
   }

   /**
    * Get point pairs. Each pair consists of this feature's id and one of the point ids.
    */
   int[][] getPointPairs(GeomFeature feature, int maxNumVertices) {
      int featureId = feature.getId();
      int[] pointIds = feature.getIntArray(pointIdProp);
      int[][] pointPairs = new int[maxNumVertices][];
      // Loop through the vertices, skipping the first, to create one point pair for each vertex.
      for (int i = 0; i < maxNumVertices; i++) {
         // Pair i takes pointIds[i + 1], so the first point id is never paired. maxNumVertices
         // must not exceed the id count minus one.
         pointPairs[i] = new int[] { featureId, pointIds[i + 1] };
      }
      return pointPairs;
   }

}
