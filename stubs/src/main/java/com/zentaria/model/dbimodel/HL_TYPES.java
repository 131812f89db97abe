// Stand-in for the Zentaria host's kinds of adjacent entities (exterior, interior).
package com.zentaria.model.dbimodel;

public enum HL_TYPES {
    EXTERIOR, INTERIOR
}
