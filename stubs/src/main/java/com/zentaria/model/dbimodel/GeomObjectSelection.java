// Stand-in for the Zentaria host's geometry object selection: object tags of a geometry sequence and, per object, entity numbers of one dimension.
package com.zentaria.model.dbimodel;

import com.zentaria.model.util.DrawTopo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.exceptions.FlException;

import java.util.HashSet;
import java.util.Map;

import java.util.ArrayList;
import java.util.List;

public class GeomObjectSelection extends LocalSelection {
    public GeomObjectSelection(String tag) {
        super(tag);
    }

    /** The geometry sequence of the feature that holds the selection. */
    public GeomSequence getGeomSequence() {
        for (ModelEntity e = getContainer(); e != null; e = e.getContainer()) {
            if (e instanceof GeomFeature) {
                return ((GeomFeature) e).getSequence();
            }
            if (e instanceof GeomSequence) {
                return (GeomSequence) e;
            }
        }
        return null;
    }

    /**
     * The tags of the selected objects (an object selected by the tag it goes by, see GeomSequence.obj, gives its own; a
     * feature selected by its tag gives those of all its objects).
     */
    public String[] objects() {
        return selected.keySet().stream().filter(s -> !s.isEmpty()).flatMap(s -> {
            List<GeomObject> objs = findObjects(s);
            return objs.isEmpty() ? java.util.stream.Stream.of(s) : objs.stream().map(GeomObject::tag);
        }).distinct().toArray(String[]::new);
    }

    /** Selects whole objects (an object selection keeps its dimension -1). */
    public void set(String... objects) {
        selected.clear();
        for (String o : objects) {
            selected.put(o, dim < 0 ? new int[0] : null);
        }
    }

    /** Sets the selected entities of one object (other objects keep theirs). */
    public GeomObjectSelection set(String object, int[] entities) {
        selected.put(object, sorted(entities));
        return this;
    }

    /** Sets one selected entity of an object. */
    public GeomObjectSelection set(String object, int entity) {
        return set(object, new int[] {entity});
    }

    /** Sets the selected entities of an object: the entity and the further entities. */
    public GeomObjectSelection set(String object, int entity, int[] more) {
        return set(object, concat(entity, more));
    }

    /** Adds an entity and further entities of an object. */
    public void add(String object, int entity, int[] more) {
        add(object, concat(entity, more));
    }

    /** Adds whole objects. */
    public void add(String[] objects) {
        for (String o : objects) {
            if (!selected.containsKey(o)) {
                selected.put(o, dim < 0 ? new int[0] : null);
            }
        }
    }

    private static int[] concat(int entity, int[] more) {
        int[] all = new int[1 + (more == null ? 0 : more.length)];
        all[0] = entity;
        if (more != null) {
            System.arraycopy(more, 0, all, 1, more.length);
        }
        return all;
    }

    /** Clears the selection and makes it one of entities of the dimension. */
    @Override
    public GeomObjectSelection init(int dim) {
        super.init(dim);
        return this;
    }

    @Override
    public GeomObjectSelection init() {
        return init(-1);
    }

    /** Selects entities of several objects: entities[i] of objects[i]. */
    public void set(String[] objects, int[][] entities) {
        selected.clear();
        for (int i = 0; i < objects.length; i++) {
            selected.put(objects[i], sorted(entities[i]));
        }
    }

    /** Adds entities of an object to the selection. */
    public void add(String object, int[] entities) {
        int[] old = selected.containsKey(object) ? selected.get(object) : new int[0];
        if (old == null) {
            return;
        }
        int[] both = new int[old.length + (entities == null ? 0 : entities.length)];
        System.arraycopy(old, 0, both, 0, old.length);
        if (entities != null) {
            System.arraycopy(entities, 0, both, old.length, entities.length);
        }
        selected.put(object, sorted(both));
    }

    /** Selects all entities (of the selection's dimension) of the given objects. */
    public void all(String... objects) {
        selected.clear();
        for (String o : objects) {
            selected.put(o, null);
        }
    }

    /**
     * The selected entities of an object (also when it was selected by the tag it goes by, see GeomSequence.obj) that the
     * object has, as its kernel object counts them (where it counts none of the dimension, all selected ones).
     */
    public int[] entities(String object) {
        String key = keyOf(object);
        int n = countEntities(object);
        return key != null ? java.util.Arrays.stream(entitiesOf(key)).filter(e -> n == 0 || e >= 1 && e <= n).toArray() : new int[0];
    }

    private String keyOf(String object) {
        if (selected.containsKey(object)) {
            return object;
        }
        for (String k : selected.keySet()) {
            for (GeomObject o : findObjects(k)) {
                if (o.tag().equals(object)) {
                    return k;
                }
            }
        }
        return null;
    }

