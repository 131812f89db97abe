// Stand-in for the Zentaria host's coordinates check: an sdim x points matrix of coordinates (names for messages).
package com.zentaria.nativeutil.properties;

import com.zentaria.core.coord.CoordStringsBase;

public class CoordinatesCheck extends MatrixSizeCheck {
    public CoordinatesCheck(int sdim, int points, String[] names, CoordStringsBase coordNames, int[] coordNameIndices) {
        super(sdim, points);
    }
}
