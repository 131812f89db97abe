// Stand-in for the Zentaria host's kernel options: a small ordered map of named values handed to and filled by kernel calls.
package com.zentaria.nativeutil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeomBuildOptions {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public GeomBuildOptions() {
    }

    public GeomBuildOptions(GeomBuildOptions other) {
        values.putAll(other.values);
    }

    public GeomBuildOptions put(String name, Object value) {
        values.put(name, value);
        return this;
    }

    // Copies every entry of other (the stand-in constraint handler hands stored values back this way).
    public void putAll(GeomBuildOptions other) {
        values.putAll(other.values);
    }

    // ---- setters: each stores the value under its name and returns these options
    public GeomBuildOptions set(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setValue(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setParameter(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setOption(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setInt(String name, int value) { return put(name, value); }
    public GeomBuildOptions setIntValue(String name, int value) { return put(name, value); }
    public GeomBuildOptions setIntOption(String name, int value) { return put(name, value); }
    public GeomBuildOptions setFixedInt(String name, int value) { return put(name, value); }
    public GeomBuildOptions setFlag(String name, int value) { return put(name, value); }
    public GeomBuildOptions setFlagOption(String name, int value) { return put(name, value); }
    public GeomBuildOptions addIntOption(String name, int value) { return put(name, value); }
    public GeomBuildOptions setNumber(String name, Number value) { return put(name, value); }
    public GeomBuildOptions setDouble(String name, double value) { return put(name, value); }
    public GeomBuildOptions setDouble(String name, double[] value) { return put(name, value); }
    public GeomBuildOptions setDoubleOption(String name, double value) { return put(name, value); }
    public GeomBuildOptions setReal(String name, double value) { return put(name, value); }
    public GeomBuildOptions putDouble(String name, double value) { return put(name, value); }
    public GeomBuildOptions putValue(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setVector(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setConstraint(String name, int value) { return put(name, value); }
    public GeomBuildOptions setConstraints(String name, int[] value) { return put(name, value); }
    public GeomBuildOptions setFixedString(String name, String value) { return put(name, value); }
    public GeomBuildOptions setText(String name, String value) { return put(name, value); }
    public GeomBuildOptions setString(String name, Object value) { return put(name, String.valueOf(value)); }
    public GeomBuildOptions setChoice(String name, String value) { return put(name, value); }
    public GeomBuildOptions setPath(String name, String value) { return put(name, value); }
    public GeomBuildOptions setProp(String name, String value) { return put(name, value); }
    public GeomBuildOptions addOption(String name, String value) { return put(name, value); }
    public GeomBuildOptions setIntArray(String name, int[] value) { return put(name, value); }
    public GeomBuildOptions setInts(String name, int[] value) { return put(name, value); }
    public GeomBuildOptions setIntMatrix(String name, int[][] value) { return put(name, value); }
    public GeomBuildOptions setIntArrays(String name, int[][] value) { return put(name, value); }
    public GeomBuildOptions setDoubleArray(String name, double[] value) { return put(name, value); }
    public GeomBuildOptions setDoubles(String name, double[] value) { return put(name, value); }
    public GeomBuildOptions setDoubleMatrix(String name, double[][] value) { return put(name, value); }
    public GeomBuildOptions setMatrix(String name, double[][] value) { return put(name, value); }
    public GeomBuildOptions setArray(String name, Object value) { return put(name, value); }
    public GeomBuildOptions setStringArray(String name, String[] value) { return put(name, value); }
    public GeomBuildOptions setStrings(String name, String[] value) { return put(name, value); }
    public GeomBuildOptions setStringList(String name, String[] value) { return put(name, value); }
    public GeomBuildOptions setPropList(String name, String[] value) { return put(name, value); }
    public GeomBuildOptions putInt(String name, Object value) { return put(name, value); }
    public GeomBuildOptions putIntValue(String name, int value) { return put(name, value); }
    public GeomBuildOptions putString(String name, String value) { return put(name, value); }
    public GeomBuildOptions putOption(String name, String value) { return put(name, value); }
    public GeomBuildOptions putText(String name, String value) { return put(name, value); }
    public GeomBuildOptions putInts(String name, int[] value) { return put(name, value); }
    public GeomBuildOptions putIntArray(String name, int[] value) { return put(name, value); }
    public GeomBuildOptions putIntMatrix(String name, int[][] value) { return put(name, value); }
    public GeomBuildOptions putDoubles(String name, double[] value) { return put(name, value); }
    // a: the scrambled setter name under which the plug-in's narrow face region collapse hands over its render data
    // (no call site ties it to a named setter)
    public GeomBuildOptions a(String name, Object value) { return put(name, value); }

    public GeomBuildOptions remove(String name) {
        values.remove(name);
        return this;
    }

    // ---- queries
    public boolean has(String name) { return values.containsKey(name); }
    public boolean hasKey(String name) { return values.containsKey(name); }
    public boolean isSet(String name) { return values.containsKey(name); }
    public boolean contains(String name) { return values.containsKey(name); }
    public boolean hasMessage(String name) { return values.containsKey(name); }
    public boolean hasStatusMessages(String name) { return values.containsKey(name); }

    // ---- getters: a missing value reads as 0, an empty array or null (the stand-in kernel fills in nothing)
    @SuppressWarnings("unchecked")
    public <T> T get(String name) { return (T) values.get(name); }
    @SuppressWarnings("unchecked")
    public <T> T getValue(String name) { return (T) values.get(name); }

    public double getDouble(String name) { return number(name).doubleValue(); }
    public int getInt(String name) { return number(name).intValue(); }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : String.valueOf(v);
    }

    public String[] getStrings(String name) {
        Object v = values.get(name);
        return v instanceof String[] ? (String[]) v : v == null ? new String[0] : new String[] {String.valueOf(v)};
    }

    public int[] getIntArray(String name) {
        Object v = values.get(name);
        if (v instanceof int[]) return (int[]) v;
        if (v instanceof Number) return new int[] {((Number) v).intValue()};
        return new int[0];
    }

    public int[] getInts(String name) { return getIntArray(name); }

    public int[][] getIntMatrix(String name) {
        Object v = values.get(name);
        if (v instanceof int[][]) return (int[][]) v;
        if (v instanceof int[]) return new int[][] {(int[]) v};
        return new int[0][];
    }

    public int[][] getSelection(String name) { return getIntMatrix(name); }

    public double[] getDoubleArray(String name) {
        Object v = values.get(name);
        if (v instanceof double[]) return (double[]) v;
        if (v instanceof int[]) return Arrays.stream((int[]) v).asDoubleStream().toArray();
        if (v instanceof Number) return new double[] {((Number) v).doubleValue()};
        return new double[0];
    }

    public double[][] getDoubleMatrix(String name) {
        Object v = values.get(name);
        if (v instanceof double[][]) return (double[][]) v;
        if (v instanceof double[]) return new double[][] {(double[]) v};
        return new double[0][];
    }

    @SuppressWarnings("unchecked")
    public <T> T getMatrix(String name) { return (T) values.get(name); }

    // The options as handed on to the native kernel: the same values.
    public GeomBuildOptions build() { return this; }
    public GeomBuildOptions toNative() { return this; }

    private Number number(String name) {
        Object v = values.get(name);
        if (v instanceof Number) return (Number) v;
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equals("on") || s.equals("true")) return 1;
            if (s.equals("off") || s.equals("false")) return 0;
            try {
                return Double.valueOf(s);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // Every entry in insertion order, arrays in full.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String s = Arrays.deepToString(new Object[] {e.getValue()});
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(s, 1, s.length() - 1);
        }
        return sb.append('}').toString();
    }
}
