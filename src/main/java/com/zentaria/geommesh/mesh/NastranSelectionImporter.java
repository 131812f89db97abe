/*
 * Names selections imported from Nastran files, with creation switched by the "selcreation"
 * property. Each tag is a fresh unique tag from the base "nastransel", and default labels combine
 * the mesh selection label with the feature's entity name.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeature;
import com.zentaria.util.methods.FlLocale;

class NastranSelectionImporter extends MeshSelectionImporter {

  public NastranSelectionImporter(MeshFeature meshFeature) {
      super(meshFeature, meshFeature.getBoolean("selcreation"), "Source_in_file");
  }

  @Override
  public String selectionTag(MeshSelectionFeature ms) {
      return selections.uniquetag("nastransel");
  }

  @Override
  public String defaultLabel(MeshSelectionFeature ms) {
      String label = ms.getLabel();
      String defaultString = meshFeature.getEntityName();
      // "All" and "Empty" labels get fixed prefixes. Any other label needs at least three
      // space-separated words or the split index throws; for example, "Property ID 7" gives the
      // localized ID text, "7" and the entity name.
      if (label.startsWith("All")) {
          defaultString = "All IDs " + defaultString;
      }
      else if (label.startsWith("Empty")) {
          defaultString = "Empty ID " + defaultString;
      }
      else {
          defaultString = FlLocale.getString("ID[abbreviated_identifier]") + " " +
                          label.split(" ")[2] + " " +   // third space-separated word of the label
                          defaultString;
      }
    return defaultString;
  }

  @Override
  public String displayLabel(MeshSelectionFeature ms) {
      return ms.getLabel();
  }
}
