// Stand-in for the Zentaria host's dimension helpers: the name of an entity level.
package com.zentaria.util.methods;

public final class DimensionUtil {
    public static String getLevelName(int sdim, int dim, boolean plural) {
        return EntityNames.getEntityName(sdim, dim, plural);
    }
}
