// Stand-in for the Zentaria host's expression tree node: a kind (the subclass), a text and children.
package com.zentaria.util.classes.exprparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public abstract class ExprNode {
    /** Decides which nodes collectNames takes a name from: by default the variable names (not function names). */
    public static class Collector {
        public boolean collect(ExprNode node) {
            return node instanceof NameNode;
        }
    }

    private final String text;
    private final List<ExprNode> children;

    protected ExprNode(String text, ExprNode... children) {
        this.text = text;
        this.children = new ArrayList<>(Arrays.asList(children));
    }

    /** The operator, name, number or unit text of this node. */
    public String getText() {
        return text;
    }

    public int getChildCount() {
        return children.size();
    }

    public ExprNode getChild(int i) {
        return children.get(i);
    }

    /** Adds to names the text of each node in the tree that collector takes, unless it is in exclude. */
    public void collectNames(Set<String> names, Set<String> exclude, Collector collector) {
        if (collector.collect(this) && (exclude == null || !exclude.contains(text))) {
            names.add(text);
        }
        for (ExprNode child : children) {
            child.collectNames(names, exclude, collector);
        }
    }

    public void collectVariables(Set<String> names, Set<String> exclude) {
        collectNames(names, exclude, new Collector());
    }
}
