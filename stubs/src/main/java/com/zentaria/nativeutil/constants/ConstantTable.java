// Stand-in for the Zentaria host's constant table: the model parameters by name, looked up and evaluated.
package com.zentaria.nativeutil.constants;

import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Map;

public class ConstantTable {
    /** A parameter of the table: its name and expression, and its value once evaluated. */
    public static class Entry {
        private final String name;
        private final String expression;
        private final Map<String, String> params;
        private Double value;

        Entry(String name, String expression, Map<String, String> params) {
            this.name = name;
            this.expression = expression;
            this.params = params;
        }

        /** Evaluates the parameter (in SI units). */
        public double evaluate() {
            value = ParamEvaluator.evaluate(expression, params, null);
            return value;
        }

        @Override
        public String toString() {
            return name + "=" + (value != null ? Double.toString(value) : expression);
        }
    }

    private final Map<String, String> params;

    public ConstantTable(Map<String, String> params) {
        this.params = params;
    }

    /** The entries with the name (one, or none when there is no such parameter). */
    public Entry[] lookup(Object context, String name, IUnitConverter converter, String scope) {
        String e = params.get(name);
        return e == null ? new Entry[0] : new Entry[] {new Entry(name, e, params)};
    }
}
