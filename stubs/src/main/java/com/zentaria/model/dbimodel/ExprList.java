// Stand-in for the Zentaria host's list of global variables of a model.
package com.zentaria.model.dbimodel;

public class ExprList extends ModelEntityList<Expr> {
    public ExprList(String tag, ModelEntity container) {
        super(tag, container);
    }
}
