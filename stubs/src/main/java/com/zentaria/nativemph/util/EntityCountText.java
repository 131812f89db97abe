// Stand-in for the Zentaria host's entity count text: a count and the name of its entity dimension.
package com.zentaria.nativemph.util;

public class EntityCountText {
    public static String format(int sdim, int dim, int count) {
        return DimensionNames.label(sdim, dim, count);
    }
}
