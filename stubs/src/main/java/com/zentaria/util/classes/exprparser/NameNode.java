// Stand-in for the Zentaria host's expression tree node: a name (a parameter, variable or constant).
package com.zentaria.util.classes.exprparser;

public class NameNode extends ExprNode {
    public NameNode(String text, ExprNode... children) {
        super(text, children);
    }
}
