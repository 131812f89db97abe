// Stand-in for the Zentaria host's mesh statistics: no mesh was made, so there are no statistics.
package com.zentaria.nativemph.util;

import com.zentaria.nativemph.mesh.Mesh;

public class MeshSummary {
    public static String[] summarize(String prefix, Mesh mesh, boolean flag1, boolean flag2) {
        return new String[0];
    }
}
