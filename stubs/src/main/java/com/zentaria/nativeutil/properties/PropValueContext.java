// Stand-in for the Zentaria host's view of a property's value handed to annotations and actions.
package com.zentaria.nativeutil.properties;

public class PropValueContext {
    private final Property property;

    public PropValueContext(Property property) {
        this.property = property;
    }

    public String getName() {
        return property.getName();
    }

    public String[] getStringArray() {
        return property.getStringArray();
    }

    public String[][] getStringMatrix() {
        return property.getStringMatrix();
    }
}
