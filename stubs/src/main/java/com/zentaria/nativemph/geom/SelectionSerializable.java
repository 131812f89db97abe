// Stand-in for the Zentaria host's stored selection of a mesh (name, sequence, dimension and entities).
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.SerializableData;

import java.util.Arrays;

public class SelectionSerializable implements SerializableData {
    private final String label;
    private final String sequenceTag;
    private final int dim;
    private final int sdim;
    private final int[] entities;

    public SelectionSerializable(String label, String sequenceTag, int dim, int sdim, int[] entities) {
        this.label = label;
        this.sequenceTag = sequenceTag;
        this.dim = dim;
        this.sdim = sdim;
        this.entities = entities;
    }

    public String getLabel() {
        return label;
    }

    public int getDim() {
        return dim;
    }

    @Override
    public String toString() {
        return "selection(" + label + ", " + sequenceTag + ", " + dim + ", " + sdim + ", " + Arrays.toString(entities) + ")";
    }
}
