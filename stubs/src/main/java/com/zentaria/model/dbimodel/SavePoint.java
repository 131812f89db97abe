// Stand-in for the Zentaria host's save point of a solver sequence: the solution data it kept (none, as the stand-in solves nothing).
package com.zentaria.model.dbimodel;

public class SavePoint {
    /** The kept extended mesh, or null. */
    public XMeshNative getXmesh() {
        return null;
    }
}
