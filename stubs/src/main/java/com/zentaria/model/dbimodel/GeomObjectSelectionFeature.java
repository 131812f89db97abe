// Stand-in for the Zentaria host's named selection of a geometry sequence: an object selection (objects and their entities of one dimension) made by a feature (its owner) or by the user.
package com.zentaria.model.dbimodel;

import com.zentaria.model.selections.GeomObjectSelectionData;
import com.zentaria.model.util.DrawTopo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeomObjectSelectionFeature extends GeomObjectSelection {
    private GeomFeature owner;
    private boolean visible = true;
    private int category;
    private String entityName;
    private SelectionFeature selectionFeature;

    public GeomObjectSelectionFeature(String tag, GeomFeature owner) {
        super(tag);
        this.owner = owner;
    }

    /** The feature that made the selection, or null. */
    @Override
    public GeomFeature getOwner() {
        return owner;
    }

    void setOwner(GeomFeature owner) {
        this.owner = owner;
    }

    /** The geometry sequence the selection is in. */
    public GeomSequence getGeom() {
        GeomSequence s = enclosing(GeomSequence.class);
        return s != null || owner == null ? s : owner.getSequence();
    }

    /** Takes the objects and entities of another selection. */
    public void copySelectionFrom(GeomObjectSelection other) {
        init(other.getDim());
        for (String o : other.objects()) {
            add(o, other.entities(o));
        }
    }

    // ---- mapping to other states (by the objects' associative ids) --------------------------

    /** The selected objects as they are in the sequence. */
    public GeomObject[] getMappedObjects(String featureTag) {
        return getGeomObjects().toArray(new GeomObject[0]);
    }

    /** The indices in the candidates of the selected objects. */
    public int[] getMappedObjects(String featureTag, GeomObject[] candidates) {
        List<GeomObject> selected = getGeomObjects();
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < candidates.length; i++) {
            if (selected.contains(candidates[i])) {
                idx.add(i);
            }
        }
        return idx.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The indices of the associative ids (one row per object) that a selected object has. */
    public int[] getMappedObjects2(String featureTag, int[][] assoc) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; assoc != null && i < assoc.length; i++) {
            for (GeomObject o : getGeomObjects()) {
                if (Arrays.equals(assoc[i], o.getAssocID())) {
                    idx.add(i);
                    break;
                }
            }
        }
        return idx.stream().mapToInt(Integer::intValue).toArray();
    }

    /** For each mapped object (see getMappedObjects2), its selected entities. */
    public int[][] getMappedSelection2(String featureTag, int[][] assoc) {
        int[] idx = getMappedObjects2(featureTag, assoc);
        int[][] ent = new int[idx.length][];
        for (int i = 0; i < idx.length; i++) {
            for (GeomObject o : getGeomObjects()) {
                if (Arrays.equals(assoc[idx[i]], o.getAssocID())) {
                    ent[i] = entities(o.tag());
                }
            }
        }
        return ent;
    }

    /** The selected objects with their entities. */
    public GeomObjectSelectionData getMappedSelection(String featureTag, DrawTopo topo) {
        GeomObjectSelectionData d = new GeomObjectSelectionData();
        for (GeomObject o : getGeomObjects()) {
            d.obj.add(o);
            d.ent.add(entities(o.tag()));
        }
        return d;
    }

    /** For each candidate object, its selected entities of the dimension (none when the dimension differs). */
    public int[][] getMappedSelection(String featureTag, GeomObject[] candidates, int dim, DrawTopo topo) {
        int[][] ent = new int[candidates.length][];
        for (int i = 0; i < candidates.length; i++) {
            ent[i] = dim == getDim() ? entities(candidates[i].tag()) : new int[0];
        }
        return ent;
    }

    /** The associative ids of the selected objects. */
    public int[][] getSelAssocIDs() {
        List<GeomObject> objs = getGeomObjects();
        int[][] ids = new int[objs.size()][];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = objs.get(i).getAssocID();
        }
        return ids;
    }

    // ---- attributes -------------------------------------------------------------------------

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Whether the selection is shown as a selection of the geometry (visible ones are). */
    public boolean show() {
        return visible;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    @Override
    public String getEntityName() {
        return entityName != null ? entityName : label();
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The model selection made from this one, or null. */
    public SelectionFeature getSelectionFeature() {
        return selectionFeature;
    }

    public void setSelectionFeature(SelectionFeature selectionFeature) {
        this.selectionFeature = selectionFeature;
    }

    /** Gives the selection the tag "tag.suffix" (a selection passed out of a part). */
    public void specialTag(String tag, String suffix) {
        retag(suffix == null || suffix.isEmpty() ? tag : tag + "." + suffix);
    }
}
