/*
 * Supplies the dimension choices and their display labels for a geometry selection. getAllowedInts
 * either takes the dimensions reported by the selection or builds the range from the space
 * dimension, with -1 for the object level put in front when requested. getDescriptions maps each
 * of those values to a label.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.selection.DimensionOptions;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.EntityLevelLabels;

public class GeomSelectionOptions extends DimensionOptions {

  protected final boolean includeObject;
  protected final GeomSequenceSelection selection;

  public GeomSelectionOptions(final GeomSequenceSelection selection,
			      final boolean allowDynamicDims,
			      final boolean includeObject) {
    super(allowDynamicDims);
    this.selection = selection;
    this.includeObject = includeObject;
  }

  public String[] getDescriptions() {
    int sdim = 3;
    if (selection.getGeomSequence() != null) {
      sdim = selection.getGeomSequence().getSDim();
    }
    int[] allowedValues = getAllowedInts();
    String[] descriptions = new String[allowedValues.length];
    for (int ii = 0; ii < allowedValues.length; ii++) {
      // -1 becomes "Object"; every other value gets the entity-level label for the space
      // dimension.
      descriptions[ii] = (allowedValues[ii] == -1 ? "Object" : EntityLevelLabels
          .label(sdim, allowedValues[ii], false));
    }
    return descriptions;
  }

  /** Dimension of the first output selection of the feature.

  The output selections are assumed to share the same dimension.
  */
  protected int getOutputDim() {
    return selection.getFeature().getOutputSelection().get(0).getDim();
  }

  @Override
  public int[] getAllowedInts() {
    final boolean allowOnlyEntity = this.dynamicDims;
    final int sdim = (selection.getGeomSequence() != null
		      ? selection.getGeomSequence().getSDim()
		      : 3);
    // The selection's own list is used only with dynamic dimensions enabled, a property set
    // present and the feature not initializing; a null answer falls through to the default range.
    if (allowOnlyEntity && selection.getPropSet()!=null &&
        !selection.feature.isInitializing()) {
      int[] t = selection.getAllowedDimensions(includeObject);
      if (t != null) {
        return t; 
      }
    }
    // The object entry (-1) is placed first.
    int[] result = ArrayUtil.range(sdim,-1,0);
    if (includeObject) {
      result = ArrayUtil.concat( new int[] {-1}, result);
    }
    return result;
  }
}
