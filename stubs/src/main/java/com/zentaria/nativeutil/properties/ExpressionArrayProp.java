// Stand-in for the Zentaria host's expression array property: expressions in curve parameters, kept as text.
package com.zentaria.nativeutil.properties;

public class ExpressionArrayProp extends Property {
    public ExpressionArrayProp(String name, String description, String[] defaultValue, PropCheck check) {
        super(name, description, new String[][] {defaultValue}, check);
    }

    /** The parameter names the expressions are functions of. */
    protected String[] getParameterNames() {
        return new String[0];
    }

    /** Evaluates the expressions (the kernel does, as functions of the parameters); nothing to evaluate here. */
    public void evaluate(EvaluationContext context) {
    }

    @Override
    protected boolean isArray() {
        return true;
    }
}
