// Stand-in for the Zentaria host's linear list of a geometry sequence's features: each feature followed by its child features, in build order.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearGeomFeatureList implements Iterable<GeomFeature> {
    private final List<GeomFeature> linear = new ArrayList<>();

    public LinearGeomFeatureList(GeomFeatureList<? extends GeomFeature> list) {
        addAll(list.geomFeatures());
    }

    private void addAll(List<GeomFeature> l) {
        for (GeomFeature f : l) {
            linear.add(f);
            addAll(f.children());
        }
    }

    public int size() {
        return linear.size();
    }

    public GeomFeature get(int index) {
        return linear.get(index);
    }

    /** The position of the feature with the tag, or -1; "tag/" is the place before the feature group tag (where its input ends). */
    public int index(String tag) {
        if (tag.endsWith("/")) {
            int group = index(tag.substring(0, tag.length() - 1));
            return group < 0 ? -1 : group - 1;
        }
        for (int i = 0; i < linear.size(); i++) {
            if (linear.get(i).tag().equals(tag)) {
                return i;
            }
        }
        return -1;
    }

    public GeomFeature feature(String tag) {
        int i = index(tag);
        return i < 0 ? null : linear.get(i);
    }

    public String[] tags() {
        return linear.stream().map(GeomFeature::tag).toArray(String[]::new);
    }

    @Override
    public Iterator<GeomFeature> iterator() {
        return new ArrayList<>(linear).iterator();
    }
}
