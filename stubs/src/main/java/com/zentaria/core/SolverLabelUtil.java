// Stand-in for the Zentaria host's solver labels.
package com.zentaria.core;

import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.SolverSequence;

public final class SolverLabelUtil {
    /** The label a solver sequence is shown with. */
    public static String labelFor(Model model, SolverSequence solver) {
        return solver == null ? "None" : solver.getDisplayString();
    }
}
