// Stand-in for the Zentaria host's expression parser: turns an expression into a tree of ExprNode kinds.
package com.zentaria.util.classes.exprparser;

import com.zentaria.util.exceptions.CsParserException;

import java.util.ArrayList;
import java.util.List;

/*
 * Grammar, loosest binding first:
 *   or: and {"||" and}     and: cmp {"&&" cmp}     cmp: add {("=="|"!="|"<"|"<="|">"|">=") add}
 *   add: mul {("+"|"-") mul}     mul: unit {("*"|"/") unit}     unit: signed {"[" unit text "]"}
 *   signed: ("+"|"-"|"!") signed | pow     pow: primary ["^" signed]
 *   primary: number | name | name "(" [or {"," or}] ")" | "(" or ")" | "{" [or {"," or}] "}"
 */
public final class ExprParser {
    private final String s;
    private final boolean units;
    private final boolean arrays;
    private int pos;

    private ExprParser(String s, boolean units, boolean arrays) {
        this.s = s;
        this.units = units;
        this.arrays = arrays;
    }

    /** Parses expr; bracketed units are accepted if units, braced lists always. */
    public static ExprNode parse(String expr, boolean units) {
        return parse(expr, units, true);
    }

    /** Parses expr; bracketed units are accepted if units, braced lists if arrays. */
    public static ExprNode parse(String expr, boolean units, boolean arrays) {
        if (expr == null) {
            throw error(expr);
        }
        ExprParser p = new ExprParser(expr, units, arrays);
        ExprNode node = p.or();
        p.skip();
        if (p.pos < p.s.length()) {
            throw error(expr);
        }
        return node;
    }

    private static CsParserException error(String expr) {
        CsParserException e = new CsParserException("Syntax_error_in_expression");
        e.addParameterPair("Expression", expr);
        return e;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private String accept(String... ops) {
        skip();
        for (String op : ops) {
            if (s.startsWith(op, pos) && !(op.length() == 1 && "<>=!".indexOf(op.charAt(0)) >= 0
                    && pos + 1 < s.length() && s.charAt(pos + 1) == '=')) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(String op) {
        if (accept(op) == null) {
            throw error(s);
        }
    }

    private ExprNode or() {
        ExprNode n = and();
        for (String op; (op = accept("||")) != null; ) {
            n = new OperatorNode(op, n, and());
        }
        return n;
    }

    private ExprNode and() {
        ExprNode n = cmp();
        for (String op; (op = accept("&&")) != null; ) {
            n = new OperatorNode(op, n, cmp());
        }
        return n;
    }

    private ExprNode cmp() {
        ExprNode n = add();
        for (String op; (op = accept("==", "!=", "<=", ">=", "<", ">")) != null; ) {
            n = new OperatorNode(op, n, add());
        }
        return n;
    }

    private ExprNode add() {
        ExprNode n = mul();
        for (String op; (op = accept("+", "-")) != null; ) {
            n = new OperatorNode(op, n, mul());
        }
        return n;
    }

    private ExprNode mul() {
        ExprNode n = unit();
        for (String op; (op = accept("*", "/")) != null; ) {
            n = new OperatorNode(op, n, unit());
        }
        return n;
    }

    private ExprNode unit() {
        ExprNode n = signed();
        while (accept("[") != null) {
            int end = s.indexOf(']', pos);
            if (!units || end < 0 || s.substring(pos, end).trim().isEmpty()) {
                throw error(s);
            }
            n = new UnitNode("", n, new UnitName(s.substring(pos, end).trim()));
            pos = end + 1;
        }
        return n;
    }

    private ExprNode signed() {
        String op = accept("+", "-", "!");
        if (op != null) {
            return new SignedNode(op, new SignNode(op), signed());
        }
        return pow();
    }

    private ExprNode pow() {
        ExprNode n = primary();
        String op = accept("^");
        return op == null ? n : new OperatorNode(op, n, signed());
    }

    private ExprNode primary() {
        skip();
        if (pos >= s.length()) {
            throw error(s);
        }
        char c = s.charAt(pos);
        if (Character.isDigit(c) || c == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int e = pos + 1;
                if (e < s.length() && (s.charAt(e) == '+' || s.charAt(e) == '-')) {
                    e++;
                }
                if (e < s.length() && Character.isDigit(s.charAt(e))) {
                    pos = e;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
                        pos++;
                    }
                }
            }
            String num = s.substring(start, pos);
            try {
                Double.parseDouble(num);
            } catch (NumberFormatException ex) {
                throw error(s);
            }
            return new NumberNode(num);
        }
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) {
                pos++;
            }
            String name = s.substring(start, pos);
            if (accept("(") != null) {
                return new FunctionNode(name, list(")"));
            }
            return new NameNode(name);
        }
        if (accept("(") != null) {
            ExprNode n = or();
            expect(")");
            return new ParenNode("()", n);
        }
        if (arrays && accept("{") != null) {
            return new ArrayNode("{}", list("}"));
        }
        throw error(s);
    }

    private ExprNode[] list(String close) {
        List<ExprNode> items = new ArrayList<>();
        if (accept(close) == null) {
            do {
                items.add(or());
            } while (accept(",") != null);
            expect(close);
        }
        return items.toArray(new ExprNode[0]);
    }
}
