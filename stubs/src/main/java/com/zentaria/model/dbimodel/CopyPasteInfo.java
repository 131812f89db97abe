// Stand-in for the Zentaria host's copy-paste information: messages and reference settings that a copy of features takes with it.
package com.zentaria.model.dbimodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CopyPasteInfo {
    private final List<String> messages = new ArrayList<>();
    private final Map<String, String> references = new LinkedHashMap<>();

    public void addMessage(String message, Object details) {
        messages.add(message);
    }

    /** A property (path:property) of a copied feature and the path of the entity it refers to. */
    public void addReferenceSetting(String propertyPath, String referencePath) {
        references.put(propertyPath, referencePath);
    }

    public List<String> getMessages() {
        return messages;
    }

    public Map<String, String> getReferenceSettings() {
        return references;
    }
}
