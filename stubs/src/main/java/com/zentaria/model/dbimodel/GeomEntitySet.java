// Stand-in for the Zentaria host's entity set of a selection: the selected entities of one geometry object.
package com.zentaria.model.dbimodel;

import com.zentaria.util.classes.CsBitSet;

public class GeomEntitySet {
    private final GeomObject object;
    private final int[] entities;
    private final boolean useObject;

    GeomEntitySet(GeomObject object, int[] entities, boolean useObject) {
        this.object = object;
        this.entities = entities;
        this.useObject = useObject;
    }

    /** The object the entities belong to. */
    public DrawObject getGeom() {
        return object;
    }

    /** Whether the set is of a geometry object's entities (not of the sequence's finalized geometry). */
    public boolean isUseObject() {
        return useObject;
    }

    /** Whether all entities of the object are selected. */
    public boolean isAllgeom() {
        return entities == null;
    }

    /** The selected entities as a bit set. */
    public CsBitSet getDomains() {
        int[] e = entities == null ? new int[0] : entities;
        int max = 0;
        for (int x : e) {
            max = Math.max(max, x);
        }
        CsBitSet set = new CsBitSet(max + 1);
        set.setBits(e);
        return set;
    }

    /** The object's associative id. */
    public int[] getSingleAssocId() {
        return object.getAssocID();
    }
}
