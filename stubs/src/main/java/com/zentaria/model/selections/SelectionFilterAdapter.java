// Stand-in for the Zentaria host's selection filter base: entities of any dimension, several at a time, unless a subclass says otherwise.
package com.zentaria.model.selections;

import com.zentaria.model.dbimodel.AbstractSelection;

public abstract class SelectionFilterAdapter implements ISelectionFilter {
    private boolean single;

    @Override
    public SelectionType[] getAllowedTypes() {
        return new SelectionType[] {SelectionType.GEOM};
    }

    @Override
    public String[] getAllowedGeometries() {
        return new String[0];
    }

    @Override
    public int[] getAllowedEDims() {
        return new int[0];
    }

    @Override
    public boolean singleSelection() {
        return single;
    }

    public void setSingleSelection(boolean single) {
        this.single = single;
    }

    @Override
    public void notifySelectionChanged(AbstractSelection selection, Notification notification) {
    }
}
