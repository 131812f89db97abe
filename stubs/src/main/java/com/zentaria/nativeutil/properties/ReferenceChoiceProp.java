// Stand-in for the Zentaria host's reference choice: a choice of fixed values or the tag of a model entity.
package com.zentaria.nativeutil.properties;

public class ReferenceChoiceProp extends ReferencePropWrapper {
    public ReferenceChoiceProp(Property prop) {
        super(prop);
    }

    public void setReferenceProperty(Property prop) {
        setReference(prop);
    }

    public void setDefaultProp(Property prop) {
        setFallback(prop);
    }

    public void setStaticProp(Property prop) {
        setFallback(prop);
    }

    public void setChoices(Property prop) {
        setFallback(prop);
    }

    public void setChoice(Property prop) {
        setFallback(prop);
    }
}
