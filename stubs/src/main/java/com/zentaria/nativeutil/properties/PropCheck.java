// Stand-in for the Zentaria host's property check: decides which values a property accepts.
package com.zentaria.nativeutil.properties;

public abstract class PropCheck {
    public boolean isValid(String value) {
        return true;
    }

    /** An array value is valid when each of its elements is. */
    public boolean isValid(String[] values) {
        for (String v : values) {
            if (!isValid(v)) {
                return false;
            }
        }
        return true;
    }

    public boolean isValid(double value) {
        return true;
    }

    /** Checks the value of a property that holds one value (the elements of an array are checked by isValid(double)). */
    boolean isValidSingle(double value) {
        return isValid(value);
    }

    /** Checks the whole value (rows and columns): its size. */
    boolean isValidMatrix(String[][] value) {
        return true;
    }

    public String[] describeValid() {
        return new String[0];
    }

    /** The values this check allows, or null when it has no list of them. */
    public String[] getAllowedValues() {
        return null;
    }

    /** The allowed values as integers, or null when the check has no list of them. */
    public int[] getAllowedInts() {
        String[] v = getAllowedValues();
        if (v == null) {
            return null;
        }
        int[] ints = new int[v.length];
        for (int i = 0; i < v.length; i++) {
            ints[i] = Integer.parseInt(v[i].trim());
        }
        return ints;
    }

    /** The properties whose values the allowed values of this check depend on (nothing in the stand-in asks). */
    public void setAllowedValuesDependProps(String[] props) {
    }

    /** The unit check in this check, if any: it gives the unit a value is evaluated in. */
    UnitCheck unitCheck() {
        return null;
    }
}
