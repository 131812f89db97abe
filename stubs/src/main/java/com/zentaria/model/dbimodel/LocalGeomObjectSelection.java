// Stand-in for the Zentaria host's local object selection that may take its entities from a named selection of the sequence.
package com.zentaria.model.dbimodel;

public class LocalGeomObjectSelection extends GeomObjectSelection {
    public LocalGeomObjectSelection(String tag) {
        super(tag);
    }

    /** The named selection the selection refers to, or null. */
    public GeomObjectSelectionFeature getNamedSelection() {
        GeomSequence s = getGeomSequence();
        return s == null || named().isEmpty() || !s.selection().hasTag(named()) ? null : s.selection(named());
    }
}
