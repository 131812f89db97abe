// Stand-in for the Zentaria host's array length check: refuses arrays of another length, and elements the element check refuses.
package com.zentaria.nativeutil.properties;

public class ArrayLengthCheck extends PropCheck {
    private final int length;
    private final PropCheck elementCheck;

    public ArrayLengthCheck(int length, PropCheck elementCheck) {
        this.length = length;
        this.elementCheck = elementCheck;
    }

    @Override
    public boolean isValid(String[] values) {
        return values.length == length;
    }

    @Override
    public boolean isValid(String value) {
        return elementCheck == null || elementCheck.isValid(value);
    }

    @Override
    public boolean isValid(double value) {
        return elementCheck == null || elementCheck.isValid(value);
    }

    @Override
    public String[] describeValid() {
        return new String[] {length + " element(s)"};
    }
}
