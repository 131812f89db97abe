// Stand-in for the Zentaria host's element syntax: a named element of a coupling operator, with its fields.
package com.zentaria.model.dbimodel;

public class Element {
    private final String type;
    private final String name;
    private final ElemFeature.List fields = new ElemFeature.List(false);

    public Element(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public ElemFeature.List field() {
        return fields;
    }

    @Override
    public String toString() {
        return type + " " + name + " " + fields;
    }
}
