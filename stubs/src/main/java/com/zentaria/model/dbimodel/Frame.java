// Stand-in for the Zentaria host's frame of a model: a named coordinate system with its coordinate names.
package com.zentaria.model.dbimodel;

import java.util.Arrays;

public class Frame extends ModelEntity {
    private final String[] coords;
    private final int sdim;

    public Frame(String tag, String[] coords, int sdim) {
        super(tag);
        this.coords = coords.clone();
        this.sdim = sdim;
    }

    public String identifier() {
        return tag();
    }

    /** The names of the coordinates (x, y, z or their frame's names). */
    public String[] coord() {
        return coords.clone();
    }

    /** The names of the coordinates in the space dimension. */
    public String[] inPlaneCoord() {
        return Arrays.copyOf(coords, Math.min(sdim, coords.length));
    }
}
