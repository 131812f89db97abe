// Stand-in for the Zentaria host's dimension check: a unit check for a quantity, with the unit of the feature's geometry.
package com.zentaria.core.checks;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

public class DimensionCheck extends UnitCheck {
    private final PropFeature feature;

    public DimensionCheck(PropFeature feature, int[] dimension) {
        super(dimension, angleField(dimension), null, feature);
        this.feature = feature;
    }

    @Override
    public IUnitConverter getUnitConverter() {
        GeomSequence g = feature instanceof GeomFeature ? ((GeomFeature) feature).getSequence()
                : feature instanceof MeshFeature && ((MeshFeature) feature).getSequence() != null
                        ? ((MeshFeature) feature).getSequence().getGeom() : null;
        return g == null ? null : g.getUnitConverter();
    }

    /** A dimensionless quantity here is a plane angle: its unit is the sequence's angular unit. */
    private static String angleField(int[] dimension) {
        return dimension != null && java.util.Arrays.stream(dimension).allMatch(d -> d == 0) ? "planeangle" : null;
    }
}
