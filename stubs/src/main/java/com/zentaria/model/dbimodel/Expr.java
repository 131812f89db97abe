// Stand-in for the Zentaria host's global variable of a model: its expression and the selection it applies to (global: everywhere).
package com.zentaria.model.dbimodel;

public class Expr extends ModelEntity {
    private final Selection selection = new Selection("selection");

    public Expr(String tag) {
        super(tag);
        selection.container = this;
    }

    /** Where the variable is defined (a global variable's selection restricts nothing). */
    public Selection selection() {
        return selection;
    }
}
