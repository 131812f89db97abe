// Stand-in for the Zentaria host's selection filter: which entities (of which geometries and dimensions) a selection property allows.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.AbstractSelection;

public interface ISelectionFilter {
    /** What a selection may hold. */
    enum SelectionType {
        GEOM, GEOMDIM, OBJECT
    }

    /** How a selection changed (the stand-in sends no notifications). */
    enum Notification {
    }

    SelectionType[] getAllowedTypes();

    /** The tags of the geometries whose entities may be selected. */
    String[] getAllowedGeometries();

    /** The entity dimensions that may be selected. */
    int[] getAllowedEDims();

    boolean singleSelection();

    /** Told when a selection that uses the filter changed. */
    void notifySelectionChanged(AbstractSelection selection, Notification notification);
}
