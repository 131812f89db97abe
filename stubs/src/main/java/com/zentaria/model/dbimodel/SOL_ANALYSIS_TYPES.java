// Stand-in for the Zentaria host's analysis types of a solution.
package com.zentaria.model.dbimodel;

public enum SOL_ANALYSIS_TYPES {
    NONE, STATIONARY
}
