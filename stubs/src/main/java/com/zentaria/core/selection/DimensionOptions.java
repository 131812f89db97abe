// Stand-in for the Zentaria host's dimension options of a selection: allowed levels that may depend on the selection (dynamic).
package com.zentaria.core.selection;

public abstract class DimensionOptions extends AllowedLevels {
    /** Whether the allowed levels follow the selection's input. */
    protected final boolean dynamicDims;

    protected DimensionOptions(boolean dynamicDims) {
        this.dynamicDims = dynamicDims;
    }
}
