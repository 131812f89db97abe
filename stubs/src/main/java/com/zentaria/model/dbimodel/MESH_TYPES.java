// Stand-in for the Zentaria host's kinds of mesh sequences: built from its features, imported, or adapted.
package com.zentaria.model.dbimodel;

public enum MESH_TYPES {
    GENERATED, IMPORTED, ADAPTED
}
