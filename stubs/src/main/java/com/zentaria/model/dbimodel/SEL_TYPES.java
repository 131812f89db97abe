// Stand-in for the Zentaria host's kinds of selections.
package com.zentaria.model.dbimodel;

public enum SEL_TYPES {
    NONE, GEOM, GEOMDIM, OBJECT, OBJECTDIM, MESHREMAINING
}
