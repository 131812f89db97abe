/*
 * Builds a mapped mesh on selected faces with the native MAP operation. doBuild checks the face
 * selection and converts the faces to 0-based indices. It writes size sub-properties for those
 * faces, adds the interpolation method in 3D, saves the entities and calls
 * MeshLibRunner.buildMesh. It then records changed domains and restores the error log.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;

public class MeshMap extends MeshOperation {
   static final MeshOperation.SelectionSpec config = new MeshOperation.SelectionSpec(new int[]{2, 3}, 2);

   public MeshMap(MeshOperationID.ID operationIdentifierInput) {
      super(operationIdentifierInput);
   }

   @Override
   public String getDescription() {
      return "Mapped";
   }

   @Override
   public PropSet createPropSet(MeshFeature meshFeatureInput, IUnitConverter converterInput, int sDim) {
      PropSet meshPropSet = new PropSet("map", "Mapped_mesh_properties");
      // The interpolation property exists only for 3D sequences.
      if(sDim == 3) {
         meshPropSet.registerProp(MeshPropertyFactory.createInterpProperty("interpmethod"));
      }

      meshPropSet.registerProp(MeshPropertyFactory.createSmoothingProperty(meshFeatureInput, sDim, "smoothcontrol"));
      meshPropSet.registerProp(new BooleanProp("adjustedgdistr", "Adjust_edge_mesh", false));
      return meshPropSet;
   }

   @Override
   public Mesh doBuild(MeshBuildData meshBuildDataInput, MeshSizing meshSizingInput, boolean forErrorLog) {
      Mesh geomMeshInput = meshBuildDataInput.mesh;
      GeomBuildOptions geomBuildOptions = new GeomBuildOptions();
      MeshLog meshLog = new MeshLog();
      this.checkSelection(this.feature.selection(), new int[]{2}, true, false);
      MeshSizing clonedMeshSizing = this.getLocalProperties(meshSizingInput, forErrorLog);
      int[] faces = this.feature.selection().entities(2);

      // Selected faces are shifted to 0-based before they index sizes, so {1,3} becomes {0,2}.
      for(int i = 0; i < faces.length; ++i) {
         --faces[i];
      }

      this.checkEntitiesMeshed(geomMeshInput, 2);
      // Size properties are written only for the selected faces.
      clonedMeshSizing.writeSubProperties(geomBuildOptions, faces);
      ArrayList<String> propNames = new ArrayList<>();
      if(this.sDim == 3) {
         propNames.add("interpmethod");
         // In 3D the interpolation method goes in both as mapmethod and, through propNames, via
         // toProp.
         geomBuildOptions.putString("mapmethod", this.feature.getString("interpmethod"));
      }

      this.propSet.toProp(geomBuildOptions, propNames);
      // Entities are saved without a mesh argument.
      this.saveEntities(geomBuildOptions, 2, (Mesh)null);
      if(this.sDim == 3) {
         this.checkFaceLock(geomMeshInput);
      }

      // The geometry comes from the build data.
      Mesh resultMesh = MeshLibRunner.buildMesh(geomMeshInput, meshBuildDataInput.geom.getGeom(), geomBuildOptions, meshLog, MeshLibOperation.MAP).getResult();
      this.setChangedDomains(meshLog.getIntMatrix("mesheddom"));
      this.restoreMeshErrorLog(meshBuildDataInput, meshLog, forErrorLog, clonedMeshSizing);
      return resultMesh;
   }

   @Override
   public String[] getAllowedSubOperations() {
      return MeshOperationID.sizeDistrEdgeGroupNames;
   }

   @Override
   MeshOperation.SelectionSpec getSelectionSpec() {
      return config;
   }

   @Override
   boolean isSelectionDependent() {
      // The result depends on which faces are selected.
      return true;
   }

   @Override
   public double getWorkEstimate() {
      // 2D builds report more than twice the work of 3D builds.
      return this.sDim == 2?7.0D:3.0D;
   }

   @Override
   public boolean generatesStructuredMesh() {
      return true;
   }
}
