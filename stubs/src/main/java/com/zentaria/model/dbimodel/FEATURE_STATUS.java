// Stand-in for the Zentaria host's status of a feature.
package com.zentaria.model.dbimodel;

public enum FEATURE_STATUS {
    BUILT, EDITED, NEEDS_REBUILD, WARNING, ERROR;

    /** Whether a feature with this status is built (with or without warnings). */
    public boolean isBuilt() {
        return this == BUILT || this == WARNING;
    }
}
