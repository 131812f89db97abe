// Stand-in for the Zentaria host's parse helpers: numbers and lists of numbers in text, the symbols of expressions, and constant expressions.
package com.zentaria.nativeutil.parser;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParseUtil {
    private static final Pattern SYMBOL = Pattern.compile("(?<![\\w.])([A-Za-z_]\\w*)(\\s*\\()?");

    /** The value of a constant expression (in SI units). */
    public static double evaluate(String expression) {
        return ParamEvaluator.evaluate(expression, null, null);
    }

    /** The value of a constant expression in the converter's length unit. */
    public static double evaluateConstant(String expression, IUnitConverter converter) {
        return ParamEvaluator.evaluate(expression, null,
                converter == null ? null : converter.unitFor(PhysicalQuantityID.LENGTH.dimension(), null));
    }

    public static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw new FlException("Invalid_number_X#" + text).addParameterPair("value", text);
        }
    }

    private static String[] items(String text, String separator) {
        String sep = separator == null || separator.isEmpty() ? "[\\s,]+" : Pattern.quote(separator);
        return Arrays.stream(text.trim().split(sep)).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** The numbers in a text, separated by the separator (white space or commas when empty). */
    public static double[] parseDoubles(String text, String separator) {
        return Arrays.stream(items(text, separator)).mapToDouble(ParseUtil::parseDouble).toArray();
    }

    public static int[] parseInts(String text) {
        try {
            return Arrays.stream(items(text, "")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        } catch (NumberFormatException e) {
            throw new FlException("Invalid_number_X#" + text).addParameterPair("value", text);
        }
    }

    public static String formatIntArray(int[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            b.append(i == 0 ? "" : ", ").append(values[i]);
        }
        return b.toString();
    }

    /** The names an expression uses: [0] the variables, [1] the functions. */
    public static String[][] getSymbols(String expression) {
        Set<String> vars = new LinkedHashSet<>();
        Set<String> funcs = new LinkedHashSet<>();
        Matcher m = SYMBOL.matcher(expression.replaceAll("\\[[^\\]]*\\]", ""));
        while (m.find()) {
            (m.group(2) != null ? funcs : vars).add(m.group(1));
        }
        return new String[][] {vars.toArray(new String[0]), funcs.toArray(new String[0])};
    }

    /**
     * Replaces whole symbols of an expression: variables oldVars[i] by newVars[i] and functions oldFuncs[i] by
     * newFuncs[i].
     */
    public static String replaceSymbols(String expression, String[] oldFuncs, String[] newFuncs, String[] oldVars,
            String[] newVars) {
        StringBuffer out = new StringBuffer();
        Matcher m = SYMBOL.matcher(expression);
        while (m.find()) {
            String name = m.group(1);
            boolean func = m.group(2) != null;
            String[] from = func ? oldFuncs : oldVars;
            String[] to = func ? newFuncs : newVars;
            int i = Arrays.asList(from).indexOf(name);
            m.appendReplacement(out, Matcher.quoteReplacement((i >= 0 ? to[i] : name) + (func ? m.group(2) : "")));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Whether a parsed array expression ({...}) holds one expression rather than a list of them. */
    public static boolean isSingleExpression(ExprNode node) {
        return node.getChildCount() <= 1;
    }
}
