// Stand-in for the Zentaria host's selection base: a selection node of the model (its entity dimension and entity numbers are kept by the subclasses).
package com.zentaria.model.dbimodel;

public abstract class AbstractSelection extends ModelEntity {
    protected AbstractSelection(String tag) {
        super(tag);
    }

    /** Removes what is selected. */
    public abstract void clear();
}
