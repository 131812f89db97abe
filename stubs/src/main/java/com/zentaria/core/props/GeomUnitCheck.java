// Stand-in for the Zentaria host's geometry unit check: a unit check whose unit comes from a geometry sequence.
package com.zentaria.core.props;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

public class GeomUnitCheck extends UnitCheck {
    private final GeomSequence sequence;

    public GeomUnitCheck(GeomSequence sequence, int[] dimension) {
        super(dimension, angleField(dimension), null, sequence);
        this.sequence = sequence;
    }

    @Override
    public IUnitConverter getUnitConverter() {
        return sequence == null ? null : sequence.getUnitConverter();
    }

    /** A dimensionless quantity here is a plane angle: its unit is the sequence's angular unit. */
    private static String angleField(int[] dimension) {
        return dimension != null && java.util.Arrays.stream(dimension).allMatch(d -> d == 0) ? "planeangle" : null;
    }
}
