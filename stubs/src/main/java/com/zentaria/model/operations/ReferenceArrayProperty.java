// Stand-in for the Zentaria host's reference array property: tags of entities, checked by a reference array check.
package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.Property;

public class ReferenceArrayProperty extends Property {
    public ReferenceArrayProperty(String name, String description, ReferenceArrayPropCheck check) {
        super(name, description, new String[][] {check == null ? new String[0] : check.getDefaultValue()}, check);
    }
}
