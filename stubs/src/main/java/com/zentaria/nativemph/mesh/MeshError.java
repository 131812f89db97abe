// Stand-in for the Zentaria host's mesher error entry.
package com.zentaria.nativemph.mesh;

public class MeshError {
}
