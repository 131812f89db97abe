// Stand-in for the Zentaria host's labels of geometric entity levels.
package com.zentaria.util.methods;

public final class EntityLevelLabels {
    public static String label(int sdim, int dim, boolean plural) {
        return EntityNames.getEntityName(sdim, dim, plural);
    }
}
