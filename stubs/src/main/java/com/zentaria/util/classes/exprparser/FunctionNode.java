// Stand-in for the Zentaria host's expression tree node: a function call; the text is the function name, the children are the arguments.
package com.zentaria.util.classes.exprparser;

public class FunctionNode extends ExprNode {
    public FunctionNode(String text, ExprNode... children) {
        super(text, children);
    }
}
