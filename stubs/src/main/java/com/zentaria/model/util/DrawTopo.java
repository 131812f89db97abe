// Stand-in for the Zentaria host's kinds of drawn topology (geometry, sketch).
package com.zentaria.model.util;

public enum DrawTopo {
    GEOM, SKETCH
}
