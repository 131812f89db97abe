// Stand-in for the Zentaria host's feature unit check: a unit check whose unit comes from a mesh feature's geometry.
package com.zentaria.core.props;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

public class FeatureUnitCheck extends UnitCheck {
    private final MeshFeature feature;

    public FeatureUnitCheck(MeshFeature feature, int[] dimension) {
        super(dimension, angleField(dimension), null, feature);
        this.feature = feature;
    }

    @Override
    public IUnitConverter getUnitConverter() {
        return feature == null || feature.getSequence() == null || feature.getSequence().getGeom() == null ? null
                : feature.getSequence().getGeom().getUnitConverter();
    }

    /** A dimensionless quantity here is a plane angle: its unit is the sequence's angular unit. */
    private static String angleField(int[] dimension) {
        return dimension != null && java.util.Arrays.stream(dimension).allMatch(d -> d == 0) ? "planeangle" : null;
    }
}
