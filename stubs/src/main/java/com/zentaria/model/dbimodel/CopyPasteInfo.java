// Stand-in for the Zentaria host's copy-paste information: messages and reference settings that a copy of features takes with it (the stand-in's host copies no features, so it keeps none).
package com.zentaria.model.dbimodel;

public class CopyPasteInfo {
    public void addMessage(String message, Object details) {
    }

    /** A property (path:property) of a copied feature and the path of the entity it refers to. */
    public void addReferenceSetting(String propertyPath, String referencePath) {
    }
}
