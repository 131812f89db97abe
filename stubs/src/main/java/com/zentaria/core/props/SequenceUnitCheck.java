// Stand-in for the Zentaria host's sequence unit check: a unit check whose unit comes from a geometry sequence (the same as GeomUnitCheck).
package com.zentaria.core.props;

import com.zentaria.model.dbimodel.GeomSequence;

public class SequenceUnitCheck extends GeomUnitCheck {
    public SequenceUnitCheck(GeomSequence sequence, int[] dimension) {
        super(sequence, dimension);
    }
}
