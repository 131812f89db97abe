/*
 * Supplies a whole mesh as the first feature of a sequence, reusing the mesh stored on the feature
 * or importing it from the file named by the filename property. The mesh is then bound to the
 * current geometry when the sequence has one. The feature takes no selection and bypasses the
 * cache.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshImportRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.io.File;

public class MeshObject extends MeshOperation {
   static final MeshOperation.SelectionSpec config = new MeshOperation.SelectionSpec();

   public MeshObject(MeshOperationID.ID id) {
      super(id);
   }

   @Override
   public String getDescription() {
      return "Mesh_object";
   }

   @Override
   public PropSet createPropSet(MeshFeature meshFeatureInput, IUnitConverter converterInput, int sDim) {
      PropSet meshPropSetOutput;
      (meshPropSetOutput = new PropSet("mesh", "Mesh")).registerProp(new StringProp("filename", "Filename", ""));
      // The enrich flag is registered but hidden and defaults to false.
      BooleanProp enrichProp = new BooleanProp("enrich", "Enrich_mesh", false);
      enrichProp.annotate().markHidden();
      meshPropSetOutput.registerProp(enrichProp);
      return meshPropSetOutput;
   }

   @Override
   public boolean hasSelection() {
      // The operation never takes a selection.
      return false;
   }

   @Override
   public Mesh doBuild(MeshBuildData meshBuildDataInput, MeshSizing meshSizingInput, boolean forErrorLog) {
      // Any existing mesh content is rejected, so this feature can only come first.
      if(!meshBuildDataInput.mesh.isEmpty()) {
         throw new FlException("This_feature_must_be_first");
      } else {
         Mesh importedMesh;
         if((importedMesh = this.feature.getImportedMesh()) == null) {
            // The geometry's radians for 1.0, the runner's space dimension, this property set and
            // a fresh log are passed to the importer, and only the first mesh the runner returns
            // is used.
            double radians = meshBuildDataInput.geom.getRadians(1.0D);
            File meshFile = ModelInternalUtil.getExistingFileOrThrow(this.feature.getString("filename"), this.feature.getModel());
            MeshImportRunner importRunner = new MeshImportRunner(meshFile.getAbsolutePath(), radians, this.sequence.getSDim(), this.propSet, new MeshLog(), 0);
            importRunner.run();
            importedMesh = importRunner.getMeshes()[0];
         }

         // The mesh is bound only when the sequence has a geometry, and a native failure is
         // rethrown with a prefix saying the stored mesh belongs to a different geometry.
         if(this.sequence.getGeom().getGeom() != null) {
            try {
               importedMesh.setGeom(meshBuildDataInput.geom.getGeom(), true);
            } catch (FlNativeException ex) {
               FlException flException = new FlException(ex.getMessage());
               flException.prependMessage("The_stored_mesh_was_created_for_a_different_geometry_by_an_earlier_version_of_ZENTARIA_Multiphysics_You_need_to_create_a_new_mesh_in_this_version");
               throw flException;
            }
         }

         return importedMesh;
      }
   }

   @Override
   MeshOperation.SelectionSpec getSelectionSpec() {
      return config;
   }

   @Override
   protected boolean usesCache() {
      // The cache is not used.
      return false;
   }

   @Override
   public double getWorkEstimate() {
      return 7.0D;
   }
}
