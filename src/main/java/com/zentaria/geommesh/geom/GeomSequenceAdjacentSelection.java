/*
 * Builds an output selection of entities adjacent to the "input" selections, across every object
 * in the geometry sequence. updateSelectionFeatures collects the objects in objectNames order and
 * maps the input to entities of dimension "entitydim". It then produces one entity array per
 * object in dimension "outputdim". A lower output dimension goes through a boundary lookup
 * filtered by the exterior and interior flags. An equal or higher one walks the object's adjacency
 * lists.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.HL_TYPES;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.classes.CsBitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class GeomSequenceAdjacentSelection extends GeomSequenceNonExplicitSelection {
   public GeomSequenceAdjacentSelection(String tag) {
      super(tag);
   }

   @Override
   public String[] getSelectionInputProperties() {
      return new String[]{"input"};
   }

   @Override
   public String getSelectionInputPropertyDescr(String property) {
      return "Input_selections";
   }

   @Override
   protected PropBlock[] usesImportedCache() {
      return new PropBlock[]{new GeomSelectionBuilder.InputEntitiesAdjacent(this), new GeomSelectionBuilder.OutputEntitiesProps(this), new GeomSelectionBuilder.ResultingSelection()};
   }

   @Override
   public int getOutputDimension() {
      // With no "outputdim" property, falls back to one below the spatial dimension, e.g. 2 in a
      // 3D sequence.
      return this.propSet != null && this.propSet.getFromAllProperty("outputdim") != null ? this.propSet.getInt("outputdim") : this.spatialDim - 1;
   }

   @Override
   public String getOutputSelectionDimProp() {
      return "outputdim";
   }

   @Override
   protected void updateSelectionFeatures(boolean skip) {
      // When skip is set, the existing output selection is left untouched.
      if (!skip) {
         GeomObjectSelection selection = this.getOrCreateOutputSelection();
         String[] objectNames = this.geomSequence.objectNames();
         GeomObject[] objects = new GeomObject[objectNames.length];
         int objectIndex = 0;

         for(String name : objectNames) {
            objects[objectIndex++] = this.geomSequence.obj(name);
         }

         int entityDim = this.feature.getInt("entitydim");
         int outputDim = this.feature.getInt("outputdim");
         int[][] result = new int[objects.length][];
         int[][] inputEntities = this.getMappedEntities(objects, this.getSelectionInputProperties()[0], entityDim);
         // For a lower output dimension, the HL types come from the exterior and interior flags;
         // with neither flag set, an empty list is passed.
         if (outputDim < entityDim) {
            ArrayList types = new ArrayList();
            if (this.feature.getBoolean("exterior")) {
               types.add(HL_TYPES.EXTERIOR);
            }

            if (this.feature.getBoolean("interior")) {
               types.add(HL_TYPES.INTERIOR);
            }

            for(int i = 0; i < objects.length; ++i) {
               GeomObject object = objects[i];
               CsBitSet inputSet = new CsBitSet(object.getNEntities()[entityDim] + 1);
               inputSet.setBits(inputEntities[i]);
               CsBitSet outputSet = GeomSequenceUtil.hDimToDim(inputSet, object, outputDim, entityDim, types);
               result[i] = outputSet.toIntArray();
            }
         } else {
            for(int i = 0; i < objects.length; ++i) {
               GeomObject object = objects[i];
               HashSet adjacentSet = new HashSet();
               int[][] adjacency = object.getAdj(entityDim, outputDim);
               HashSet inputSet = new HashSet();

               for(int entity : inputEntities[i]) {
                  inputSet.add(entity);
               }

               for(int entity : inputEntities[i]) {
                  int[] neighbours = adjacency[entity];

                  for(int candidate : neighbours) {
                     // At the same dimension the input entities themselves are excluded, and the
                     // set collapses shared neighbours. Example: input {3,4} with
                     // adjacency[3]={4,7} and adjacency[4]={3,8} gives {7,8}.
                     if ((entityDim != outputDim || !inputSet.contains(candidate)) && !adjacentSet.contains(candidate)) {
                        adjacentSet.add(candidate);
                     }
                  }
               }

               result[i] = new int[adjacentSet.size()];
               int resultIndex = 0;
               Iterator iterator = adjacentSet.iterator();

               while(iterator.hasNext()) {
                  int entity = (Integer)iterator.next();
                  result[i][resultIndex++] = entity;
               }

               // HashSet order is arbitrary, so each per-object result is sorted ascending.
               Arrays.sort(result[i]);
            }
         }

         // Result rows line up with getObjectTags(objects), one per object, even when a row is
         // empty.
         selection.init(outputDim);
         selection.set(this.getObjectTags(objects), result);
      }
   }
}
