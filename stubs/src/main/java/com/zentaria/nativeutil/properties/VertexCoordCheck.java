// Stand-in for the Zentaria host's coordinate matrix check: a rows x points matrix of coordinates (names for messages).
package com.zentaria.nativeutil.properties;

import com.zentaria.core.coord.CoordStringsBase;

public class VertexCoordCheck extends MatrixSizeCheck {
    public VertexCoordCheck(int rows, int points, String[] names, CoordStringsBase coordNames, int[] coordNameIndices) {
        super(rows, points);
    }
}
