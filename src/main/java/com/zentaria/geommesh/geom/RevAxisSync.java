/*
 * Keeps the two-by-two "revaxis" matrix of a feature consistent with its "pos" and "axis" vectors:
 * column 0 of revaxis mirrors pos and column 1 mirrors axis. When one side changes, the other side
 * is rewritten from the changed side's expression strings in three cases: its values cannot be
 * parsed, a compared number differs by more than 1e-15, or the matching expressions differ in text
 * while at least one contains variables. A busy flag makes calls that arrive during a sync return
 * at once, so the writes made here cannot start another round.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.exceptions.CsParserException;

import java.util.HashSet;

public class RevAxisSync
        implements SideEffect {

    private PropFeature feature;
    private boolean busy;

    public RevAxisSync(PropFeature f) {
        this.feature = f;
        this.busy = false;
    }

    @Override
    public void activate(final Property p) {
        // Re-entry guard: a notification that arrives while a sync is in progress is ignored, such
        // as one the feature.set calls below could cause.
        if (this.busy) {
            return;
        }
        this.busy = true;
        try {
            // Sync feature properties revaxis, pos and axis
            double eps = 1.0e-15;
            if ("revaxis".equals(p.getName())) {
                double[][] revaxisval = p.getDoubleMatrix();
                String[][] revaxisstr = p.getStringMatrix();
                double[] posval = tryGetDoubleArray("pos");
                String[] posvalstr = this.feature.getStringArray("pos");
                // Example: revaxis values [[1, 0], [2, 1]] against pos [1, 2] give numeric
                // differences of 0. If the strings are "x0" and "1" and x0 evaluates to 1,
                // expressionsDiffer still returns true because one string has a variable, so pos
                // takes "x0".
                if (posval == null
                        || Math.abs(revaxisval[0][0] - posval[0]) > eps || Math.abs(revaxisval[1][0] - posval[1]) > eps
                        || expressionsDiffer(revaxisstr[0][0], posvalstr[0])
                        || expressionsDiffer(revaxisstr[1][0], posvalstr[1])) {
                    // Strings are copied rather than numbers, so expressions survive the sync.
                    this.feature.set("pos", new String[]{revaxisstr[0][0], revaxisstr[1][0]});
                }
                double[] axisval = tryGetDoubleArray("axis");
                String[] axisstr = this.feature.getStringArray("axis");
                if (axisval == null
                        || Math.abs(revaxisval[0][1] - axisval[0]) > eps || Math.abs(revaxisval[1][1] - axisval[1]) > eps
                        || expressionsDiffer(revaxisstr[0][1], axisstr[0])
                        || expressionsDiffer(revaxisstr[1][1], axisstr[1])) {
                    this.feature.set("axis", new String[]{revaxisstr[0][1], revaxisstr[1][1]});
                }

            } else if ("pos".equals(p.getName())) {
                double[] posval = p.getDoubleArray();
                String[] posstr = p.getStringArray();
                double[][] revaxisval = tryGetDoubleMatrix("revaxis");
                String[][] revaxisstr = this.feature.getStringMatrix("revaxis");

                if (revaxisval == null
                        || Math.abs(revaxisval[0][0] - posval[0]) > eps || Math.abs(revaxisval[1][0] - posval[1]) > eps
                        || expressionsDiffer(posstr[0], revaxisstr[0][0])
                        || expressionsDiffer(posstr[1], revaxisstr[1][0])) {
                    // Only column 0 is replaced; column 1 keeps the existing revaxis strings.
                    this.feature.set("revaxis", new String[][]{{posstr[0], revaxisstr[0][1]}, {posstr[1], revaxisstr[1][1]}});
                }
            } else if ("axis".equals(p.getName())) {
                double[] axisval = p.getDoubleArray();
                String[] axisstr = p.getStringArray();
                double[][] revaxisval = tryGetDoubleMatrix("revaxis");
                String[][] revaxisstr = this.feature.getStringMatrix("revaxis");

                if (revaxisval == null
                        || Math.abs(revaxisval[0][1] - axisval[0]) > eps || Math.abs(revaxisval[1][1] - axisval[1]) > eps
                        || expressionsDiffer(axisstr[0], revaxisstr[0][1])
                        || expressionsDiffer(axisstr[1], revaxisstr[1][1])) {
                    // Mirror of the pos branch: column 1 takes the new axis strings and column 0
                    // is kept.
                    this.feature.set("revaxis", new String[][]{{revaxisstr[0][0], axisstr[0]}, {revaxisstr[1][0], axisstr[1]}});
                }
            }
        } finally {
            // In finally so an exception cannot leave busy set and silence every later call.
            this.busy = false;
        }
    }

    // Property getter utility functions, returning null instead of throwing parser exceptions.
    private double[][] tryGetDoubleMatrix(String pname) {
        // Only parse failures become null, which callers treat as a value that must be rewritten.
        try {
            return this.feature.getDoubleMatrix(pname);
        } catch (CsParserException ex) {
            return null;
        }
    }

    private double[] tryGetDoubleArray(String pname) {
        try {
            return this.feature.getDoubleArray(pname);
        } catch (CsParserException ex) {
            return null;
        }
    }

    private boolean expressionsDiffer(String expr1, String expr2) {
        if (hasVariables(expr1) || hasVariables(expr2)) {
            // Example: "2*3" against "6" counts as equal because neither has variables, which
            // leaves the decision to the numeric check. "a" against "a+0" counts as different
            // because the text differs.
            return !expr1.equals(expr2);
        } else {
            return false;
        }
    }

    private boolean hasVariables(String expr) {
        try {
            ExprNode nexpr = ExprParser.parse(expr, true, false);
            HashSet<String> varnames = new HashSet<>();
            nexpr.collectVariables(varnames, null);
            return !varnames.isEmpty();
        } catch (Throwable ex) {
            // Any failure to parse, even an Error since Throwable is caught, counts as having no
            // variables.
            return false;
        }
    }
}
