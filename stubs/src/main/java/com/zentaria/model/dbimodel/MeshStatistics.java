// Stand-in for the Zentaria host's mesh statistics of a sequence: whether it has a mesh, and the names of the quality measures.
package com.zentaria.model.dbimodel;

public class MeshStatistics {
    /** The names of the element quality measures that mesh expressions may use. */
    public static final String[] measureVariables = {"quality"};

    private final MeshSequence sequence;

    MeshStatistics(MeshSequence sequence) {
        this.sequence = sequence;
    }

    /** Whether the sequence has no mesh (the stand-in's kernel counts no elements: a mesh is there or not). */
    public boolean isEmpty() {
        return sequence.getMeshCurrent() == null;
    }
}
