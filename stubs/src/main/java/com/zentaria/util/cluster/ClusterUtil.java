// Stand-in for the Zentaria host's cluster helpers: one single node, so values and file names stay as they are.
package com.zentaria.util.cluster;

public class ClusterUtil {
    public static Object resolveFile(String file, int root) {
        return file;
    }

    public static Object sync(Object value, int root) {
        return value;
    }

    public static Object[] gather(Object value) {
        return new Object[] {value};
    }
}
