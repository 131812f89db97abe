// Stand-in for the Zentaria host's kinds of geometry sequences.
package com.zentaria.model.dbimodel;

public enum GEOMSEQUENCE_TYPES {
    STANDARD, WORK_PLANE, SUBSEQUENCE, DEFORMED_CONFIGURATION, DEFINED_BY_MESH
}
