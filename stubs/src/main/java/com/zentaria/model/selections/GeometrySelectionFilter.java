// Stand-in for the Zentaria host's geometry selection filter: entities of given dimensions of one geometry sequence.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.GeomSequence;

public class GeometrySelectionFilter extends SelectionFilterAdapter {
    protected final GeomSequence sequence;
    private final int[] dims;
    private boolean allowEntireGeometry;
    private boolean allowMeshRemaining;
    private boolean allowMeshInterior = true;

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

    public void setAllowEntireGeometry(boolean allow) {
        allowEntireGeometry = allow;
    }

    public boolean allowEntireGeometry() {
        return allowEntireGeometry;
    }

    public void setAllowMeshRemaining(boolean allow) {
        allowMeshRemaining = allow;
    }

    public boolean allowMeshRemaining() {
        return allowMeshRemaining;
    }

    public void setAllowMeshInterior(boolean allow) {
        allowMeshInterior = allow;
    }

    public boolean allowMeshInterior() {
        return allowMeshInterior;
    }
}