    public int[] entities(String object, int dim) {
        return dim == this.dim ? entities(object) : new int[0];
    }

    /** The selected entities of an object. */
    public int[] getEntities(GeomObject object) {
        return entities(object.tag());
    }

    /** The selected entities of several objects (of the given dimension), one row per object. */
    public int[][] entities(String[] objects, int dim) {
        int[][] e = new int[objects.length][];
        for (int i = 0; i < objects.length; i++) {
            e[i] = entities(objects[i], dim);
        }
        return e;
    }

    /** All entities of the selection's dimension of an object, as its kernel object counts them. */
    public int[] allEntities(String object) {
        int n = countEntities(object);
        int[] all = new int[n];
        for (int i = 0; i < n; i++) {
            all[i] = i + 1;
        }
        return all;
    }

    @Override
    int countEntities(String obj) {
        GeomObject o = findObject(obj);
        Geom g = o == null ? null : o.getGeom();
        if (g == null || dim < 0) {
            return 0;
        }
        int[] n = g.getNEntities();
        return dim < n.length ? n[dim] : 0;
    }

    // An object of the selection's sequence, else of the sequence that its work plane is in (a cross section's 3D objects).
    private GeomObject findObject(String tag) {
        for (GeomSequence s = getGeomSequence(); s != null;
                s = s.getContainer() instanceof GeomFeature ? ((GeomFeature) s.getContainer()).getSequence() : null) {
            GeomObject o = s.obj(tag);
            if (o != null) {
                return o;
            }
        }
        return null;
    }

    // The objects the tag stands for (see GeomSequence.objs), found as findObject finds one.
    private List<GeomObject> findObjects(String tag) {
        for (GeomSequence s = getGeomSequence(); s != null;
                s = s.getContainer() instanceof GeomFeature ? ((GeomFeature) s.getContainer()).getSequence() : null) {
            List<GeomObject> objs = s.objs(tag);
            if (!objs.isEmpty()) {
                return objs;
            }
        }
        return new ArrayList<>();
    }

