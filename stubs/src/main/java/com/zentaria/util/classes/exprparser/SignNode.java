// Stand-in for the Zentaria host's expression tree node: the sign of a SignedNode (+, - or !).
package com.zentaria.util.classes.exprparser;

public class SignNode extends ExprNode {
    public SignNode(String text, ExprNode... children) {
        super(text, children);
    }
}
