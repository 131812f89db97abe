// Stand-in for the Zentaria host's named events.
package com.zentaria.model.data.events;

public enum NAMED_EVENT {
    ACTIVE, TOUCHED, MODIFIED_PROBLEM, REFRESH_GEOM_UNIT_CONVERTER
}
