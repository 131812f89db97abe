// Stand-in for the Zentaria host's data node of the model tree: named attributes and named child nodes.
package com.zentaria.model.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Node> children = new LinkedHashMap<>();
    Node parent;

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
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
        return children.get(name);
    }

    public List<Node> getChildren() {
        return new ArrayList<>(children.values());
    }

    public Node addChild(Node child) {
        child.parent = this;
        children.put(child.name, child);
        return child;
    }

    public int indexOf(String name) {
        return new ArrayList<>(children.keySet()).indexOf(name);
    }

    public void removeChild(String name) {
        children.remove(name);
    }

    /** The root of the tree this node is in (null when the node is in none). */
    public Root getRoot() {
        Node n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n instanceof Root ? (Root) n : null;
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