    /** The objects of the sequence that the selection names (objects not there are left out). */
    public List<GeomObject> getGeomObjects() {
        List<GeomObject> list = new ArrayList<>();
        for (String t : objects()) {
            GeomObject o = findObject(t);
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    /** Whether the selection names an object that the sequence does not have. */
    public boolean selectsInvalidObject() {
        for (String t : objects()) {
            if (findObject(t) == null) {
                return true;
            }
        }
        return false;
    }

    private String named = "";

    /** The tag of the named selection of the sequence that this selection takes its objects and entities from ("": none). */
    public String named() {
        return named;
    }

    /**
     * Makes the selection take its objects and entities from the named selection of the sequence with that tag (explicit,
     * by position, cumulative, set operations; "": from none); a tag that names no selection of the sequence is refused.
     */
    public void named(String tag) {
        GeomSequence s = getGeomSequence();
        if (!tag.isEmpty() && (s == null || !s.selection().hasTag(tag))) {
            throw new FlException("Invalid_value_X_for_property_Y#" + tag + "#" + tag()).addParameterPair("property", tag())
                    .addParameterPair("value", tag);
        }
        named = tag;
    }

    /** The feature whose property holds the selection. */
    public GeomFeature getOwner() {
        return enclosing(GeomFeature.class);
    }

    public SEL_TYPES getSelType() {
        return dim < 0 ? SEL_TYPES.OBJECT : SEL_TYPES.OBJECTDIM;
    }

    /** Whether the selection is locked against changes (the host's GUI lock; the stand-in has no GUI). */
    public void setLocked(boolean locked) {
    }

    /** Which drawing the entity numbers refer to: the geometry, or the sketch ("...insketch" properties). */
    public DrawTopo getDrawTopo() {
        return tag().endsWith("insketch") ? DrawTopo.SKETCH : DrawTopo.GEOM;
    }

    /** Takes the objects and entities of this selection into another (of the other drawing). */
    public void mapSelectionToOtherDrawTopo(GeomObjectSelection other) {
        other.init(dim);
        for (String o : objects()) {
            other.add(o, entities(o));
        }
    }

    /** Selects the objects (whole, or their entities in the selection's dimension). */
    public void setObjects(GeomObject[] objs) {
        set(java.util.Arrays.stream(objs).map(GeomObject::tag).toArray(String[]::new));
    }

    public void setObjects(GeomObject[] objs, int[][] entities) {
        set(java.util.Arrays.stream(objs).map(GeomObject::tag).toArray(String[]::new), entities);
    }

    /** Selects entities of objects given by name (a pre-selection from the graphics). */
    public void setNiceLog(String[] objects, int[][] entities) {
        set(objects, entities);
    }

    /** Adds entities of objects given by name. */
    public void addNiceLog(String[] objects, int[][] entities) {
        for (int i = 0; i < objects.length; i++) {
            add(objects[i], entities[i]);
        }
    }

    /** The features whose objects are selected. */
    public List<GeomFeature> getFeatures() {
        List<GeomFeature> list = new ArrayList<>();
        for (GeomObject o : getGeomObjects()) {
            GeomFeature f = o.getFeature();
            if (f != null && !list.contains(f)) {
                list.add(f);
            }
        }
        return list;
    }

    /**
     * The selected objects as they are in the state before the feature with the given tag, in the sequence that holds
     * it (the selection's own, or the one a work plane's sequence is in, or another sequence of the model that has the
     * selected objects: a 2D cross section of a 3D sequence's objects); the selected objects when no sequence holds it.
     */
    public List<GeomObject> getGeomObjectsInPrecedingState(String tag) {
        GeomSequence s = getGeomSequence();
        while (s != null && !s.feature().hasTag(tag) && s.getContainer() instanceof GeomFeature) {
            s = ((GeomFeature) s.getContainer()).getSequence();
        }
        String[] tags = objects();
        if ((s == null || !s.feature().hasTag(tag)) && getModel() != null && tags.length > 0) {
            for (GeomSequence other : getModel().geom()) {
                if (other.feature().hasTag(tag) && java.util.Arrays.stream(tags).allMatch(t -> !other.objs(t).isEmpty())) {
                    s = other;
                    break;
                }
            }
        }
        if (s == null || !s.feature().hasTag(tag)) {
            return getGeomObjects();
        }
        List<GeomObject> list = new ArrayList<>();
        for (GeomObject o : s.getObjectsInPrecedingState(tag)) {
            for (String t : tags) {
                if (o.tag().equals(t) || s.objs(t).contains(o)) {
                    list.add(o);
                    break;
                }
            }
        }
        return list;
    }

    /** The selection's objects and entities, one set per object. */
    public List<GeomEntitySet> getSetsReadOnly() {
        List<GeomEntitySet> sets = new ArrayList<>();
        for (String t : objects()) {
            GeomObject o = findObject(t);
            if (o != null) {
                sets.add(new GeomEntitySet(o, selected.get(keyOf(t)), true));
            }
        }
        return sets;
    }

    /** Removes the objects that the sequence no longer has. */
    public void removeInvalidSets(String featureTag) {
        selected.keySet().removeIf(t -> !t.isEmpty() && findObjects(t).isEmpty());
    }

    /** Checks that the selection names objects that the sequence has; the problem is returned, not thrown. */
    public FlException updateToCurrentState() {
        for (String t : objects()) {
            if (findObject(t) == null) {
                return new FlException("Object_X_not_found#" + t).addParameterPair("object", t);
            }
        }
        return null;
    }

    /** Refuses a selection with more than one object of the same feature. */
    public void checkSingleObjectInFeatures() {
        List<GeomFeature> seen = new ArrayList<>();
        for (GeomObject o : getGeomObjects()) {
            GeomFeature f = o.getFeature();
            if (f != null && seen.contains(f)) {
                throw new FlException("More_than_one_object_of_feature_X_selected#" + f.tag()).addParameterPair("feature", f.tag());
            }
            seen.add(f);
        }
    }

    /** Extends the selection by tangent-continuous entities (the stand-in's objects have no tangency data). */
    public void expandContinuousTangentSelection() {
    }

    /** The way entities were selected (this selection); it tells the objects' entity counts. */
    public GeomObjectSelection selectionMethod() {
        return this;
    }

    /** The numbers of entities per dimension of a selected object. */
    public int[] getNEntities(String object) {
        GeomObject o = findObject(object);
        return o == null ? new int[0] : o.getNEntities();
    }

    /** Selects the objects whose associative ids are given (constraint handler's update). */
    public void assocObjectUpdateFromCGHandler(int[][] assocIds) {
        List<String> tags = new ArrayList<>();
        GeomSequence s = getGeomSequence();
        if (s != null) {
            for (GeomObject o : s.currentObjects()) {
                for (int[] a : assocIds) {
                    if (java.util.Arrays.equals(a, o.getAssocID())) {
                        tags.add(o.tag());
                    }
                }
            }
        }
        set(tags.toArray(new String[0]));
    }

    /** Takes the constraint handler's selection of entities (by associative ids): none in the stand-in. */
    public void updateFromCGHandler(Map<IntList, HashSet<Integer>> assocToEntities, int dim) {
    }
}
