// Stand-in for the Zentaria host's selection: entity numbers of one entity dimension, per geometry object ("" for the sequence's geometry).
package com.zentaria.model.dbimodel;

import com.zentaria.model.selections.ISelectionFilter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class Selection extends AbstractSelection {
    /** Entity dimension; -1 when whole objects are selected. */
    protected int dim = -1;
    /** Selected entities by object tag; null means all entities of the object. */
    protected final Map<String, int[]> selected = new LinkedHashMap<>();
    private ISelectionFilter filter;

    public Selection(String tag) {
        super(tag);
    }

    public int getDim() {
        return dim;
    }

    /** The entity dimensions of the selection (none for an object selection). */
    public int[] dimension() {
        return dim < 0 ? new int[0] : new int[] {dim};
    }

    /** Clears the selection and makes it a selection of entities of the given dimension. */
    public Selection init(int dim) {
        this.dim = dim;
        selected.clear();
        return this;
    }

    /** Clears the selection and makes it a selection of whole objects. */
    public Selection init() {
        return init(-1);
    }

    /** Removes what is selected. */
    public void clear() {
        selected.clear();
    }

    /** Selects the given entities of the sequence's geometry. */
    public void set(int[] entities) {
        selected.clear();
        selected.put("", sorted(entities));
    }

    /** The selected entities of the given dimension (of all selected objects together). */
    public int[] entities(int dim) {
        if (dim != this.dim) {
            return new int[0];
        }
        TreeSet<Integer> all = new TreeSet<>();
        for (String obj : selected.keySet()) {
            for (int e : entitiesOf(obj)) {
                all.add(e);
            }
        }
        return all.stream().mapToInt(Integer::intValue).toArray();
    }

    public boolean isEmpty() {
        for (String obj : selected.keySet()) {
            int[] e = selected.get(obj);
            if (e == null || e.length > 0 || dim < 0) {
                return false;
            }
        }
        return true;
    }

    /** The entities of one object; all its entities (as its kernel object counts them) when it is wholly selected. */
    int[] entitiesOf(String obj) {
        int[] e = selected.get(obj);
        if (e != null) {
            return e.clone();
        }
        int n = countEntities(obj);
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i + 1;
        }
        return all;
    }

    /** The number of entities of the selection's dimension in an object (0 when unknown). */
    int countEntities(String obj) {
        return 0;
    }

    static int[] sorted(int[] entities) {
        return entities == null ? new int[0] : Arrays.stream(entities).distinct().sorted().toArray();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(dim < 0 ? "objects" : "dim " + dim);
        for (Map.Entry<String, int[]> e : selected.entrySet()) {
            b.append(' ').append(e.getKey().isEmpty() ? "geom" : e.getKey());
            if (dim >= 0) {
                b.append(e.getValue() == null ? "(all)" : Arrays.toString(e.getValue()).replace('[', '(').replace(']', ')').replace(" ", ""));
            }
        }
        return b.toString();
    }

    /** Whether the selection is the whole model (nothing restricts it). */
    public boolean isGlobal() {
        return selected.isEmpty() && dim < 0;
    }

    /** Whether the selection is of a geometry's entities (not of whole objects). */
    public boolean isGeom() {
        return dim >= 0;
    }

    /** The filter of the selection property that holds the selection, or null. */
    public ISelectionFilter getSelectionFilter() {
        return filter;
    }

    /** Sets the filter (the host's own use, from the selection property). */
    public void setSelectionFilter(ISelectionFilter filter) {
        this.filter = filter;
    }

    /** The tag of the geometry the entities are of: the filter's geometry, or the sequence the selection is in. */
    public String geom() {
        if (filter != null && filter.getAllowedGeometries().length > 0) {
            return filter.getAllowedGeometries()[0];
        }
        for (ModelEntity e = getContainer(); e != null; e = e.getContainer()) {
            if (e instanceof GeomSequence) {
                return e.tag();
            }
            if (e instanceof GeomFeature && ((GeomFeature) e).getSequence() != null) {
                return ((GeomFeature) e).getSequence().tag();
            }
        }
        return null;
    }
}
