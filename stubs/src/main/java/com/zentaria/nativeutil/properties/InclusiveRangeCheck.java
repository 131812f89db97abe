// Stand-in for the Zentaria host's range check with open or closed ends: refuses values outside the range.
package com.zentaria.nativeutil.properties;

public class InclusiveRangeCheck extends PropCheck {
    private final double min;
    private final boolean minOpen;
    private final double max;
    private final boolean maxOpen;

    // The ends are included unless flagged open: the plug-in writes (-inf, true, inf, true) for a finite number,
    // (0, true, 1, true) for a parameter strictly inside an edge, and (0, false, inf, true) for a thickness that may be 0.
    public InclusiveRangeCheck(double min, boolean minOpen, double max, boolean maxOpen) {
        this.min = min;
        this.minOpen = minOpen;
        this.max = max;
        this.maxOpen = maxOpen;
    }

    @Override
    public boolean isValid(double value) {
        return (minOpen ? value > min : value >= min) && (maxOpen ? value < max : value <= max);
    }

    @Override
    public String[] describeValid() {
        return new String[] {(minOpen ? "(" : "[") + Property.str(min) + ", " + Property.str(max) + (maxOpen ? ")" : "]")};
    }
}
