// Stand-in for the Zentaria host's global parameters of a model: names and expressions, evaluated with the host's evaluator.
package com.zentaria.model.dbimodel;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.util.IParamDatabase;
import com.zentaria.nativeutil.constants.ConstantTable;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.exceptions.FlException;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModelParam implements IParamDatabase {
    private final Map<String, String> values = new LinkedHashMap<>();

    /** Whether an expression evaluates to a number with these parameters. */
    @Override
    public boolean isNumeric(String expression) {
        try {
            ParamEvaluator.evaluate(expression, values, null);
            return true;
        } catch (FlException e) {
            return false;
        }
    }

    /** Whether a parameter's name appears in another parameter's expression. */
    @Override
    public boolean isUsed(String name) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(name) + "\\b");
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (!e.getKey().equals(name) && p.matcher(e.getValue()).find()) {
                return true;
            }
        }
        return false;
    }

    /** The column the parameter table is sorted by (-1: none). */
    public int getSortedColumn() {
        return -1;
    }

    public void set(String name, String expression) {
        values.put(name, expression);
    }

    public String[] varnames() {
        return values.keySet().toArray(new String[0]);
    }

    public boolean hasVariable(String name) {
        return values.containsKey(name);
    }

    /** The expression of a parameter. */
    public String get(String name) {
        String e = values.get(name);
        if (e == null) {
            throw new FlException("Unknown_model_parameter").addParameterPair("name", name);
        }
        return e;
    }

    public String descr(String name) {
        get(name);
        return "";
    }

    /** The value of a parameter (in SI units). */
    public double evaluate(String name) {
        return ParamEvaluator.evaluate(get(name), values, null);
    }

    /** The parameters by name (the host's evaluator reads them). */
    public Map<String, String> values() {
        return values;
    }

    /** The bracketed unit of a parameter's expression, or null. */
    public String evaluateUnit(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[([^\\]]*)\\]").matcher(get(name));
        return m.find() ? m.group(1).trim() : null;
    }

    /** A parameter's expression with the parameters it names replaced by their expressions (in parentheses). */
    public String getExpanded(String name) {
        String e = get(name);
        for (int depth = 0; depth < 20; depth++) {
            String before = e;
            for (Map.Entry<String, String> p : values.entrySet()) {
                e = e.replaceAll("(?<![\\w.])" + java.util.regex.Pattern.quote(p.getKey()) + "(?![\\w(])",
                        java.util.regex.Matcher.quoteReplacement("(" + p.getValue() + ")"));
            }
            if (e.equals(before)) {
                break;
            }
        }
        return e;
    }

    /** The parameters as the host's constant table looks them up. */
    public ConstantTable paramDatabase() {
        return new ConstantTable(values);
    }

    /** Evaluates an expression with the parameters, in the converter's length unit. */
    @Override
    public ParamEvaluator.Value[] evaluate(Object context, String expression, IUnitConverter converter, String scope) {
        String unit = converter == null ? null : converter.unitFor(PhysicalQuantityID.LENGTH.dimension(), null);
        return new ParamEvaluator.Value[] {new ParamEvaluator.Value(ParamEvaluator.evaluate(expression, values, unit))};
    }
}
