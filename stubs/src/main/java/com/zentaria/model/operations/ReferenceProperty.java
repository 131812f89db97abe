// Stand-in for the Zentaria host's reference property: a property whose value is the tag of an entity, checked by a reference check.
package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;

public class ReferenceProperty extends Property {
    public ReferenceProperty(String name, String description, PropCheck check) {
        super(name, description, new String[][] {{""}}, check);
    }
}
