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
   static final MeshOperation.SelectionSpec config = new MeshOperation.SelectionSpec(new int[]{2, 3}, 2);

   public MeshFreeTri(MeshOperationID.ID operationIdentifierInput) {
      super(operationIdentifierInput);
   }

   @Override
   public String getDescription() {
      return "Free_triangular";
   }

   @Override
   public PropSet createPropSet(MeshFeature meshFeatureInput, IUnitConverter converterInput, int operationIdentifierInput) {
      PropSet propSetOutput = super.createPropSet(meshFeatureInput, converterInput, operationIdentifierInput);
      propSetOutput.registerProp(MeshPropertyFactory.createOptionProperty("method", converterInput, meshFeatureInput));
      return propSetOutput;
   }

   @Override
   public Mesh doBuild(MeshBuildData meshBuildDataInput, MeshSizing meshSizingInput, boolean incremental) {
      Mesh geomMeshInput = meshBuildDataInput.mesh;
      int[][] entityCounts = this.getMeshEntityCounts(geomMeshInput);
      MeshSizing localProperties = this.getLocalProperties(meshSizingInput, incremental);
      MeshSizing clonedMeshSizing = new MeshSizing(localProperties);
      boolean[][] meshSizingBlank = localProperties.findCustomSizes();
      Geom geom = meshBuildDataInput.geom.getGeom();
      Map<Integer, int[]>[] oldEdgeMap = null;
      int[] faceAssoc = null;
      GeomBuildOptions geomBuildOptions;
      Mesh defeatureMesh3;
      if(this.sequence.isImportSequence()) {
         // Mesh only the selected faces on a reduced, compacted copy and copy the result back afterwards
         oldEdgeMap = new Map[this.sDim + 1];
         int[][] buildNewAssoc = new int[this.sDim + 1][];
         HashSet<Integer> edgeFaceMap = new HashSet<>(Arrays.stream(this.feature.selection().entities(2)).boxed().collect(Collectors.toList()));
         IntList boundaryVtxList = new IntList();
         int[] fec = geomMeshInput.getEntityCounts();
         int edgeFaceMapList = fec[2];

         int compactTop;
         for(compactTop = 1; compactTop <= edgeFaceMapList; ++compactTop) {
            if(!edgeFaceMap.contains(Integer.valueOf(compactTop))) {
               boundaryVtxList.add(compactTop - 1);
            }
         }

         HashSet<Integer> innerEdges = new HashSet<>();
         int[] defeatureMesh2 = this.feature.selection().entities(2);
         int compact2d3dMeshList = defeatureMesh2.length;

         int compact2Mesh;
         int defineMesh2;
         int[] dimEnt1;
         for(compact2Mesh = 0; compact2Mesh < compact2d3dMeshList; ++compact2Mesh) {
            defineMesh2 = defeatureMesh2[compact2Mesh];
            dimEnt1 = this.sequence.infoCurrent().getAdj(2, 1, defineMesh2);
            int removeAux = dimEnt1.length;

            for(int mapIteratorAux = 0; mapIteratorAux < removeAux; ++mapIteratorAux) {
               innerEdges.add(Integer.valueOf(dimEnt1[mapIteratorAux]));
            }
         }

         Integer[] candidateEdges = (Integer[])innerEdges.toArray(new Integer[0]);
         compact2Mesh = candidateEdges.length;

         for(defineMesh2 = 0; defineMesh2 < compact2Mesh; ++defineMesh2) {
            Integer candidateEdge = candidateEdges[defineMesh2];
            boolean allFacesSelected = true;
            int[] adjacentFaces;
            int adjacentCount = (adjacentFaces = this.sequence.infoCurrent().getAdj(1, 2, candidateEdge.intValue())).length;

            for(int mesh3Aux = 0; mesh3Aux < adjacentCount; ++mesh3Aux) {
               if(!edgeFaceMap.contains(Integer.valueOf(adjacentFaces[mesh3Aux]))) {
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
         deleteOptions.putIntArray("face", boundaryVtxList.toArray());
         deleteOptions.putIntArray("edge", new int[0]);
         deleteOptions.putIntArray("point", new int[0]);
         deleteOptions.putIntArray("subdomain", new int[0]);
         deleteOptions.putInt("deladj", 1);
         deleteOptions.putInt("delgeomud", 1);
         Mesh reducedMesh = geomMeshInput.deleteEntities(deleteOptions, assocResult);
         int[] edgeParents = reducedMesh.getParentEntities(1);
         HashSet<Integer> reducedInnerEdges = new HashSet<>();

         for(int edgeIndex = 0; edgeIndex < edgeParents.length; ++edgeIndex) {
            if(innerEdges.contains(Integer.valueOf(edgeParents[edgeIndex] + 1))) {
               reducedInnerEdges.add(Integer.valueOf(edgeIndex + 1));
            }
         }

         GeomBuildOptions compactOptions = new GeomBuildOptions();
         compactOptions.putText("compactnumberonly", "on");
         Mesh compactMesh = reducedMesh.compact(compactOptions, assocResult, (GeomRunnable)null);
         int[][] newToOldAssoc = assocResult.getIntMatrix("newToOldAssoc");
         faceAssoc = newToOldAssoc[2];

         for(int dim = 0; dim <= this.sDim; ++dim) {
            oldEdgeMap[dim] = new HashMap<>();

            for(int newIndex = 0; newIndex < newToOldAssoc[dim].length; ++newIndex) {
               int oldIndex = newToOldAssoc[dim][newIndex];
               if(oldIndex < fec[dim]) {
                  oldEdgeMap[dim].put(Integer.valueOf(oldIndex), new int[]{newIndex});
               }
            }

            if(dim == 1) {
               HashMap<Integer, int[]> edgeMap = new HashMap<>();

               for(int edgeIndex = 0; edgeIndex < edgeParents.length; ++edgeIndex) {
                  int[] newEdges = (int[])oldEdgeMap[dim].get(Integer.valueOf(edgeIndex));
                  if(newEdges != null) {
                     int[] existingEdges = (int[])edgeMap.get(Integer.valueOf(edgeParents[edgeIndex]));
                     if(existingEdges == null) {
                        edgeMap.put(Integer.valueOf(edgeParents[edgeIndex]), newEdges);
                     } else {
                        assert existingEdges.length == 1;

                        edgeMap.put(Integer.valueOf(edgeParents[edgeIndex]), new int[]{existingEdges[0], newEdges[0]});
                     }
                  }
               }

               oldEdgeMap[dim] = edgeMap;
            }
         }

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
         geomBuildOptions.putIntArray("face", ArrayUtil.rangeArray(0, 1, numFaces - 1));
         deleteOptions.putIntArray("face", ArrayUtil.rangeArray(0, 1, numFaces - 1));
         IntList keptEdges = new IntList();

         for(int edgeIndex = 0; edgeIndex < geomEntityCounts[1]; ++edgeIndex) {
            if(reducedInnerEdges.contains(Integer.valueOf(newToOldAssoc[1][edgeIndex] + 1))) {
               keptEdges.add(edgeIndex);
            }
         }

         deleteOptions.putIntArray("edge", keptEdges.toArray());
         deleteOptions.putInt("deladj", 0);
         Mesh trimmedMesh = compactMesh.deleteEntities(deleteOptions, assocResult);
         compactMesh.dispose();
         defeatureMesh3 = trimmedMesh;
      } else {
         geomBuildOptions = localProperties.buildMeshProperties(this.sequence, meshBuildDataInput, (int[][])null);
         defeatureMesh3 = geomMeshInput;
         this.saveEntities(geomBuildOptions, 2, geomMeshInput);
         if(this.sDim == 3) {
            this.checkFaceLock(geomMeshInput);
         }

         this.checkEntitiesMeshed(geomMeshInput, 2);
      }

      this.propSet.toProp(geomBuildOptions, Arrays.asList(new String[]{"method"}));
      this.setMethodOption(geomBuildOptions, "method");
      String delaunayVersion;
      if((delaunayVersion = System.getProperty("cs.meshdelaunayversion")) != null) {
         geomBuildOptions.putIntValue("delaunayversion", Integer.parseInt(delaunayVersion));
      }

      if(this.sequence.isAutomatic()) {
         geomBuildOptions.putOption("sanitycheck", "on");
      }

      MeshLog meshLog = new MeshLog();
      MeshLibRunner meshLibRunner = new MeshLibRunner(defeatureMesh3, geom, geomBuildOptions, meshLog, MeshLibOperation.FREE_TRI);
      meshLibRunner.run();
      if(this.sequence.isImportSequence()) {
         Mesh mesh2Aux = meshLibRunner.getResult();
         int[] mesh3DimCount = geomMeshInput.getEntityCounts();
         GeomBuildOptions buildAssocOptionAux = new GeomBuildOptions();
         buildAssocOptionAux.putInt("copydimension", 2);
         buildAssocOptionAux.putIntArray("source", ArrayUtil.rangeArray(0, 1, faceAssoc.length - 1));
         buildAssocOptionAux.putIntArray("target", faceAssoc);
         buildAssocOptionAux.putIntArray("facmap", new int[0]);
         int[] antiVtxMap = ArrayUtil.filledArray(mesh3DimCount[0], -1);

         Map.Entry entryAux;
         for(Iterator newVtxMapList = oldEdgeMap[0].entrySet().iterator(); newVtxMapList.hasNext(); antiVtxMap[((Integer)entryAux.getKey()).intValue()] = ((int[])entryAux.getValue())[0]) {
            entryAux = (Map.Entry)newVtxMapList.next();
         }

         buildAssocOptionAux.putIntArray("vtxmap", antiVtxMap);
         int[][] newEdgeMap = new int[mesh3DimCount[1]][0];
         Iterator newEdgesMapListAux = oldEdgeMap[1].entrySet().iterator();

         while(newEdgesMapListAux.hasNext()) {
            Map.Entry entryAux1 = (Map.Entry)newEdgesMapListAux.next();
            int[] oldEdgeMapAux = (int[])entryAux1.getValue();
            if(oldEdgeMapAux != null) {
               int[] oldEdgeMapValAux = new int[oldEdgeMapAux.length * 2];

               for(int i = 0; i < oldEdgeMapAux.length; ++i) {
                  oldEdgeMapValAux[i * 2] = oldEdgeMapAux[i];
                  oldEdgeMapValAux[i * 2 + 1] = 1;
               }

               newEdgeMap[((Integer)entryAux1.getKey()).intValue()] = oldEdgeMapValAux;
            }
         }

         buildAssocOptionAux.putIntMatrix("edgmap", newEdgeMap);
         defeatureMesh3 = geomMeshInput.copyMesh(null, mesh2Aux, null, buildAssocOptionAux, meshLog, null);
      } else {
         defeatureMesh3 = meshLibRunner.getResult();
      }

      this.setChangedDomains(meshLog.getIntMatrix("mesheddom"));
      this.restoreMeshErrorLog(meshBuildDataInput, meshLog, incremental, localProperties);
      if(this.sDim == 2 && meshBuildDataInput.geom.getNDomains() == 0) {
         this.addWarning(this.feature, "nodomain", "No_triangles_were_created_since_there_are_no_domains_in_the_geometry");
      }

      warnOverwrittenSizes(clonedMeshSizing, localProperties, entityCounts, meshSizingBlank);
      return defeatureMesh3;
   }

   @Override
   MeshOperation.SelectionSpec getSelectionSpec() {
      return config;
   }

   @Override
   public double getWorkEstimate() {
      return this.sDim == 2?10.0D:5.0D;
   }
}
