/*
 * Supplies tag and label rules for selections imported from a mesh import whose selection creation
 * depends on its boolean "selection" property. Tags join the sequence, feature and mesh-selection
 * tags, and labels pass through unchanged.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeature;

class GenericSelectionImporter extends MeshSelectionImporter {

  public GenericSelectionImporter(MeshFeature meshFeature, String sourceLabel) {
      super(meshFeature, meshFeature.getBoolean("selection"), sourceLabel);
  }

  @Override
  public String selectionTag(MeshSelectionFeature ms) {
      String tag = meshFeature.getSequence().getTag() + "_" + meshFeature.getTag() + "_" +
              ms.getTag();

      // If the combined tag already exists anywhere in the selection list, uniquetag derives a
      // free tag from it.
      if (selections.getAllTagsMap().containsKey(tag)) {
          tag = selections.uniquetag(tag);
      }

      return tag;
  }

  @Override
  public String defaultLabel(MeshSelectionFeature ms) {
      return ms.getLabel();
  }

  @Override
  public String displayLabel(MeshSelectionFeature ms) {
      return ms.getLabel();
  }

}
