// Stand-in for the Zentaria host's coordinate check: arrays of n coordinates (named after the sequence's coordinates).
package com.zentaria.nativeutil.properties;

import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.core.prop.FeatureProperty;

public class DynamicCoordProp extends RangeCheck {
    public DynamicCoordProp(int n, CoordStringsBase coordNames) {
        super(n);
    }

    public DynamicCoordProp(int n, CoordStringsBase coordNames, PropCheck elementCheck) {
        super(n, n, elementCheck);
    }

    public DynamicCoordProp(int n, FeatureProperty coordNames) {
        super(n);
    }
}
