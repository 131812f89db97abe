// Stand-in for the Zentaria host's expression matrix property: rows of expressions evaluated to numbers.
package com.zentaria.nativeutil.properties;

public class ExpressionMatrixProp extends DoubleMatrixProp {
    public ExpressionMatrixProp(String name, String description, double[][] defaultValue, PropCheck check) {
        super(name, description, defaultValue, check);
    }
}
