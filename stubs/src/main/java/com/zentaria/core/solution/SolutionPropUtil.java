// Stand-in for the Zentaria host's helpers for a feature's solution properties. The stand-in solves nothing: there are no outer (parametric) solutions and no solution events.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;

public class SolutionPropUtil {
    /**
     * The properties that pick a solution of the referred solver sequence: the solver type, the solution number
     * (or "interp" for a time), the time t (checked with timeCheck), and the outer solution's type and number.
     */
    public static Property[] createSolutionProps(SolutionPropGroup group, AbstractSolutionValues values, PropFeature feature,
                                                 AbstractSolutionReference reference, String solutionProp, String suffix, PropCheck timeCheck) {
        return new Property[]{
                new StringProp("solvertype" + suffix, "Solver_type", "none"),
                new StringProp("solnum" + suffix, "Solution_number", "1"),
                new DoubleProp("t" + suffix, "Time", 0.0, timeCheck),
                new StringProp("outertype" + suffix, "Outer_solution_type", "none"),
                new IntProp("outersolnum" + suffix, "Outer_solution_number", 1),
                new StringProp("oldouteranalysistype" + suffix, "Outer_analysis_type", "noneavailable")};
    }

    /** The outer solution number index of a solver sequence (none: the stand-in has no parametric solutions). */
    public static SolverSequence getOuterSolution(SolverSequence sequence, int index, String type) {
        return null;
    }

    /** Whether the feature refers to a parametric outer solution (never here). */
    public static boolean isParametricOuter(PropFeature feature) {
        return false;
    }

    /** The stand-in raises no solution events, so there is nothing to register. */
    public static void addSolutionEventHandler(PropFeature feature, EventManagerWrapper manager, ModelEntity solution, String tag, boolean volatileEvent) {
    }

    public static void removeSolutionEventHandler(PropFeature feature, EventManagerWrapper manager, ModelEntity solution, String tag, boolean volatileEvent) {
    }
}
