// Stand-in for the Zentaria host's data node of the model tree: named attributes and named child nodes (the stand-in's trees have no child nodes).
package com.zentaria.model.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Node(String name) {
        this.name = name;
    }

    /** The value of an attribute, or null. */
    public Object dGet(String attribute) {
        return attributes.get(attribute);
    }

    public void dSet(String attribute, Object value) {
        attributes.put(attribute, value);
    }

    /** The child node with the name, or null. */
    public Node getChild(String name) {
        return null;
    }

    public List<Node> getChildren() {
        return new ArrayList<>();
    }

    public int indexOf(String name) {
        return -1;
    }

    public void removeChild(String name) {
    }

    /** The root of the tree this node is in, or null (the stand-in links no nodes into trees: a Root is its own). */
    public Root getRoot() {
        return this instanceof Root ? (Root) this : null;
    }

    /** Whether the node may not be changed (a node of a model opened read-only; none here). */
    public boolean isReadOnly() {
        return false;
    }

    /** The index of an attribute, or -1. */
    public int getAttribIx(String attribute) {
        return new ArrayList<>(attributes.keySet()).indexOf(attribute);
    }

    /** The value of the attribute at the index. */
    public Object dGet(int index) {
        return new ArrayList<>(attributes.values()).get(index);
    }

    /** The kind of entity the node holds (its name). */
    public String getSubType() {
        return name;
    }
}
