/*
 * Builds a free triangular mesh on faces by filling build options and running the native FREE_TRI
 * mesher through MeshLibRunner. In an import sequence, doBuild first deletes the unselected faces,
 * compacts what is left, records old-to-new index maps per dimension, builds a composite geometry
 * from the compacted mesh and meshes that. It then copies the new face mesh back into the original
 * mesh through vertex, edge and face maps. Otherwise it meshes the input mesh directly against the
 * sequence geometry. Both paths then record changed domains, restore the error log and warn about
 * overwritten sizes.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomRunner;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

public class MeshFreeTri extends MeshFreeOperation {
   /**
    * One spec object is shared by every instance and returned by getSelectionSpec.
    */
   static final MeshOperation.SelectionSpec config = new MeshOperation.SelectionSpec(new int[]{2, 3}, 2);

   public MeshFreeTri(MeshOperationID.ID operationIdentifierInput) {
      super(operationIdentifierInput);
   }

   @Override
   public String getDescription() {
      return "Free_triangular";
   }

   @Override
   public PropSet createPropSet(MeshFeature meshFeatureInput, IUnitConverter converterInput, int sDim) {
      PropSet propSetOutput = super.createPropSet(meshFeatureInput, converterInput, sDim);
      // The "method" option is added on top of the base properties, and doBuild later copies it
      // into the build options through toProp and setMethodOption.
      propSetOutput.registerProp(MeshPropertyFactory.createOptionProperty("method", converterInput, meshFeatureInput));
      return propSetOutput;
   }

   @Override
   public Mesh doBuild(MeshBuildData meshBuildDataInput, MeshSizing meshSizingInput, boolean forErrorLog) {
      Mesh geomMeshInput = meshBuildDataInput.mesh;
      // Entity counts are taken before meshing so that warnOverwrittenSizes at the end can compare
      // against them.
      int[][] entityCounts = this.getMeshEntityCounts(geomMeshInput);
      MeshSizing localProperties = this.getLocalProperties(meshSizingInput, forErrorLog);
      // The copy is made before the build changes localProperties, so warnOverwrittenSizes can
      // compare the sizes before and after.
      MeshSizing clonedMeshSizing = new MeshSizing(localProperties);
      boolean[][] customSizes = localProperties.findCustomSizes();
      Geom geom = meshBuildDataInput.geom.getGeom();
      Map<Integer, int[]>[] oldToNewMap = null;
      int[] faceAssoc = null;
      GeomBuildOptions geomBuildOptions;
      Mesh mesh;
      if(this.sequence.isImportSequence()) {
         // Mesh only the selected faces on a reduced, compacted copy and copy the result back afterwards
         oldToNewMap = new Map[this.sDim + 1];
         // Only sized here, to the composite geometry's counts, and passed to buildMeshProperties.
         int[][] buildNewAssoc = new int[this.sDim + 1][];
         // Selected face numbers are 1-based.
         HashSet<Integer> selectedFaces = new HashSet<>(Arrays.stream(this.feature.selection().entities(2)).boxed().collect(Collectors.toList()));
         IntList unselectedFaces = new IntList();
         int[] fec = geomMeshInput.getEntityCounts();
         int inputFaceCount = fec[2];

         int face;
         // Unselected faces are stored 0-based for the delete options; with 4 faces and selection
         // {2,4} the list is {0,2}.
         for(face = 1; face <= inputFaceCount; ++face) {
            if(!selectedFaces.contains(Integer.valueOf(face))) {
               unselectedFaces.add(face - 1);
            }
         }

         // Starts as every edge of every selected face and is then narrowed to edges that lie
         // inside the selected region.
         HashSet<Integer> innerEdges = new HashSet<>();
         int[] selFaces = this.feature.selection().entities(2);
         int selFaceCount = selFaces.length;

         int selIndex;
         int selFace;
         int[] faceEdges;
         for(selIndex = 0; selIndex < selFaceCount; ++selIndex) {
            selFace = selFaces[selIndex];
            faceEdges = this.sequence.infoCurrent().getAdj(2, 1, selFace);
            int edgeCount = faceEdges.length;

            for(int j = 0; j < edgeCount; ++j) {
               innerEdges.add(Integer.valueOf(faceEdges[j]));
            }
         }

         // The loop runs over an array snapshot because entries are removed from innerEdges while
         // it runs, which would break an iterator over the set itself.
         Integer[] candidateEdges = innerEdges.toArray(new Integer[0]);
         int candidateCount = candidateEdges.length;

         // An edge stays only if all its adjacent faces are selected; an edge bordering faces 2
         // and 3 with only 2 selected lies on the region boundary and is removed.
         for(int i = 0; i < candidateCount; ++i) {
            Integer candidateEdge = candidateEdges[i];
            boolean allFacesSelected = true;
            int[] adjacentFaces;
            int adjacentCount = (adjacentFaces = this.sequence.infoCurrent().getAdj(1, 2, candidateEdge.intValue())).length;

            for(int j = 0; j < adjacentCount; ++j) {
               if(!selectedFaces.contains(Integer.valueOf(adjacentFaces[j]))) {
                  allFacesSelected = false;
                  break;
               }
            }

            if(!allFacesSelected) {
               innerEdges.remove(candidateEdge);
            }
         }

         GeomBuildOptions deleteOptions = new GeomBuildOptions();
         GeomBuildOptions assocResult = new GeomBuildOptions();
         deleteOptions.putIntArray("face", unselectedFaces.toArray());
         deleteOptions.putIntArray("edge", new int[0]);
         deleteOptions.putIntArray("point", new int[0]);
         deleteOptions.putIntArray("subdomain", new int[0]);
         // The first deletion sets deladj and delgeomud to 1; deladj is set to 0 before the same
         // options object is reused for the second deletion below.
         deleteOptions.putInt("deladj", 1);
         deleteOptions.putInt("delgeomud", 1);
         // assocResult serves as the output holder for both deleteEntities and compact.
         Mesh reducedMesh = geomMeshInput.deleteEntities(deleteOptions, assocResult);
         // Gives each reduced-mesh edge its parent edge in the input mesh, 0-based, hence the +1
         // when comparing against the 1-based innerEdges.
         int[] edgeParents = reducedMesh.getParentEntities(1);
         HashSet<Integer> reducedInnerEdges = new HashSet<>();

         // Turns the inner edges into 1-based reduced-mesh numbering, e.g. parent 6 (input edge 7
         // is inner) at reduced index 2 adds 3.
         for(int edgeIndex = 0; edgeIndex < edgeParents.length; ++edgeIndex) {
            if(innerEdges.contains(Integer.valueOf(edgeParents[edgeIndex] + 1))) {
               reducedInnerEdges.add(Integer.valueOf(edgeIndex + 1));
            }
         }

         GeomBuildOptions compactOptions = new GeomBuildOptions();
         compactOptions.putText("compactnumberonly", "on");
         Mesh compactMesh = reducedMesh.compact(compactOptions, assocResult, (GeomRunnable)null);
         // newToOldAssoc[dim][newIndex] gives the pre-compaction index of each compacted entity;
         // the face row is kept for the copy-back step.
         int[][] newToOldAssoc = assocResult.getIntMatrix("newToOldAssoc");
         faceAssoc = newToOldAssoc[2];

         for(int dim = 0; dim <= this.sDim; ++dim) {
            oldToNewMap[dim] = new HashMap<>();

            for(int newIndex = 0; newIndex < newToOldAssoc[dim].length; ++newIndex) {
               int oldIndex = newToOldAssoc[dim][newIndex];
               // Only old indices below the input mesh's count for this dimension are mapped.
               if(oldIndex < fec[dim]) {
                  oldToNewMap[dim].put(Integer.valueOf(oldIndex), new int[]{newIndex});
               }
            }

            // Edge maps are rekeyed from reduced-mesh edges to their input-mesh parent edge, so
            // one input edge can map to two compacted edges.
            if(dim == 1) {
               HashMap<Integer, int[]> edgeMap = new HashMap<>();

               for(int edgeIndex = 0; edgeIndex < edgeParents.length; ++edgeIndex) {
                  int[] newEdges = oldToNewMap[dim].get(Integer.valueOf(edgeIndex));
                  if(newEdges != null) {
                     int[] existingEdges = edgeMap.get(Integer.valueOf(edgeParents[edgeIndex]));
                     if(existingEdges == null) {
                        edgeMap.put(Integer.valueOf(edgeParents[edgeIndex]), newEdges);
                     } else {
                        // At most two compacted edges are expected per parent edge.
                        assert existingEdges.length == 1;

                        edgeMap.put(Integer.valueOf(edgeParents[edgeIndex]), new int[]{existingEdges[0], newEdges[0]});
                     }
                  }
               }

               oldToNewMap[dim] = edgeMap;
            }
         }

         // The geometry built from the compacted mesh replaces the sequence geometry for the rest
         // of this build.
         GeomBuildOptions compositeOptions = new GeomBuildOptions();
         compositeOptions.putIntValue("createcomposite", 1);
         compositeOptions.putIntValue("faceparam", 1);
         GeomRunner geomRunner = new GeomRunner(compactMesh, compositeOptions);
         geomRunner.run();
         geom = geomRunner.getResult();
         int[] geomEntityCounts = geom.getEntityCounts();
         int numFaces = geomEntityCounts[2];

         for(int dim = 0; dim <= this.sDim; ++dim) {
            buildNewAssoc[dim] = new int[geomEntityCounts[dim]];
         }

         geomBuildOptions = localProperties.buildMeshProperties(this.sequence, meshBuildDataInput, buildNewAssoc);
         // Every face of the composite geometry, 0 through numFaces - 1, is meshed.
         geomBuildOptions.putIntArray("face", ArrayUtil.rangeArray(0, 1, numFaces - 1));
         deleteOptions.putIntArray("face", ArrayUtil.rangeArray(0, 1, numFaces - 1));
         IntList keptEdges = new IntList();

         // Compacted edges whose reduced parent was an inner edge are deleted together with the
         // faces, so only edges on the region boundary remain in the mesh handed to the mesher.
         for(int edgeIndex = 0; edgeIndex < geomEntityCounts[1]; ++edgeIndex) {
            if(reducedInnerEdges.contains(Integer.valueOf(newToOldAssoc[1][edgeIndex] + 1))) {
               keptEdges.add(edgeIndex);
            }
         }

         deleteOptions.putIntArray("edge", keptEdges.toArray());
         deleteOptions.putInt("deladj", 0);
         Mesh trimmedMesh = compactMesh.deleteEntities(deleteOptions, assocResult);
         // compactMesh is disposed once the trimmed copy exists.
         compactMesh.dispose();
         mesh = trimmedMesh;
      } else {
         // Without an import sequence no association arrays are built.
         geomBuildOptions = localProperties.buildMeshProperties(this.sequence, meshBuildDataInput, (int[][])null);
         mesh = geomMeshInput;
         this.saveEntities(geomBuildOptions, 2, geomMeshInput);
         // The face lock check is done only for 3D sequences.
         if(this.sDim == 3) {
            this.checkFaceLock(geomMeshInput);
         }

         this.checkEntitiesMeshed(geomMeshInput, 2);
      }

      this.propSet.toProp(geomBuildOptions, Arrays.asList(new String[]{"method"}));
      this.setMethodOption(geomBuildOptions, "method");
      String delaunayVersion;
      // A JVM system property can override the Delaunay version; a non-integer value makes
      // parseInt throw NumberFormatException.
      if((delaunayVersion = System.getProperty("cs.meshdelaunayversion")) != null) {
         geomBuildOptions.putIntValue("delaunayversion", Integer.parseInt(delaunayVersion));
      }

      // Sanity checking is switched on only for automatic sequences.
      if(this.sequence.isAutomatic()) {
         geomBuildOptions.putOption("sanitycheck", "on");
      }

      MeshLog meshLog = new MeshLog();
      MeshLibRunner meshLibRunner = new MeshLibRunner(mesh, geom, geomBuildOptions, meshLog, MeshLibOperation.FREE_TRI);
      meshLibRunner.run();
      // The mesher's result lives on the compacted numbering, so it is copied onto the original
      // mesh using the maps recorded above.
      if(this.sequence.isImportSequence()) {
         Mesh reducedResult = meshLibRunner.getResult();
         int[] inputCounts = geomMeshInput.getEntityCounts();
         GeomBuildOptions copyOptions = new GeomBuildOptions();
         copyOptions.putInt("copydimension", 2);
         // Source faces 0..faceAssoc.length-1 of the result go to the target faces listed in
         // faceAssoc.
         copyOptions.putIntArray("source", ArrayUtil.rangeArray(0, 1, faceAssoc.length - 1));
         copyOptions.putIntArray("target", faceAssoc);
         copyOptions.putIntArray("facmap", new int[0]);
         // The vertex map is indexed by input vertex, with -1 for vertices that have no compacted
         // counterpart.
         int[] vertexMap = ArrayUtil.filledArray(inputCounts[0], -1);

         Map.Entry entry;
         // The assignment sits in the loop's update clause, so each entry writes vertexMap[old] =
         // new after it is read.
         for(Iterator vertexIterator = oldToNewMap[0].entrySet().iterator(); vertexIterator.hasNext(); vertexMap[((Integer)entry.getKey()).intValue()] = ((int[])entry.getValue())[0]) {
            entry = (Map.Entry)vertexIterator.next();
         }

         copyOptions.putIntArray("vtxmap", vertexMap);
         // Each input edge gets a row of (new edge, 1) pairs, and unmapped edges keep an empty
         // row; an input edge mapped to {3,8} gets {3,1,8,1}.
         int[][] newEdgeMap = new int[inputCounts[1]][0];
         Iterator edgeIterator = oldToNewMap[1].entrySet().iterator();

         while(edgeIterator.hasNext()) {
            Map.Entry edgeEntry = (Map.Entry)edgeIterator.next();
            int[] newEdges = (int[])edgeEntry.getValue();
            if(newEdges != null) {
               int[] edgeMapRow = new int[newEdges.length * 2];

               for(int i = 0; i < newEdges.length; ++i) {
                  edgeMapRow[i * 2] = newEdges[i];
                  edgeMapRow[i * 2 + 1] = 1;
               }

               newEdgeMap[((Integer)edgeEntry.getKey()).intValue()] = edgeMapRow;
            }
         }

         copyOptions.putIntMatrix("edgmap", newEdgeMap);
         mesh = geomMeshInput.copyMesh(null, reducedResult, null, copyOptions, meshLog, null);
      } else {
         mesh = meshLibRunner.getResult();
      }

      this.setChangedDomains(meshLog.getIntMatrix("mesheddom"));
      this.restoreMeshErrorLog(meshBuildDataInput, meshLog, forErrorLog, localProperties);
      // In 2D a geometry with no domains yields no triangles, which is reported as a warning
      // instead of an error.
      if(this.sDim == 2 && meshBuildDataInput.geom.getNDomains() == 0) {
         this.addWarning(this.feature, "nodomain", "No_triangles_were_created_since_there_are_no_domains_in_the_geometry");
      }

      warnOverwrittenSizes(clonedMeshSizing, localProperties, entityCounts, customSizes);
      return mesh;
   }

   @Override
   MeshOperation.SelectionSpec getSelectionSpec() {
      return config;
   }

   @Override
   public double getWorkEstimate() {
      // 2D builds report twice the work of 3D builds.
      return this.sDim == 2?10.0D:5.0D;
   }
}
