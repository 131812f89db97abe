// Stand-in for the Zentaria host's filter for cylindrical faces.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class CylindricalSurfaceSelectionFilter extends GeomObjectSelectionFilter {
    public CylindricalSurfaceSelectionFilter(GeomSequence sequence, GeomFeature feature) {
        super(sequence, feature, new int[] {2});
    }
}
