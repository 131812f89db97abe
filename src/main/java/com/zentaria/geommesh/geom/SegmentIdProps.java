package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.List;

/**
 * Assigns an id to each segment between consecutive vertices. In generator mode, a single inserted
 * row can be recorded and applied later.
 */
public class SegmentIdProps {

   private static final String segIdProp = "segid";
   public static final String segVtxValidProp = "segvtxvalid";
   private static final String addRowProp = "addedrow";
   private static final String addRowIdxProp = "addedrowidx";

   /**
    * Tolerance for comparing vertex coordinates.
    */
   private static final double tolerance = 1e-10;

   /**
    * Whether an added row is recorded and tracked when the vertices are updated.
    */
   private final boolean addRowMode;

   SegmentIdProps(boolean isGenerator) {
      this.addRowMode = isGenerator;
   }

   /**
    * Returns the index where newVertices has exactly one row inserted, with all other rows
    * matching in order, or -1 otherwise. For example, old [A,B,C] and new [A,X,B,C] give 1, and
    * new [A,B,C,X] gives 3.
    */
   private static int findAddedRowIndex(double[][] oldVertices, double[][] newVertices) {
      if (newVertices.length != oldVertices.length + 1) {
         return -1;
      }
      double tol = tolerance * ArrayUtil.maxAbs(newVertices);

      for (int i = 0; i < oldVertices.length; i++) {
         final boolean match = ArrayUtil.pointsEqual(oldVertices[i], newVertices[i], tol, false);
         if (!match) {
            // Found the first vertex that does not match
            for (int j = i; j < oldVertices.length; j++) {
               if (!ArrayUtil.pointsEqual(oldVertices[j], newVertices[j + 1], tol, false)) {
                  return -1;
               }
            }
            // If we reach this point the first difference is at index i
            return i;
         }
      }
      return oldVertices.length;
   }

   void registerProps(PropSet props) {
      Property segProp = new IntArrayProp(segIdProp, "Segment IDs", new int[0]);
      segProp.annotate().readOnly().hidden();
      props.registerProp(segProp);

      DoubleMatrixProp vtxValidProp =
         new DoubleMatrixProp(segVtxValidProp, "Valid vertex coordinates", new double[0][0]);
      vtxValidProp.annotate().readOnly().hidden();
      props.registerProp(vtxValidProp);

      if (addRowMode) {
         IntProp addedRowIdxProp = new IntProp(addRowIdxProp, "AddedRowIdx", -1);
         addedRowIdxProp.annotate().readOnly().hidden();
         props.registerProp(addedRowIdxProp);

         VectorProp addedRowProp = new VectorProp(addRowProp, "AddedRow", new double[0]);
         addedRowProp.annotate().readOnly().hidden();
         props.registerProp(addedRowProp);
      }
   }

