// Stand-in for the Zentaria host's updater of a feature's solution properties after the analysis type of its solution.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SOL_ANALYSIS_TYPES;

import java.util.Locale;

public class AnalysisTypeUpdater {
    /** Sets the feature's solver type after the analysis type, and its outer type after whether it is parametric. */
    public static void update(PropFeature feature, SOL_ANALYSIS_TYPES type, boolean parametric) {
        if (feature.hasProperty("solvertype")) {
            feature.set("solvertype", type == null ? "none" : type.name().toLowerCase(Locale.ROOT));
        }
        if (feature.hasProperty("outertype")) {
            feature.set("outertype", parametric ? "parametric" : "none");
        }
    }
}
