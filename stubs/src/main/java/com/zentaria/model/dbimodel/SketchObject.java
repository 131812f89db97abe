// Stand-in for the Zentaria host's sketch object: a geometry object as the sketch represents it, with its own associative ids.
package com.zentaria.model.dbimodel;

public class SketchObject extends GeomObject {
    SketchObject(GeomObject object) {
        super(object.tag());
        this.container = object;
        setGeom(object.getGeom());
    }
}