   void updateSegments(PropFeature feature, double[][] vertices, boolean recording) {
      final int numVertices = vertices.length;
      final int numSegments = numVertices - 1;

      final int[] oldSegValues = feature.getIntArray(segIdProp);

      final int numOldSegments = oldSegValues.length;

      final double[][] oldVertices = feature.getDoubleMatrix(segVtxValidProp);

      // While recording, a single insertion is only stored. The vertex snapshot and the ids are
      // left untouched until a later call applies it.
      if (addRowMode) {
         if (recording) {
            int index = findAddedRowIndex(oldVertices, vertices);
            if (index >= 0) {
               // Only record the added row and its index.
               feature.set(addRowIdxProp, index);
               feature.set(addRowProp, vertices[index]);
               return;
            }
         }

         // addedRowIdx is the rowIdx where the last row was added.
         // RowIdx is in the range [0, numOldVertices]
         int addedRowIdx = feature.getInt(addRowIdxProp);
         // The pending row is cleared before the recursive calls, otherwise the first call would
         // find it again and recurse without end. First the ids are updated for the old vertices
         // plus the inserted row, then for the actual vertices.
         if (addedRowIdx >= 0 && addedRowIdx <= oldVertices.length) {
            double[] addedRow = feature.getDoubleArray(addRowProp);

            // Now reset it in the feature
            feature.set(addRowIdxProp, -1);
            feature.set(addRowProp, new double[0]);

            // Should add the row at the given addedRowIdx
            double[][] verticesWithAddedRow = new double[oldVertices.length + 1][];
            int rowIndex = 0;
            for (int i = 0; i < oldVertices.length; i++) {
               if (i == addedRowIdx) {
                  verticesWithAddedRow[rowIndex++] = addedRow;
               }
               verticesWithAddedRow[rowIndex++] = oldVertices[i];
            }
            // An index equal to the old length means appending. The loop never reaches that index,
            // so the row goes into the last slot here.
            if (addedRowIdx == oldVertices.length) {
               verticesWithAddedRow[addedRowIdx] = addedRow;
            }
            // Call "this" to add the added row to the vertices.
            updateSegments(feature, verticesWithAddedRow, false);
            // Call "this" to update the segIds for the new vertices after
            // adding the row (not the previous recorded addedRow)
            updateSegments(feature, vertices, recording);
            return;
         }
      }

      // An unchanged count keeps the ids by position and only refreshes the stored coordinates.
      if (numSegments == numOldSegments) {
         // The number of segments has not changed, so the segment ids don't change.
         feature.set(segVtxValidProp, vertices);
         return;
      }

      // The tolerance scales with the largest absolute coordinate, as in findAddedRowIndex.
      final double tol = tolerance * ArrayUtil.maxAbs(vertices);

      // Current max segment id.
      int maxSegId = Math.max(0, ArrayUtil.max(oldSegValues));

      // Find in valid vertex coordinates the segment id for each spline.
      int[] newSegValues = new int[numSegments];

      // New ids continue past the highest current id, never below 1. For example, old ids {3,7}
      // give 8. An id whose segment was removed can be issued again.
      int previousMatchingOldVertex = 0;
      for (int i = 0; i < numSegments; i++) {
         // Go through old vertices to find the segment id. Use linear search
         // since old vertices and new vertices are sorted in the same way.
         boolean matchFound = false;
         int j;
         // Segment j uses old vertices j and j+1, so the stored vertices must have one row more
         // than the old ids. They do when both are written together below.
         for (j = previousMatchingOldVertex; j < numOldSegments; j++) {
            matchFound =
               ArrayUtil.pointsEqual(vertices[i], oldVertices[j], tol, false)
                  && ArrayUtil.pointsEqual(vertices[i + 1], oldVertices[j + 1], tol, false);
            if (matchFound) {
               break;
            }
         }

         if (matchFound) {
            newSegValues[i] = oldSegValues[j];
            // The next search starts after the matched segment, so matched ids keep their order
            // and each is used at most once.
            previousMatchingOldVertex = j + 1;
         } else {
            maxSegId = maxSegId + 1;
            newSegValues[i] = maxSegId;
         }
      }

      feature.set(segIdProp, newSegValues);
      feature.set(segVtxValidProp, vertices);
   }

   /**
    * Get segment pairs. Each pair consists of this feature's id and one of the segment ids.
    * 
    * @param feature The feature for which to get segment pairs.
    * @param segPairs the original segment pairs (not used)
    */
   static int[][] getSegmentPairs(GeomFeature feature, int[][] segPairs) {
      int featureId = feature.getId();
      // Assume there should be n-1 edge IDs for n vertices.
      int[] segValues = feature.getIntArray(segIdProp);
      int[][] segSegPairs = new int[segValues.length][];
      for (int i = 0; i < segValues.length; i++) {
         segSegPairs[i] = new int[] {featureId, segValues[i]};
      }
      return segSegPairs;
   }

   static void applyGeomUpdate(GeomFeature feature, GeomSequence seq, Geom[] geoms,
      int[][] segPairs, List<GeomFeatureList> negativeFlists) {
      applyGeomUpdateSubset(feature, seq, geoms, segPairs, negativeFlists, null);
   }

   static void applyGeomUpdateSubset(GeomFeature feature, GeomSequence seq, Geom[] geoms,
      int[][] segPairs, List<GeomFeatureList> negativeFlists, int[] applyPairsSubset) {
      // Update involved segments in the sequence and all negative lists with the new vertices.
      int[][] modPairs = getSegmentPairs(feature, segPairs);
      // The subset picks entries by index into this feature's segment ids, in the order given.
      if (applyPairsSubset != null) {
         int[][] modPairsSubset = new int[applyPairsSubset.length][];
         for (int k = 0; k < applyPairsSubset.length; k++) {
            modPairsSubset[k] = modPairs[applyPairsSubset[k]];
         }
         modPairs = modPairsSubset;
      }
      seq.geomManagerNative().getGeomManagerNewVersion().replaceEntityIds(geoms, segPairs, modPairs, 0);
      for (GeomFeatureList nl : negativeFlists) {
         nl.getGeomManager().replaceEntityIds(geoms, segPairs, modPairs, 0);
      }
   }
}
