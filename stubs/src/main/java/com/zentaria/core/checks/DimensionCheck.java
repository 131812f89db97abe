// Stand-in for the Zentaria host's dimension check: a unit check for a quantity, with the unit of the feature's geometry (the same as core.check.DimensionCheck).
package com.zentaria.core.checks;

import com.zentaria.model.dbimodel.PropFeature;

public class DimensionCheck extends com.zentaria.core.check.DimensionCheck {
    public DimensionCheck(PropFeature feature, int[] dimension) {
        super(feature, dimension);
    }
}
