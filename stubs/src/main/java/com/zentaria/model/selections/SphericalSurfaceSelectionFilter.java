// Stand-in for the Zentaria host's filter for spherical faces.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;

public class SphericalSurfaceSelectionFilter extends GeomObjectSelectionFilter {
    public SphericalSurfaceSelectionFilter(GeomSequence sequence, GeomFeature feature) {
        super(sequence, feature, new int[] {2});
    }
}
