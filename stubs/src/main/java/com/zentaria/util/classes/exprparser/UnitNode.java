// Stand-in for the Zentaria host's expression tree node: a quantity with a unit (2[m]); children are the quantity and its UnitName.
package com.zentaria.util.classes.exprparser;

public class UnitNode extends ExprNode {
    public UnitNode(String text, ExprNode... children) {
        super(text, children);
    }
}
