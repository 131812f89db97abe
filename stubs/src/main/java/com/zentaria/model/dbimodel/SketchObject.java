// Stand-in for the Zentaria host's sketch object: a geometry object as the sketch represents it, with its own associative ids.
package com.zentaria.model.dbimodel;

public class SketchObject extends GeomObject {
    private final GeomObject object;

    SketchObject(GeomObject object) {
        super(object.tag());
        this.object = object;
        this.container = object;
        setGeom(object.getGeom());
    }

    /** The geometry object this one represents. */
    public GeomObject getObject() {
        return object;
    }
}
