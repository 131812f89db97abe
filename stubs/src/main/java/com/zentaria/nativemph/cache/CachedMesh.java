// Stand-in for the Zentaria host's cached mesh entry.
package com.zentaria.nativemph.cache;

import com.zentaria.nativemph.mesh.Mesh;

public class CachedMesh {
    public final Mesh mesh;
    public final Object problemData;

    CachedMesh(Mesh mesh, Object problemData) {
        this.mesh = mesh;
        this.problemData = problemData;
    }
}
