/*
 * Names selections imported from STL files, creating them when the "selectionstl" property is set.
 * Tags join the sequence, feature and mesh-selection tags, made unique on a clash. Labels
 * beginning with "unnamed" get localized defaults and show as empty in the input column, while
 * other labels pass through.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeature;
import com.zentaria.util.methods.FlLocale;

class StlSelectionImporter extends MeshSelectionImporter {

  public StlSelectionImporter(MeshFeature meshFeature) {
      super(meshFeature, meshFeature.getBoolean("selectionstl"), "Solid_section_in_file");
  }

  @Override
  public String selectionTag(MeshSelectionFeature ms) {
      String tag = meshFeature.getSequence().getTag() + "_" + meshFeature.getTag() + "_" +
              ms.getTag();

      if(selections.getAllTagsMap().containsKey(tag)) {
          tag = selections.uniquetag(tag);
      }

      return tag;
  }

  @Override
  public String defaultLabel(MeshSelectionFeature ms) {
      String label = ms.getLabel();
      if (label.startsWith("unnamed")) {
          String defaultString = meshFeature.getEntityName();
          // A bare "unnamed" becomes the localized Boundaries label. Otherwise the text after the
          // seven characters of "unnamed" is kept, so "unnamed2" gives the localized Selection
          // word, "2" and the entity name.
          if (label.equals("unnamed")) {
              defaultString = FlLocale.getString("Boundaries") + " " + defaultString;
          } else {
              defaultString = FlLocale.getString("Selection") + " " + label.substring(7)
                      + " " + defaultString;
          }
          return defaultString;
      }

      return label;
  }

@Override
public String displayLabel(MeshSelectionFeature ms) {
      String label = ms.getLabel();
      if(label.startsWith("unnamed")) {
          return "";
      }
      return label;
  }


}
