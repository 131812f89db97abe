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

    // A selection that refers to a named selection holds the objects and entities that one holds when it is read.
    private void follow() {
        GeomObjectSelectionFeature s = named().isEmpty() ? null : getNamedSelection();
        if (s == null) {
            return;
        }
        dim = s.getDim();
        selected.clear();
        for (String o : s.objects()) {
            selected.put(o, s.entities(o));
        }
    }

    @Override
    public int getDim() {
        follow();
        return super.getDim();
    }

    @Override
    public int[] dimension() {
        follow();
        return super.dimension();
    }

    @Override
    public boolean isEmpty() {
        follow();
        return super.isEmpty();
    }

    @Override
    public String[] objects() {
        follow();
        return super.objects();
    }

    @Override
    public int[] entities(String object) {
        follow();
        return super.entities(object);
    }

    @Override
    public int[] entities(int dim) {
        follow();
        return super.entities(dim);
    }

    @Override
    public int[] entities(String object, int dim) {
        follow();
        return super.entities(object, dim);
    }

    @Override
    public SEL_TYPES getSelType() {
        follow();
        return super.getSelType();
    }

    @Override
    public String toString() {
        follow();
        return super.toString();
    }
}
