// Stand-in for the Zentaria host's geometry measurement of a sequence: measures a selection; the stand-in's kernel computes no geometry, so every measure is 0.
package com.zentaria.model.dbimodel;

public class GeomMeasure {
    private final GeomObjectSelection selection = new GeomObjectSelection("measure");

    GeomMeasure(GeomSequence sequence) {
        selection.container = sequence;
    }

    public GeomObjectSelection selection() {
        return selection;
    }

    /** The volume (area, length) of the selected entities: 0, as the kernel stand-in computes none. */
    public double getVolume() {
        return 0.0;
    }
}
