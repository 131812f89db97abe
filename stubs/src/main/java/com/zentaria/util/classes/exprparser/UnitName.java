// Stand-in for the Zentaria host's expression tree node: the unit of a UnitNode, as written between the brackets.
package com.zentaria.util.classes.exprparser;

public class UnitName extends ExprNode {
    public UnitName(String text, ExprNode... children) {
        super(text, children);
    }
}
