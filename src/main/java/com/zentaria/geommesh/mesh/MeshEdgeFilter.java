package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.selections.GeometrySelectionFilter;

import java.util.ArrayList;

/**
 * Selection filter for entities bordering a parent selection: the edges of an edge group,
 * the source and destination faces of a swept mesh, the boundaries of a corner refinement.
 * Selection changes of the parent are passed on to the linked and connected filters.
 */
public class MeshEdgeFilter extends GeometrySelectionFilter {

    ArrayList<MeshEdgeFilter> linked = new ArrayList<MeshEdgeFilter>();
    MeshEdgeFilter connected = null;

    public MeshEdgeFilter(GeomSequence geom, int dim, boolean allowEntireGeometry)
    {
        super(geom, new int[] { dim });
        setAllowEntireGeometry(allowEntireGeometry);
    }

    public void addLinkedFilter(MeshEdgeFilter filt) {
        linked.add(filt);
    }

    public void connect(MeshEdgeFilter filt) {
        connected = filt;
    }

    public void selectionChanged(Selection sel) {
        for (MeshEdgeFilter filt : linked) {
            filt.selectionChanged(sel);
        }
        if (connected != null) {
            connected.selectionChanged(sel);
        }
    }
}
