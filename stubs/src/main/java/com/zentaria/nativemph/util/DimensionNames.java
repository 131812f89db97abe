// Stand-in for the Zentaria host's names of entity dimensions: a count with the name of the dimension (-2 for empty objects).
package com.zentaria.nativemph.util;

public class DimensionNames {
    public static String label(int sdim, int dim, int count) {
        String name;
        if (dim < 0) {
            name = "empty object";
        } else if (dim == 0) {
            name = "point";
        } else if (dim == sdim) {
            name = "domain";
        } else if (dim == sdim - 1) {
            return count + (count == 1 ? " boundary" : " boundaries");
        } else {
            name = "edge";
        }
        return count + " " + name + (count == 1 ? "" : "s");
    }
}
