// Stand-in for the Zentaria host's expression simplifier: folds numbers, drops neutral factors and terms and needless parentheses.
package com.zentaria.util.classes.symbolic;

import com.zentaria.util.classes.exprparser.ArrayNode;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.classes.exprparser.FunctionNode;
import com.zentaria.util.classes.exprparser.NumberNode;
import com.zentaria.util.classes.exprparser.OperatorNode;
import com.zentaria.util.classes.exprparser.ParenNode;
import com.zentaria.util.classes.exprparser.SignedNode;
import com.zentaria.util.classes.exprparser.UnitNode;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

public class SymbolicFormatter {
    /** A printed subexpression: its text, how tightly it binds (see ExprParser), and its value if it is a plain number. */
    private static final class Term {
        final String text;
        final int prec;
        final Double value;

        Term(String text, int prec, Double value) {
            this.text = text;
            this.prec = prec;
            this.value = value;
        }

        static Term of(double v) {
            return new Term(FlStringUtil.valueOf(v), v < 0 ? SIGNED : PRIMARY, v);
        }
    }

    private static final int OR = 1, AND = 2, CMP = 3, ADD = 4, MUL = 5, UNIT = 6, SIGNED = 7, POW = 8, PRIMARY = 9;

    /** expr simplified; with evalFunctions, calls of elementary functions on numbers are evaluated too; with keepParens the written parentheses stay. */
    public String simplify(String expr, boolean evalFunctions, boolean keepParens) {
        return simplify(ExprParser.parse(expr, true), evalFunctions, keepParens, null);
    }

    /** As simplify(String, ...); a non-null unitFactor replaces each q[unit] by q times unitFactor(unit). */
    public String simplify(ExprNode node, boolean evalFunctions, boolean keepParens, ToDoubleFunction<String> unitFactor) {
        return new Run(evalFunctions, keepParens, unitFactor).term(node).text;
    }

    private static final class Run {
        final boolean evalFunctions;
        final boolean keepParens;
        final ToDoubleFunction<String> unitFactor;

        Run(boolean evalFunctions, boolean keepParens, ToDoubleFunction<String> unitFactor) {
            this.evalFunctions = evalFunctions;
            this.keepParens = keepParens;
            this.unitFactor = unitFactor;
        }

        static String wrap(Term t, int minPrec) {
            return t.prec < minPrec ? "(" + t.text + ")" : t.text;
        }

        Term term(ExprNode n) {
            if (n instanceof NumberNode) {
                return new Term(n.getText(), PRIMARY, Double.parseDouble(n.getText()));
            }
            if (n instanceof ParenNode) {
                Term t = term(n.getChild(0));
                return keepParens ? new Term("(" + t.text + ")", PRIMARY, t.value) : t;
            }
            if (n instanceof ArrayNode || n instanceof FunctionNode) {
                List<Term> args = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                for (int i = 0; i < n.getChildCount(); i++) {
                    args.add(term(n.getChild(i)));
                    texts.add(args.get(i).text);
                }
                if (n instanceof ArrayNode) {
                    return new Term("{" + String.join(",", texts) + "}", PRIMARY, null);
                }
                Double v = evalFunctions ? call(n.getText(), args) : null;
                return v != null ? Term.of(v) : new Term(n.getText() + "(" + String.join(",", texts) + ")", PRIMARY, null);
            }
            if (n instanceof UnitNode) {
                Term q = term(n.getChild(0));
                String unit = n.getChild(1).getText();
                if (unitFactor != null) {
                    return binary("*", q, Term.of(unitFactor.applyAsDouble(unit)));
                }
                return new Term(wrap(q, SIGNED) + "[" + unit + "]", UNIT, null);
            }
            if (n instanceof SignedNode) {
                String op = n.getChild(0).getText();
                Term t = term(n.getChild(1));
                if (op.equals("+")) {
                    return t;
                }
                if (t.value != null) {
                    return Term.of(op.equals("-") ? -t.value : t.value == 0 ? 1 : 0);
                }
                return new Term(op + wrap(t, SIGNED), SIGNED, null);
            }
            if (n instanceof OperatorNode) {
                return binary(n.getText(), term(n.getChild(0)), term(n.getChild(1)));
            }
            return new Term(n.getText(), PRIMARY, null);
        }

        static Term binary(String op, Term a, Term b) {
            Double x = a.value, y = b.value;
            if (x != null && y != null) {
                switch (op) {
                    case "+": return Term.of(x + y);
                    case "-": return Term.of(x - y);
                    case "*": return Term.of(x * y);
                    case "/": if (y != 0) { return Term.of(x / y); } break;
                    case "^": return Term.of(Math.pow(x, y));
                    default: break;
                }
            }
            if ((op.equals("*") && isValue(y, 1)) || (op.equals("/") && isValue(y, 1)) || (op.equals("+") && isValue(y, 0))
                    || (op.equals("-") && isValue(y, 0)) || (op.equals("^") && isValue(y, 1))) {
                return a;
            }
            if ((op.equals("*") && isValue(x, 1)) || (op.equals("+") && isValue(x, 0))) {
                return b;
            }
            int prec;
            switch (op) {
                case "||": prec = OR; break;
                case "&&": prec = AND; break;
                case "+": case "-": prec = ADD; break;
                case "*": case "/": prec = MUL; break;
                case "^": return new Term(wrap(a, PRIMARY) + "^" + wrap(b, SIGNED), POW, null);
                default: prec = CMP; break;
            }
            boolean leftOnly = op.equals("-") || op.equals("/") || prec == CMP;
            return new Term(wrap(a, prec) + op + wrap(b, leftOnly ? prec + 1 : prec), prec, null);
        }

        static boolean isValue(Double v, double x) {
            return v != null && v == x;
        }

        static Double call(String f, List<Term> args) {
            double[] a = new double[args.size()];
            for (int i = 0; i < a.length; i++) {
                if (args.get(i).value == null) {
                    return null;
                }
                a[i] = args.get(i).value;
            }
            if (a.length == 1) {
                switch (f) {
                    case "sin": return Math.sin(a[0]);
                    case "cos": return Math.cos(a[0]);
                    case "tan": return Math.tan(a[0]);
                    case "atan": return Math.atan(a[0]);
                    case "sqrt": return Math.sqrt(a[0]);
                    case "abs": return Math.abs(a[0]);
                    case "exp": return Math.exp(a[0]);
                    case "log": return Math.log(a[0]);
                    case "round": return (double) Math.round(a[0]);
                    default: return null;
                }
            }
            if (a.length == 2) {
                switch (f) {
                    case "min": return Math.min(a[0], a[1]);
                    case "max": return Math.max(a[0], a[1]);
                    case "atan2": return Math.atan2(a[0], a[1]);
                    default: return null;
                }
            }
            return null;
        }
    }
}
