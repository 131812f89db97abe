/*
 * Holds the property set of a mesh enrichment step under a fixed id. initialize must run before
 * getPropSet, which returns null until then; initialize builds the set from the sequence's space
 * dimension. A face partition choice is registered only when the factory returns one, and its 3D
 * flag is set only for space dimension 3.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.operations.IMeshDataOperation;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropSet;

public class MeshDataOperation implements IMeshDataOperation {
   private PropSet propSet;
   private final String operationId;

   public MeshDataOperation(String id) {
      this.operationId = id;
   }

   @Override
   public String getDescription() {
      return "Enrich_mesh";
   }

   public PropSet createPropSet(int spaceDim) {
      PropSet propSet = new PropSet("enrichprop", "Enrich_mesh");
      // boundary partitioning of the enriched mesh
      ChoiceProp partitionProp = MeshPropertyFactory.createFacePartitionProps(spaceDim == 3, null, spaceDim);
      if (partitionProp != null) {
         propSet.registerProp(partitionProp);
      }

      return propSet;
   }

   public void initialize(MeshSequence seq) {
      this.propSet = this.createPropSet(seq.getSDim());
   }

   public String getID() {
      return this.operationId;
   }

   @Override
   public PropSet getPropSet() {
      return this.propSet;
   }
}
