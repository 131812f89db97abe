// Stand-in for the Zentaria host's selection that an imported mesh defines: its tag, label, entity dimension and the model selection made from it.
package com.zentaria.model.dbimodel;

public class MeshSelectionFeature {
    private final String tag;
    private final String label;
    private final int dimTmp;
    private final int assocId;
    private int entityOffset;
    boolean valid = true;
    private SelectionFeature selectionFeature;

    MeshSelectionFeature(String tag, String label, int dim, int assocId) {
        this.tag = tag;
        this.label = label;
        this.dimTmp = dim;
        this.assocId = assocId;
    }

    public String getTag() {
        return tag;
    }

    public String getLabel() {
        return label;
    }

    /** The entity dimension of the selection in the imported mesh. */
    public int getDimTmp() {
        return dimTmp;
    }

    /** The number by which the sequence's import association knows the selection. */
    public int getAssocId() {
        return assocId;
    }

    /** Shifts the selection's entities by the entity count of its dimension in the mesh it is added to. */
    public void incrementEntitiesTmp(int[] previousCounts) {
        if (dimTmp >= 0 && dimTmp < previousCounts.length) {
            entityOffset += previousCounts[dimTmp];
        }
    }

    /** Whether the selection's entities are defined by the mesh. */
    public boolean isValid() {
        return valid;
    }

    /** The model's selection made from this one (null until made). */
    public SelectionFeature getSelectionFeature() {
        return selectionFeature;
    }

    public void setSelectionFeature(SelectionFeature selectionFeature) {
        this.selectionFeature = selectionFeature;
    }

    @Override
    public String toString() {
        return tag + " (" + label + ", dim " + dimTmp + (entityOffset != 0 ? ", offset " + entityOffset : "") + ")";
    }
}
