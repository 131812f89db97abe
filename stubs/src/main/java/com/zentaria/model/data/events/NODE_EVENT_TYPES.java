// Stand-in for the Zentaria host's kinds of node events.
package com.zentaria.model.data.events;

public enum NODE_EVENT_TYPES {
    ATTRIBUTE, PROPERTY, REMOVE, REMOVECHILD
}
