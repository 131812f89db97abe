// Stand-in for the Zentaria host's mesh selection: the geometry entities a mesh feature acts on (entities of one dimension, all of them, the entire geometry, the remaining entities, or a named selection).
package com.zentaria.model.dbimodel;

import com.zentaria.model.selections.ISelectionFilter;

import java.util.Arrays;
import java.util.TreeSet;

public class MeshSelection extends LocalSelection {
    /** How the selection was made; it can make the same selection for another feature. */
    public class Method {
        /** Makes the other selection select what this one does. */
        public void createDuplicate(MeshSelection other) {
            other.copyFrom(MeshSelection.this);
        }
    }

    private boolean entireGeom;
    private boolean remaining;
    private boolean locked;
    private String named = "";
    private MeshSequence sourceMesh;

    public MeshSelection(String tag) {
        super(tag);
    }

    private MeshFeature feature() {
        ModelEntity c = getContainer();
        return c instanceof MeshFeature ? (MeshFeature) c : null;
    }

    /** The geometry the entities belong to: that of the source mesh when one is set, else the feature's sequence's. */
    private GeomSequence geomSequence() {
        if (sourceMesh != null) {
            return sourceMesh.getGeom();
        }
        MeshFeature f = feature();
        return f == null || f.getSequence() == null ? null : f.getSequence().getGeom();
    }

    /** The tag of the geometry the entities belong to. */
    public String geom() {
        GeomSequence g = geomSequence();
        return g == null ? null : g.tag();
    }

    /** Makes the selection one of entities of dimension dim (none selected yet). */
    public MeshSelection geom(int dim) {
        init(dim);
        entireGeom = false;
        remaining = false;
        named = "";
        return this;
    }

    /** As geom(dim), of the geometry geomTag (the selection's own). */
    public MeshSelection geom(String geomTag, int dim) {
        return geom(dim);
    }

    /** Makes the selection refer to the geometry of another mesh sequence (a copy's source). */
    public void setSourceMesh(MeshSequence sourceMesh) {
        this.sourceMesh = sourceMesh;
    }

    /** Selects the entire geometry. */
    public void allGeom() {
        init(-1);
        entireGeom = true;
        remaining = false;
        named = "";
    }

    /** Selects the entities that no earlier feature meshed. */
    public void remaining() {
        init(-1);
        entireGeom = false;
        remaining = true;
        named = "";
    }

    /** Selects all entities of the selection's dimension. */
    public void all() {
        selected.clear();
        selected.put("", null);
    }

    @Override
    public void set(int[] entities) {
        super.set(entities);
        entireGeom = false;
        remaining = false;
        named = "";
    }

    /** Adds entities of the selection's dimension. */
    public void add(int[] entities) {
        TreeSet<Integer> all = new TreeSet<>();
        for (int e : entities(getDim())) {
            all.add(e);
        }
        for (int e : entities) {
            all.add(e);
        }
        set(all.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * The selected entities of dimension dim that the geometry has (where it counts none of the dimension, all selected
     * ones); for the entire geometry, all the geometry's entities of that dimension, and as many for the remaining ones
     * (the stand-in's mesher meshes nothing, so no entity is meshed yet).
     */
    @Override
    public int[] entities(int dim) {
        int n = countEntities("");
        return entireGeom || remaining ? entitiesExisting(dim) : Arrays.stream(super.entities(dim)).filter(e -> n == 0 || e >= 1 && e <= n).toArray();
    }

    /** A selection property's selection starts at the highest entity dimension that the property's filter allows. */
    @Override
    public void setSelectionFilter(ISelectionFilter filter) {
        super.setSelectionFilter(filter);
        int[] dims = filter == null ? null : filter.getAllowedEDims();
        if (getDim() < 0 && !entireGeom && !remaining && dims != null && dims.length > 0) {
            init(Arrays.stream(dims).max().getAsInt());
        }
    }

    @Override
    public boolean isEmpty() {
        return !entireGeom && !remaining && super.isEmpty();
    }

    /** The named selection (its tag) that the selection follows, "" when none. */
    public String named() {
        return named;
    }

    /** Makes the selection follow the named selection of that tag. */
    public void named(String tag) {
        named = tag;
    }

    public SEL_TYPES getSelType() {
        if (entireGeom) {
            return SEL_TYPES.GEOM;
        }
        if (remaining) {
            return SEL_TYPES.MESHREMAINING;
        }
        return getDim() >= 0 ? SEL_TYPES.GEOMDIM : SEL_TYPES.NONE;
    }

    /** The entity dimensions of the selection; the entire geometry has entities of every dimension up to the sequence's. */
    @Override
    public int[] dimension() {
        MeshFeature f = feature();
        if (!entireGeom || f == null || f.getSequence() == null) {
            return super.dimension();
        }
        int[] dims = new int[f.getSequence().getSDim() + 1];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = i;
        }
        return dims;
    }

    /** Whether the entire geometry is selected. */
    public boolean isGeom() {
        return entireGeom;
    }

    public boolean isAllgeom() {
        return entireGeom;
    }

    public boolean isRemaining() {
        return remaining;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The number of selected entities of dimension dim. */
    public int getNEntities(int dim) {
        return entities(dim).length;
    }

    /** The selected entities of dimension dim that the geometry has (all of them for the entire geometry). */
    public int[] entitiesExisting(int dim) {
        GeomSequence g = geomSequence();
        int[] n = g == null ? null : g.getNEntities();
        int count = n == null || dim >= n.length ? 0 : n[dim];
        int[] existing = new int[count];
        for (int i = 0; i < count; i++) {
            existing[i] = i + 1;
        }
        return entitiesExisting(dim, existing);
    }

    /** The selected entities of dimension dim that are among the existing ones (all of these for the entire geometry or the remaining ones). */
    public int[] entitiesExisting(int dim, int[] existing) {
        if (entireGeom || remaining) {
            return existing.clone();
        }
        TreeSet<Integer> ex = new TreeSet<>();
        for (int e : existing) {
            ex.add(e);
        }
        return Arrays.stream(entities(dim)).filter(ex::contains).toArray();
    }

    @Override
    int countEntities(String obj) {
        GeomSequence g = geomSequence();
        int[] n = g == null ? null : g.getNEntities();
        return n == null || getDim() < 0 || getDim() >= n.length ? 0 : n[getDim()];
    }

    /** The filter of the selection property that holds the selection, else that of the entities the feature's operation allows. */
    public ISelectionFilter getSelectionFilter() {
        return super.getSelectionFilter() != null ? super.getSelectionFilter() : feature().getSelectionFilter(this);
    }

    public Method selectionMethod() {
        return new Method();
    }

    /** Makes this selection select what another one does. */
    void copyFrom(MeshSelection other) {
        if (other.entireGeom) {
            allGeom();
        } else if (other.remaining) {
            remaining();
        } else {
            geom(other.getDim());
            if (other.getDim() >= 0) {
                selected.putAll(other.selected);
            }
            named = other.named;
        }
    }

    @Override
    public String toString() {
        return (entireGeom ? "entire geometry" : remaining ? "remaining" : super.toString()) + (locked ? " (locked)" : "")
                + (named.isEmpty() ? "" : " named " + named);
    }
}
