// Stand-in for the Zentaria host's use status of a geometry object.
package com.zentaria.model.dbimodel;

public enum GEOM_OBJECT_STATUS {
    USUAL, USED_INCLUDE, USED_INCLUDE_NOT
}
