// Stand-in for the Zentaria host's parametric expression property: an expression in a curve parameter, kept as text.
package com.zentaria.nativeutil.properties;

public class ParametricExpressionProp extends StringProp {
    public ParametricExpressionProp(String name, String description, String defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }

    /** The parameter names the expression is a function of. */
    protected String[] getParameterNames() {
        return new String[0];
    }
}
