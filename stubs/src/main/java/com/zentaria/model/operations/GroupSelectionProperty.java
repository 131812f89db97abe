// Stand-in for the Zentaria host's group selection property: a property showing a grouped object selection.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.GeomObjectGroupSelection;
import com.zentaria.nativeutil.properties.Property;

public class GroupSelectionProperty extends Property {
    public GroupSelectionProperty(GeomObjectGroupSelection selection, String name, String description) {
        super(name, description, new String[][] {new String[0]}, null);
    }
}
