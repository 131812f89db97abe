// Stand-in for the Zentaria host's expression tree node: a unary operation; children are the SignNode and the operand.
package com.zentaria.util.classes.exprparser;

public class SignedNode extends ExprNode {
    public SignedNode(String text, ExprNode... children) {
        super(text, children);
    }
}
