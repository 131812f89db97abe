// Stand-in for the Zentaria host's feature unit check: a unit check whose unit comes from a mesh feature's geometry (as a dimension check's does).
package com.zentaria.core.props;

import com.zentaria.core.check.DimensionCheck;
import com.zentaria.model.dbimodel.MeshFeature;

public class FeatureUnitCheck extends DimensionCheck {
    public FeatureUnitCheck(MeshFeature feature, int[] dimension) {
        super(feature, dimension);
    }
}
