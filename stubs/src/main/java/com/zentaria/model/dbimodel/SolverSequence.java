// Stand-in for the Zentaria host's solver sequence: its features and study, and the solution that callers read. The stand-in solves nothing: only a set-up of the variables (initial values) gives a solution.
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class SolverSequence extends ModelEntity {
    private final PropFeatureList<PropFeature> features = HostFeatureOperation.list(this, PropFeature::new);
    private String study;
    private Solution solution;
    private XMeshNative xmesh;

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

    /**
     * Runs the features from one to another. The stand-in solves no equations: a run from a StudyStep up to a Variables
     * feature sets up the variables of the study step it names with their initial values, which gives one solution (with
     * no degrees of freedom: the stand-in's models have no physics) on the extended mesh of the meshes that the step uses
     * (each with the box around its geometry). A run that would solve is refused.
     */
    public void runFromTo(String from, String to) {
        if (!features.hasTag(from) || !features.hasTag(to) || !"Variables".equals(features.get(to).getOperationID())
                || getStudyFeature() == null || !getStudyFeature().feature().hasTag(features.get(from).getString("studystep"))) {
            throw new FlException("No_solver_available_X#" + tag()).addParameterPair("from", from).addParameterPair("to", to);
        }
        String[] pairs = getStudyFeature().feature(features.get(from).getString("studystep")).getStringArray("mesh");
        List<String> names = new ArrayList<>();
        List<Mesh> meshes = new ArrayList<>();
        List<double[][]> boxes = new ArrayList<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (getModel().mesh().hasTag(pairs[i + 1])) {
                MeshSequence ms = getModel().mesh(pairs[i + 1]);
                names.add(pairs[i]);
                meshes.add(ms.getMesh());
                boxes.add(ms.getGeomBox());
            }
        }
        solution = new Solution(1);
        xmesh = new XMeshNative(new Xmesh(names.toArray(new String[0]), meshes.toArray(new Mesh[0]),
                boxes.toArray(new double[0][][]), getModel().param().values()));
    }

    /** The solution of the last run (none before one). */
    public Solution getSolution() {
        return solution;
    }

    public SolutionNative getSolutionnative() {
        return null;
    }

    public XMeshNative getXmesh() {
        return xmesh;
    }

    public SolutionInfo getSolutioninfo() {
        return null;
    }

    public SavePoint getSavePoint() {
        return null;
    }
}
