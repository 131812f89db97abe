// Stand-in for the Zentaria host's union filter: allows what any of its filters allows.
package com.zentaria.model.selections;

import java.util.TreeSet;

public class GeomObjectUnionFilter extends GeomObjectSelectionFilter {
    private final GeomObjectSelectionFilter[] filters;

    public GeomObjectUnionFilter(GeomObjectSelectionFilter[] filters) {
        super(filters.length == 0 ? null : filters[0].sequence, filters.length == 0 ? null : filters[0].feature);
        this.filters = filters.clone();
    }

    @Override
    public int[] getAllowedEDims() {
        TreeSet<Integer> dims = new TreeSet<>();
        for (GeomObjectSelectionFilter f : filters) {
            for (int d : f.getAllowedEDims()) {
                dims.add(d);
            }
        }
        return dims.stream().mapToInt(Integer::intValue).toArray();
    }
}
