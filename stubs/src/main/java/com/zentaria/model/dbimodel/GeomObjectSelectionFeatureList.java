// Stand-in for the Zentaria host's list of named selections of a geometry sequence.
package com.zentaria.model.dbimodel;

public class GeomObjectSelectionFeatureList<T extends GeomObjectSelectionFeature> extends ModelEntityList<T> {
    public GeomObjectSelectionFeatureList(String tag, ModelEntity container) {
        super(tag, container);
    }

    /** Makes a named selection of the given kind ("Cumulative", or an explicit one) and adds it. */
    @SuppressWarnings("unchecked")
    public T create(String tag, String type) {
        return add((T) ("Cumulative".equals(type) ? new CumulativeSelection(tag) : new GeomObjectSelectionFeature(tag, null)));
    }
}
