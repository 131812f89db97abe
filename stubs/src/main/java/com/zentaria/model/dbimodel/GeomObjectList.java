// Stand-in for the Zentaria host's list of geometry objects of a feature.
package com.zentaria.model.dbimodel;

public class GeomObjectList extends ModelEntityList<GeomObject> {
    public GeomObjectList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** Removes an object without the checks a user's removal has. */
    public void internalRemove(String tag) {
        get(tag).container = null;
        super.removeRaw(tag);
    }
}
