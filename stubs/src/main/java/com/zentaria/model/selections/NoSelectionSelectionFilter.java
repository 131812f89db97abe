// Stand-in for the Zentaria host's filter allowing no selection.
package com.zentaria.model.selections;

public class NoSelectionSelectionFilter extends SelectionFilterAdapter {
    @Override
    public SelectionType[] getAllowedTypes() {
        return new SelectionType[0];
    }
}
