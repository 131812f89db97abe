// Stand-in for the Zentaria host's cluster messaging: the stand-in runs as one single main node, so a broadcast hands back its value.
package com.zentaria.util.cluster;

import java.io.File;

public class ClusterBroadcast {
    public static boolean isMainNode() {
        return true;
    }

    public static boolean isSingleNode() {
        return true;
    }

    public static void beginMessage(String sender) {
    }

    public static Object broadcast(Object value, int root) {
        return value;
    }

    public static void broadcastFile(File file) {
    }
}
