// Stand-in for the Zentaria host's expression string operations: simplifying and converting bracketed units to SI factors.
package com.zentaria.util.methods;

import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.classes.symbolic.SymbolicFormatter;
import com.zentaria.util.interfaces.IUnitConverter;

public final class StringArrayOps {
    public static String simplify(String expr) {
        return new SymbolicFormatter().simplify(expr, false, false);
    }

    public static String[] simplify(String[] exprs) {
        String[] r = new String[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            r[i] = simplify(exprs[i]);
        }
        return r;
    }

    /** expr simplified; if toSI[0], each q[unit] becomes q times the unit's SI factor (uc.convertUnit(unit)[1]). */
    public static String convert(String expr, IUnitConverter uc, boolean[] toSI) {
        return new SymbolicFormatter().simplify(ExprParser.parse(expr, true), false, false,
                toSI.length > 0 && toSI[0] ? unit -> uc.convertUnit(unit)[1] : null);
    }

    public static String convertExpression(String expr, IUnitConverter uc, boolean[] toSI) {
        return convert(expr, uc, toSI);
    }

    public static String toExpression(String expr, IUnitConverter uc, boolean[] toSI) {
        return convert(expr, uc, toSI);
    }

    public static String toSIExpression(String expr, IUnitConverter uc, boolean[] toSI) {
        return convert(expr, uc, toSI);
    }
}
