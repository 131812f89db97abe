// Stand-in for the Zentaria host's expression tree node: a parenthesized expression; the child is the expression inside.
package com.zentaria.util.classes.exprparser;

public class ParenNode extends ExprNode {
    public ParenNode(String text, ExprNode... children) {
        super(text, children);
    }
}
