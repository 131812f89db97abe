// Stand-in for the Zentaria host's solver sequence: its features and study, and the solution that callers read. The stand-in solves nothing, so a sequence has no solution.
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.util.exceptions.FlException;

public class SolverSequence extends ModelEntity {
    private final PropFeatureList<PropFeature> features = HostFeatureOperation.list(this, PropFeature::new);
    private String study;

    public SolverSequence(String tag) {
        super(tag);
    }

    public PropFeatureList<PropFeature> feature() {
        return features;
    }

    public PropFeature feature(String tag) {
        return features.get(tag);
    }

    /** Makes a solver feature of the type (StudyStep, Variables). */
    public PropFeature create(String tag, String type) {
        return features.create(tag, type);
    }

    /** Sets the study that the sequence solves. */
    public void study(String studyTag) {
        this.study = studyTag;
    }

    /** The study that the sequence solves, or null. */
    public Study getStudyFeature() {
        return study == null || getModel() == null ? null : getModel().study(study);
    }

    public SOLVER_MODE getSolverMode() {
        return SOLVER_MODE.IDLE;
    }

    /** The stand-in has no solver: running the sequence is refused. */
    public void runFromTo(String from, String to) {
        throw new FlException("No_solver_available_X#" + tag()).addParameterPair("from", from).addParameterPair("to", to);
    }

    /** The solution (none: the stand-in solves nothing). */
    public Solution getSolution() {
        return null;
    }

    public SolutionNative getSolutionnative() {
        return null;
    }

    public XMeshNative getXmesh() {
        return null;
    }

    public SolutionInfo getSolutioninfo() {
        return null;
    }

    public SavePoint getSavePoint() {
        return null;
    }
}
