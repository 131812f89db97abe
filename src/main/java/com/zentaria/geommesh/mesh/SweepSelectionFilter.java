package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.AbstractSelection;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;

/**
 * Selection filter for the source domains of a swept mesh.
 * Selection changes are passed on to the face filter.
 */
public class SweepSelectionFilter extends GeometrySelectionFilter {

     MeshEdgeFilter filter = null; // filter for the swept target face selection
   
    public SweepSelectionFilter(GeomSequence geom, int[] dims)
    {
        super(geom, dims);
        // The check only runs when assertions are enabled.
        assert (dims.length ==1); // Only a single dimension is supported
    }
 
    /**
     * Forwards to the filter set by setFilter, which is null until then. The cast assumes the node
     * is a Selection.
     */
    public void notifySelectionChanged(AbstractSelection node, ISelectionFilter.Notification n) {
     // Pass the changed selection on to the face filter
     filter.selectionChanged((Selection)node);
 }
    
    public void setFilter(MeshEdgeFilter filt) {
        filter = filt;
    }


}
