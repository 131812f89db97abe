// Stand-in for the Zentaria host's pair of a model (identity or contact pair): the model node it is in and the selection it was made from.
package com.zentaria.model.dbimodel;

public class Pair extends ModelEntity {
    private Object sourceAutoSelection;
    private Object destAutoSelection;

    public Pair(String tag) {
        super(tag);
    }

    /** The selection the pair's source was made from automatically, or null. */
    public Object getSourceAutoSelection() {
        return sourceAutoSelection;
    }

    public void setSourceAutoSelection(Object selection) {
        sourceAutoSelection = selection;
    }

    /** The selection the pair's destination was made from automatically, or null. */
    public Object getDestAutoSelection() {
        return destAutoSelection;
    }

    public void setDestAutoSelection(Object selection) {
        destAutoSelection = selection;
    }
}
