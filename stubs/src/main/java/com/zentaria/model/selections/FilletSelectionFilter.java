// Stand-in for the Zentaria host's filter for fillet faces (entities of one dimension of a geometry sequence).
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class FilletSelectionFilter extends GeomObjectSelectionFilter {
    public FilletSelectionFilter(GeomSequence sequence, GeomFeature feature, int[] entityDims, Type type) {
        super(sequence, feature, entityDims, type);
    }
}
