// Stand-in for the Zentaria host's geometry selection filter: entities of given dimensions of one geometry sequence.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomSequence;

public class GeometrySelectionFilter extends SelectionFilterAdapter {
    protected final GeomSequence sequence;
    private final int[] dims;

    public GeometrySelectionFilter(GeomSequence sequence, int[] dims) {
        this.sequence = sequence;
        this.dims = dims == null ? new int[0] : dims.clone();
    }

    @Override
    public SelectionType[] getAllowedTypes() {
        return new SelectionType[] {SelectionType.GEOMDIM};
    }

    @Override
    public String[] getAllowedGeometries() {
        return sequence == null ? new String[0] : new String[] {sequence.tag()};
    }

    @Override
    public int[] getAllowedEDims() {
        return dims.clone();
    }

    /** The selection choices beyond the dimensions (entire geometry, remaining mesh, mesh interior): the stand-in offers none. */
    public void setAllowEntireGeometry(boolean allow) {
    }

    public void setAllowMeshRemaining(boolean allow) {
    }

    public void setAllowMeshInterior(boolean allow) {
    }
}
