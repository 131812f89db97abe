// Stand-in for the Zentaria host's property: a named value (expressions in rows and columns) with its checks and side effects.
package com.zentaria.nativeutil.properties;

import com.zentaria.model.dbimodel.ModelParam;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Property<T> {
    /** What kind of value a property holds; selection properties report theirs. */
    public enum PropertyType {
        VALUE, SELECTION, GEOM_SELECTION
    }

    private final String name;
    private final String description;
    private String[][] value;
    private String[][] defaultValue;
    private PropCheck check;
    private final List<SideEffect> sideEffects = new ArrayList<>();
    private PropAnnotationInfo annotation;
    private int muted;
    private IUnitConverter unitConverter;
    /** The set (or choice property) this property is registered in. */
    Property<?> parent;

    protected Property(String name, String description, String[][] defaultValue, PropCheck check) {
        this.name = name;
        this.description = description;
        this.defaultValue = copy(defaultValue);
        this.value = copy(defaultValue);
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PropCheck getCheck() {
        return check;
    }

    void setCheck(PropCheck check) {
        this.check = check;
    }

    public PropertyType getType() {
        return PropertyType.VALUE;
    }

    public void addSideEffect(SideEffect effect) {
        sideEffects.add(effect);
    }

    /** The side effects, in the order they were added. */
    public List<SideEffect> getSideEffects() {
        return new ArrayList<>(sideEffects);
    }

    /** Calls the side effects as a value change would. */
    public void activateSideEffects() {
        for (SideEffect effect : new ArrayList<>(sideEffects)) {
            effect.activate(this);
        }
    }

    public PropAnnotationInfo annotate() {
        if (annotation == null) {
            annotation = new PropAnnotationInfo();
        }
        return annotation;
    }

    /** The annotations of this property. */
    public PropAnnotationInfo getAnnotations() {
        return annotate();
    }

    public void setUnitConverter(IUnitConverter converter) {
        unitConverter = converter;
    }

    /** The unit converter of this property, or of the set it is in. */
    public IUnitConverter getUnitConverter() {
        if (unitConverter != null) {
            return unitConverter;
        }
        PropSet p = owner();
        return p == null ? null : p.getUnitConverter();
    }

    /** This property and the properties nested in it, in order. */
    public Property[] getAllProperties() {
        List<Property> all = new ArrayList<>();
        all.add(this);
        collectNested(all);
        return all.toArray(new Property[0]);
    }

    /** Side effects are not called while the property is muted. */
    public void mute() {
        muted++;
    }

    public void unmute() {
        muted--;
    }

    /** True for properties whose value is an array or matrix: its rows are checked as arrays, not element by element. */
    protected boolean isArray() {
        return false;
    }

    /** The value that an element past the end of an array has (null: there is none). */
    public String elementDefault() {
        return null;
    }

    /** True for properties whose values are numbers (evaluated expressions). */
    protected boolean isNumeric() {
        return false;
    }

    /** The property set this property is registered in (for a choice, the set of its sub-properties). */
    public PropSet getPropSet() {
        return owner();
    }

    /** The nearest property set that this property is registered in, through choices. */
    PropSet owner() {
        return parent == null ? null : parent instanceof PropSet ? (PropSet) parent : parent.owner();
    }

    public String[][] getStringMatrix() {
        return copy(value);
    }

    public String[] getStringArray() {
        return flat(value);
    }

    public String getString() {
        String[] v = flat(value);
        return v.length == 0 ? "" : v[0];
    }

    public double getDouble() {
        return evaluate(getString());
    }

    public int getInt() {
        return (int) Math.round(getDouble());
    }

    public double[] getDoubleArray() {
        String[] v = flat(value);
        double[] d = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            d[i] = evaluate(v[i]);
        }
        return d;
    }

    public double[][] getDoubleMatrix() {
        double[][] d = new double[value.length][];
        for (int i = 0; i < value.length; i++) {
            d[i] = new double[value[i].length];
            for (int j = 0; j < value[i].length; j++) {
                d[i][j] = evaluate(value[i][j]);
            }
        }
        return d;
    }

    public boolean getBoolean() {
        String v = getString();
        return "on".equals(v) || "true".equals(v) || (!v.isEmpty() && !"off".equals(v) && !"false".equals(v) && evaluate(v) != 0);
    }

    double evaluate(String expression) {
        UnitCheck unit = check == null ? null : check.unitCheck();
        PropFeature f = getFeature();
        // The feature's parameters: the model's, and in a part also the part's arguments and local parameters.
        Object params = f == null ? null : f.getParamDatabaseForEval();
        return ParamEvaluator.evaluate(expression, params instanceof ModelParam ? ((ModelParam) params).values() : null,
                unit == null ? null : unit.targetUnit());
    }

    /** Evaluates the value (every element of a number-valued property); an invalid expression throws. */
    public void evaluate(EvalContext context) {
        if (isNumeric()) {
            getDoubleMatrix();
        }
    }

    /** True when the current value passes the checks. */
    public boolean isValid() {
        try {
            validate(value);
            return true;
        } catch (FlException e) {
            return false;
        }
    }

    /** True when the element at the index passes the checks. */
    public boolean isValid(int index) {
        String[] v = getStringArray();
        if (index < 0 || index >= v.length) {
            return false;
        }
        String s = v[index];
        if (check == null) {
            return true;
        }
        try {
            return check.isValid(s) && (!isNumeric() || s == null || s.isEmpty() || check.isValid(evaluate(s)));
        } catch (FlException e) {
            return false;
        }
    }

    /** Sets the value: runs the checks, stores it and calls the side effects. */
    public void set(String[][] newValue) {
        String[][] v = copy(newValue);
        validate(v);
        value = v;
        if (muted == 0) {
            activateSideEffects();
        }
    }

    public void set(String[] newValue) {
        set(new String[][] {newValue == null ? new String[0] : newValue});
    }

    public void set(boolean newValue) {
        set(newValue ? "on" : "off");
    }

    public void set(String newValue) {
        setFromString(null, newValue, true);
    }

    /** Sets the value from one string; the host's path for a scalar value. */
    protected void setFromString(PropValue iv, String value, boolean checkEnabled) {
        if (checkEnabled) {
            set(new String[][] {{value}});
        } else {
            this.value = new String[][] {{value}};
        }
    }

    public void resetToDefault() {
        set(defaultValue);
    }

    /** Sets the default value and the value together, without checks (used when a wrapped property is adopted). */
    void initValue(String[][] v) {
        defaultValue = copy(v);
        value = copy(v);
    }

    /** Runs the checks on a value; a value a check refuses is reported with an FlException. */
    protected void validate(String[][] v) {
        validate(v, check);
    }

    void validate(String[][] v, PropCheck check) {
        if (check == null) {
            return;
        }
        if (!check.isValidMatrix(v)) {
            throw refused(check, Arrays.deepToString(v));
        }
        for (String[] row : v) {
            if (isArray() && !check.isValid(row)) {
                throw refused(check, Arrays.toString(row));
            }
            for (String s : row) {
                boolean valid = isArray() || check.isValid(s);
                if (valid && isNumeric() && s != null && !s.isEmpty()) {
                    valid = isArray() ? check.isValid(evaluate(s)) : check.isValidSingle(evaluate(s));
                }
                if (!valid) {
                    throw refused(check, s);
                }
            }
        }
    }

    private FlException refused(PropCheck check, String v) {
        String[] valid = check.describeValid();
        FlException e = new FlException("Invalid_value_X_for_property_Y#" + v + "#" + name);
        e.addParameterPair("property", name);
        e.addParameterPair("value", v);
        if (valid != null && valid.length > 0) {
            e.addParameterPair("expected", String.join(", ", Arrays.stream(valid)
                    .map(d -> d.startsWith("#") ? d.substring(1) : d).toArray(String[]::new)));
        }
        return e;
    }

    PropFeature getFeature() {
        return parent == null ? null : parent.getFeature();
    }

    /** The property with this name among the properties nested in this one, or null. */
    Property<?> findNested(String name) {
        return null;
    }

    /** Adds the properties nested in this one, in order. */
    void collectNested(List all) {
    }

    /** A number as a value string: integers without decimals. */
    static String str(double d) {
        return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
    }

    static String[] strs(double[] d) {
        String[] s = new String[d.length];
        for (int i = 0; i < d.length; i++) {
            s[i] = str(d[i]);
        }
        return s;
    }

    static String[][] strs(double[][] d) {
        String[][] s = new String[d.length][];
        for (int i = 0; i < d.length; i++) {
            s[i] = strs(d[i]);
        }
        return s;
    }

    static String[] strs(int[] d) {
        String[] s = new String[d.length];
        for (int i = 0; i < d.length; i++) {
            s[i] = Integer.toString(d[i]);
        }
        return s;
    }

    static String[][] copy(String[][] v) {
        if (v == null) {
            return new String[0][];
        }
        String[][] c = new String[v.length][];
        for (int i = 0; i < v.length; i++) {
            c[i] = v[i] == null ? new String[0] : v[i].clone();
        }
        return c;
    }

    static String[] flat(String[][] v) {
        List<String> l = new ArrayList<>();
        for (String[] row : v) {
            l.addAll(Arrays.asList(row));
        }
        return l.toArray(new String[0]);
    }
}
