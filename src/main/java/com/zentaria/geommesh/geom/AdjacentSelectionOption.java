/*
 * Builds the display names for adjacent-entity pre-selection choices, one for each allowed
 * dimension, using the selection's sequence dimension to name each entity, and reports the output
 * dimension from the first output selection of the selection's feature.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.util.methods.EntityNames;

import java.util.Locale;

/**
 * A Pre-selection that depends on a selection and the selection result in a set of adjacent objects 
 */
public class AdjacentSelectionOption extends GeomSelectionOptions {

  public AdjacentSelectionOption(GeomSequenceSelection sel) {
    super(sel, true, false);
  }

  @Override
  public String[] getDescriptions() {
    // Falls back to three dimensions when the selection has no sequence yet.
    int dim = 3;
    if (selection.getGeomSequence() != null) {
      dim = selection.getGeomSequence().getSDim();
    }

    int[] dims = getAllowedInts();
    String[] result = new String[dims.length];
    
    for (int i=0; i<dims.length; ++i) {
      String entityName = EntityNames.getEntityName(dim, dims[i], true);
      // Locale.ENGLISH keeps the lowercasing independent of the default locale, which for some
      // locales would change letters such as 'I'.
      result[i] = "Adjacent_" + entityName.toLowerCase(Locale.ENGLISH);
    }
    return result;
  }

  @Override
  protected int getOutputDim() {
    return selection.getFeature().getOutputSelection().get(0).getDim();
  }
  
}
