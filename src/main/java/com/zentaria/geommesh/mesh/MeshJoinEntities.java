/*
 * Import operation labelled Join_entities that turns its one joinadj flag into a deleteadj text
 * option for the native operation. When created in a sequence with no domains and non-empty
 * status, its default selection becomes the geometry one dimension below space.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshJoinEntities extends MeshImportOperation {
   public MeshJoinEntities(MeshOperationID.ID operationID) {
      super(operationID, "Join_entities", new MeshOperation.SelectionSpec(new int[]{2, 3}, new int[]{1, 2, 3}, false));
   }

   @Override
   public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim) {
      PropSet propSet;
      (propSet = new PropSet("meshjoinent", "Mesh_join_entities")).registerProp(new BooleanProp("joinadj", "Join_adjacent_lower_dimensional_entities", true));
      return propSet;
   }

   @Override
   public void postCreateInit(MeshFeature feature) {
      super.postCreateInit(feature);
      // With no domains there are no entities of full dimension to join, so the default selection
      // becomes the geometry of dimension sDim - 1.
      if(feature.getSequence().infoCurrent().getNDomains() == 0 && !feature.getSequence().stat().isEmpty()) {
         feature.selection().geom(this.sDim - 1);
      }

   }

   @Override
   protected void addOptions(GeomBuildOptions options) {
      // The flag is passed as the text "true" or "false".
      if(this.feature.getBoolean("joinadj")) {
         options.putText("deleteadj", "true");
      } else {
         options.putText("deleteadj", "false");
      }

   }
}
