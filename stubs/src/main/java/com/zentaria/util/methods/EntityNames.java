// Stand-in for the Zentaria host's names of geometric entity levels (Domain, Boundary, Edge, Point).
package com.zentaria.util.methods;

public final class EntityNames {
    /** The entities of dimension dim in a space of dimension sdim, plural or singular. */
    public static String getEntityName(int sdim, int dim, boolean plural) {
        String s;
        if (dim == sdim) {
            s = plural ? "Domains" : "Domain";
        } else if (dim == sdim - 1) {
            s = plural ? "Boundaries" : "Boundary";
        } else if (dim == 0) {
            s = plural ? "Points" : "Point";
        } else {
            s = plural ? "Edges" : "Edge";
        }
        return s;
    }

    public static String getEntityTypeName(int sdim, int dim, boolean plural) {
        return getEntityName(sdim, dim, plural);
    }

    public static String entityTypeName(int sdim, int dim, boolean plural) {
        return getEntityName(sdim, dim, plural);
    }

    public static String forDimension(int sdim, int dim, boolean plural) {
        return getEntityName(sdim, dim, plural);
    }
}
