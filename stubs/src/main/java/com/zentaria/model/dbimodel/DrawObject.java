// Stand-in for the Zentaria host's drawn object: a geometry object as a selection draws it.
package com.zentaria.model.dbimodel;

public abstract class DrawObject extends ModelEntity {
    protected DrawObject(String tag) {
        super(tag);
    }

    public abstract int[] getAssocID();

    public abstract GeomFeature getFeature();

    public abstract int[] getNEntities();

    public abstract boolean isActiveFlag();
}
