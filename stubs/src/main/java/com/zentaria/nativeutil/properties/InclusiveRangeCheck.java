// Stand-in for the Zentaria host's range check with open or closed ends: refuses values outside the range.
package com.zentaria.nativeutil.properties;

public class InclusiveRangeCheck extends PropCheck {
    private final double min;
    private final boolean minIncluded;
    private final double max;
    private final boolean maxIncluded;

    public InclusiveRangeCheck(double min, boolean minIncluded, double max, boolean maxIncluded) {
        this.min = min;
        this.minIncluded = minIncluded;
        this.max = max;
        this.maxIncluded = maxIncluded;
    }

    @Override
    public boolean isValid(double value) {
        return (minIncluded ? value >= min : value > min) && (maxIncluded ? value <= max : value < max);
    }

    @Override
    public String[] describeValid() {
        return new String[] {(minIncluded ? "[" : "(") + Property.str(min) + ", " + Property.str(max) + (maxIncluded ? "]" : ")")};
    }
}
