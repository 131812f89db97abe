// Stand-in for the Zentaria host's base of references from a feature's property to a solution.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolutionNative;

public abstract class AbstractSolutionReference {
    protected final PropFeature feature;
    protected final String propName;

    protected AbstractSolutionReference(PropFeature feature, String propName) {
        this.feature = feature;
        this.propName = propName;
    }

    /** The referred solution's data, or null. */
    protected abstract SolutionNative getSolution();

    public abstract boolean isSolutionSet();

    public abstract boolean isInActiveModel();

    /** The factor from the solution's time unit to SI. */
    public abstract double getUnitScale();
}
