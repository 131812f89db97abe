// Stand-in for the Zentaria host's reference property adapter: the tag of a model entity, or a fixed value of its fallback property.
package com.zentaria.nativeutil.properties;

public class ReferencePropAdapter extends ReferencePropWrapper {
    public ReferencePropAdapter(Property prop) {
        super(prop);
    }
}
