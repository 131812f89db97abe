// Stand-in for the Zentaria host's list of model entities: entities in order, by tag.
package com.zentaria.model.dbimodel;

import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ModelEntityList<T extends ModelEntity> extends ModelEntity implements Iterable<T> {
    private final Map<String, T> entities = new LinkedHashMap<>();

    public ModelEntityList(String tag, ModelEntity container) {
        super(tag);
        this.container = container;
    }

    /** Adds an entity that the host made (the host's own use). */
    public T add(T entity) {
        if (entities.containsKey(entity.tag())) {
            throw new com.zentaria.util.exceptions.FlException("Duplicate_tag_X#" + entity.tag());
        }
        entity.container = this;
        entities.put(entity.tag(), entity);
        return entity;
    }

    public T get(String tag) {
        T e = entities.get(tag);
        if (e == null) {
            throw new UnknownEntityException("Unknown_tag_X#" + tag);
        }
        return e;
    }

    public T get(int index) {
        return getActiveList().get(index);
    }

    public boolean hasTag(String tag) {
        return entities.containsKey(tag);
    }

    public int size() {
        return entities.size();
    }

    public int index(String tag) {
        return new ArrayList<>(entities.keySet()).indexOf(tag);
    }

    public String[] tags() {
        return entities.keySet().toArray(new String[0]);
    }

    public List<T> getActiveList() {
        return new ArrayList<>(entities.values());
    }

    public String uniquetag(String prefix) {
        int i = 1;
        while (entities.containsKey(prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    /** Removes an entity; one marked NOREMOVE is refused. */
    public void remove(String tag) {
        T e = get(tag);
        if (e.hasFlag(Flags.NOREMOVE)) {
            throw new com.zentaria.util.exceptions.FlException("Cannot_remove_X#" + tag);
        }
        e.container = null;
        entities.remove(tag);
    }

    /** Gives an entity of the list a new tag, keeping its place. */
    public void retag(String tag, String newTag) {
        if (tag.equals(newTag)) {
            return;
        }
        T e = get(tag);
        if (entities.containsKey(newTag)) {
            throw new com.zentaria.util.exceptions.FlException("Duplicate_tag_X#" + newTag);
        }
        if (e.hasFlag(Flags.NORETAG)) {
            throw new com.zentaria.util.exceptions.FlException("Cannot_retag_X#" + tag);
        }
        Map<String, T> copy = new LinkedHashMap<>(entities);
        entities.clear();
        for (Map.Entry<String, T> x : copy.entrySet()) {
            entities.put(x.getKey().equals(tag) ? newTag : x.getKey(), x.getValue());
        }
        e.setTagInternal(newTag);
    }

    /** Removes an entity without checks. */
    void removeRaw(String tag) {
        entities.remove(tag);
    }

    /** Removes all entities, without checks. */
    public void clearRaw() {
        clear();
    }

    /** Removes all entities. */
    public void clear() {
        for (T e : entities.values()) {
            e.container = null;
        }
        entities.clear();
    }

    /** Moves an entity to a position in the order. */
    public void move(String tag, int index) {
        T e = get(tag);
        List<T> list = getActiveList();
        list.remove(e);
        list.add(Math.max(0, Math.min(index, list.size())), e);
        entities.clear();
        for (T x : list) {
            entities.put(x.tag(), x);
        }
    }

    /** Adds an entity right after another (at the start when that one is null). */
    protected T addAfter(T entity, String afterTag) {
        add(entity);
        move(entity.tag(), afterTag == null ? 0 : index(afterTag) + 1);
        return entity;
    }

    public Stream<T> stream() {
        return getActiveList().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return getActiveList().iterator();
    }

    /** The entity that holds this list. */
    @Override
    public ModelEntity getContainer() {
        return container;
    }
}
