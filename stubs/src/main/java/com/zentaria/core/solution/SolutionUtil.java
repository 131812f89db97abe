// Stand-in for the Zentaria host's solution helpers.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolverSequence;

public class SolutionUtil {
    /** The descriptions of a solver sequence's solutions (none when it has no solution data). */
    public static String[] solutionNames(SolverSequence sequence) {
        return sequence.getSolutionnative() == null ? new String[0] : sequence.getSolutionnative().getSolnumDescriptions();
    }

    /** Whether the feature's "solution" property refers to a solver sequence that has a solution. */
    public static boolean hasSolution(PropFeature feature) {
        if (feature == null || "none".equals(feature.getString("solution"))) {
            return false;
        }
        ModelEntity ref = feature.getPropertyReference("solution");
        return ref instanceof SolverSequence && ((SolverSequence) ref).getSolution() != null;
    }
}
