// Stand-in for the Zentaria host's selection property: a property whose value is a selection, with its filter.
package com.zentaria.model.operations;

import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;

public class SelectionProperty extends Property {
    private final ISelectionFilter filter;

    public SelectionProperty(String name, String description, ISelectionFilter filter) {
        this(name, description, filter, null);
    }

    public SelectionProperty(String name, String description, ISelectionFilter filter, PropCheck check) {
        super(name, description, new String[][] {new String[0]}, check);
        this.filter = filter;
    }

    public ISelectionFilter getSelectionFilter() {
        return filter;
    }
}
