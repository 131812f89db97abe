// Stand-in for the Zentaria host's cluster communication: one single node, so a broadcast hands back its value.
package com.zentaria.util.cluster;

public class ClusterComm {
    public static Object broadcast(Object value, int root) {
        return value;
    }
}
