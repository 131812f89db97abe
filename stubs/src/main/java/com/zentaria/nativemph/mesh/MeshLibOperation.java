// Stand-in for the Zentaria host's mesher operations.
package com.zentaria.nativemph.mesh;

public enum MeshLibOperation {
    BNDLAYER, CONVERT, DEFAULT, DIRECT, EDGE, FREE_TRI, ITERATIVE, MAP, POINT, REFINE, SWEEP
}
