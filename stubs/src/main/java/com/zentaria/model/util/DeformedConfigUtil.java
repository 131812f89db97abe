// Stand-in for the Zentaria host's deformed configuration helpers.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.GeomSequence;

public final class DeformedConfigUtil {
    /** The undeformed geometry of a sequence (the sequence itself unless it is a deformed configuration). */
    public static GeomSequence getUndefGeom(GeomSequence sequence) {
        return sequence == null ? null : sequence.getUndefGeom();
    }
}
