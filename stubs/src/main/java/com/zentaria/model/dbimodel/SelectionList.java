// Stand-in for the Zentaria host's list of named selections.
package com.zentaria.model.dbimodel;

public class SelectionList<T extends SelectionFeature> extends ModelEntityList<T> {
    public SelectionList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** Makes a named selection of the given kind ("FromGeom", "Explicit", ...) and adds it. */
    public T create(String tag, String type) {
        T s = newSelection(tag, type);
        add(s);
        return s;
    }

    @SuppressWarnings("unchecked")
    protected T newSelection(String tag, String type) {
        return (T) new SelectionFeature(tag);
    }

    /** The selections by tag. */
    public java.util.Map<String, T> getAllTagsMap() {
        java.util.Map<String, T> m = new java.util.LinkedHashMap<>();
        for (T t : this) {
            m.put(t.tag(), t);
        }
        return m;
    }

    /** Moves the last added selection to its place: after the other selections of its geometry. */
    public void moveLastToCorrectPosition() {
        if (size() < 2) {
            return;
        }
        T last = get(size() - 1);
        int pos = size() - 1;
        for (int i = 0; i < size() - 1; i++) {
            if (java.util.Objects.equals(get(i).geom(), last.geom())) {
                pos = i + 1;
            }
        }
        move(last.tag(), pos);
    }
}
