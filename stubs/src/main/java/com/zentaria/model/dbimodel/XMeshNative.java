// Stand-in for the Zentaria host's holder of a solution's extended mesh (the kernel's Xmesh).
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.xmesh.Xmesh;

public class XMeshNative {
    private final Xmesh xmesh;

    public XMeshNative(Xmesh xmesh) {
        this.xmesh = xmesh;
    }

    public Xmesh getXmesh() {
        return xmesh;
    }
}
