// Stand-in for the Zentaria host's expression tree node: a number as written (2, 1.5e-3).
package com.zentaria.util.classes.exprparser;

public class NumberNode extends ExprNode {
    public NumberNode(String text, ExprNode... children) {
        super(text, children);
    }
}
