// Stand-in for the Zentaria host's list of geometry sequences of a model.
package com.zentaria.model.dbimodel;

public class GeomList extends ModelEntityList<GeomSequence> {
    public GeomList(ModelEntity container) {
        super("geom", container);
    }

    /** Makes a geometry sequence with the space dimension and adds it. */
    public GeomSequence create(String tag, int sdim) {
        return add(new GeomSequence(tag, sdim));
    }
}
