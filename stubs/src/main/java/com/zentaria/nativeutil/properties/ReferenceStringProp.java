// Stand-in for the Zentaria host's reference string property: the tag of a model entity, or a fixed value of its string property.
package com.zentaria.nativeutil.properties;

public class ReferenceStringProp extends ReferencePropWrapper {
    public ReferenceStringProp(Property prop) {
        super(prop);
    }
}
