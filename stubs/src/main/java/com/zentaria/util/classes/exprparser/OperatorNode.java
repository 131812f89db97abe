// Stand-in for the Zentaria host's expression tree node: a binary operation; the text is the operator (+ - * / ^ < <= > >= == != && ||), the children the operands.
package com.zentaria.util.classes.exprparser;

public class OperatorNode extends ExprNode {
    public OperatorNode(String text, ExprNode... children) {
        super(text, children);
    }
}
