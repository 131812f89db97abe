/*
 * Selection filter whose allowed entity dimensions are asked from the feature's operation each
 * time they are read, with the dimensions given to the constructor used only as a fallback.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.util.methods.ArrayUtil;

public class DynamicDimFilter extends GeomObjectSelectionFilter {
  public DynamicDimFilter(GeomSequence sequence, GeomFeature feature,
      int[] allowedEDims, Type type) {
    super(sequence, feature, allowedEDims, type);
  }

  @Override
  public int[] getAllowedEDims() {
    // The flag passed on says whether OBJECT is among the allowed selection types.
    boolean t = ArrayUtil.contains(getAllowedTypes(),ISelectionFilter.SelectionType.OBJECT);
    assert(t);
    int[] r = ((com.zentaria.geommesh.geom.GeomSequenceSelection)feature.getOperation()).getAllowedDimensions(t);
    // On a null answer, the dimensions given at construction apply.
    if (r!=null) {
      return r;
    }
    return super.getAllowedEDims();
  }
  
  public boolean haveDynamicEDims() {
    return true;
  }
}
