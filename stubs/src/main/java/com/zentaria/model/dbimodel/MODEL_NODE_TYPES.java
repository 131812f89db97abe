// Stand-in for the Zentaria host's kinds of model nodes.
package com.zentaria.model.dbimodel;

public enum MODEL_NODE_TYPES {
    STANDARD, MESH_PART, EXTRA_DIMENSION
}
