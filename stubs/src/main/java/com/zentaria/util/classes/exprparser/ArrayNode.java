// Stand-in for the Zentaria host's expression tree node: a braced list ({a, b}); the children are the elements.
package com.zentaria.util.classes.exprparser;

public class ArrayNode extends ExprNode {
    public ArrayNode(String text, ExprNode... children) {
        super(text, children);
    }
}
