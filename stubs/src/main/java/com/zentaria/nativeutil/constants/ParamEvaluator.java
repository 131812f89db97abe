// Stand-in for the Zentaria host's expression evaluator: evaluates expressions with exp4j, names from the model's parameters, bracketed units converted.
package com.zentaria.nativeutil.constants;

import com.zentaria.util.exceptions.FlException;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.operator.Operator;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParamEvaluator {
    private static final Pattern UNIT = Pattern.compile("\\[([^\\]]*)\\]");
    private static final Pattern NAME = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*+)(?!\\s*\\()");
    private static final Set<String> CONSTANTS = Set.of("pi", "e");
    private static final String[] PREFIXES = {"k", "", "d", "c", "m", "u", "µ", "n", "p"};
    private static final double[] PREFIX_FACTORS = {1e3, 1, 1e-1, 1e-2, 1e-3, 1e-6, 1e-6, 1e-9, 1e-12};

    /** An evaluated value. */
    public static class Value {
        private final double value;

        public Value(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    /** Comparisons give 1 (true) or 0 (false), below + and - in precedence, as in the host's conditions. */
    private static final Operator[] COMPARISONS = {
        comparison(">", (a, b) -> a > b ? 1 : 0), comparison("<", (a, b) -> a < b ? 1 : 0),
        comparison(">=", (a, b) -> a >= b ? 1 : 0), comparison("<=", (a, b) -> a <= b ? 1 : 0),
        comparison("==", (a, b) -> a == b ? 1 : 0), comparison("!=", (a, b) -> a != b ? 1 : 0)};

    private static Operator comparison(String symbol, DoubleBinaryOperator test) {
        return new Operator(symbol, 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... args) {
                return test.applyAsDouble(args[0], args[1]);
            }
        };
    }

    /** The factor from a length unit (m with an SI prefix) or an angular unit (rad, deg) to SI. */
    public static double siFactor(String unit) {
        String u = unit.trim();
        if (u.equals("rad") || u.isEmpty() || u.equals("1")) {
            return 1.0;
        }
        if (u.equals("deg") || u.equals("°")) {
            return Math.PI / 180;
        }
        for (int i = 0; i < PREFIXES.length; i++) {
            if (u.equals(PREFIXES[i] + "m")) {
                return PREFIX_FACTORS[i];
            }
        }
        throw new FlException("Unknown_unit_X#" + unit).addParameterPair("unit", unit);
    }

    /**
     * Evaluates an expression. Bracketed units convert to the target unit (SI when it is null); other
     * names are the model's parameters, whose own expressions are evaluated the same way.
     */
    public static double evaluate(String expression, Map<String, String> params, String targetUnit) {
        return evaluate(expression, params, targetUnit, new LinkedHashSet<>());
    }

    private static double evaluate(String expression, Map<String, String> params, String targetUnit, Set<String> visiting) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new FlException("Empty_expression");
        }
        if (expression.trim().matches("-?(NaN|Infinity)")) { // a non-finite value as Property.str writes it
            return Double.parseDouble(expression.trim());
        }
        double target = targetUnit == null ? 1.0 : siFactor(targetUnit);
        StringBuffer sb = new StringBuffer();
        Matcher um = UNIT.matcher(expression);
        while (um.find()) {
            um.appendReplacement(sb, Matcher.quoteReplacement("*(" + (siFactor(um.group(1)) / target) + ")"));
        }
        um.appendTail(sb);
        String expr = sb.toString();
        Set<String> names = new LinkedHashSet<>();
        Matcher nm = NAME.matcher(expr);
        while (nm.find()) {
            if (!CONSTANTS.contains(nm.group(1))) {
                names.add(nm.group(1));
            }
        }
        try {
            Expression e = new ExpressionBuilder(expr).variables(names).operator(COMPARISONS).build();
            for (String n : names) {
                String p = params == null ? null : params.get(n);
                if (p == null || !visiting.add(n)) {
                    throw new FlException("Unknown_model_parameter").addParameterPair("name", n);
                }
                e.setVariable(n, evaluate(p, params, targetUnit, visiting));
                visiting.remove(n);
            }
            return e.evaluate();
        } catch (IllegalArgumentException | ArithmeticException ex) {
            throw new FlException("Invalid_expression_X#" + expression).addParameterPair("expression", expression);
        }
    }
}
