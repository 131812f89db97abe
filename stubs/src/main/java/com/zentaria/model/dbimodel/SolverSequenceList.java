// Stand-in for the Zentaria host's list of solver sequences of a model.
package com.zentaria.model.dbimodel;

public class SolverSequenceList extends ModelEntityList<SolverSequence> {
    public SolverSequenceList(ModelEntity container) {
        super("sol", container);
    }

    public SolverSequence create(String tag) {
        return add(new SolverSequence(tag));
    }
}
