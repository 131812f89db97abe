/*
 * Checks a numeric angle against bounds that are stored in radians and converted into the unit of
 * the given geometry sequence only when they are used. The factor c, the reciprocal of the
 * sequence's getRadians(1.0), is recomputed in every method. isValid compares with it,
 * describeValid and tooltipValid format the converted bounds, and getCheckError turns a failed
 * isValid into the tooltip text. With no sequence, isValid accepts every value.
 */
package com.zentaria.geommesh;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.util.methods.FlStringUtil;

/**
 * Range check for angles. The bounds are given in radians and are converted
 * to the angular unit of the given geometry sequence.
 */
public class AngleRangeCheck extends PropCheck {

    private final double upper;
    private final double lower;
    
    private final boolean upperExclusive;
    private final boolean lowerExclusive;
    
    GeomSequence sequence;

    /**
     * Creates a range check with given bounds. Value is valid if {@code lower<=value<=upper}.
     * @param lower scaled absolute lower bound. Can be -Inf
     * @param upper scaled absolute upper bound. Can be +Inf
     */
    public AngleRangeCheck(double lower, double upper, GeomSequence g) {
        // Both bounds are inclusive here.
        this(lower, false, upper, false,g);
    }

    public AngleRangeCheck( double lower, boolean lowerExclusive, double upper, boolean upperExclusive, GeomSequence g) {
        // One infinite bound is allowed, giving an open-ended range such as lower 0 and upper
        // +Inf. Both infinite, a NaN bound, or lower greater than upper throws.
        if (Double.isInfinite(lower) && Double.isInfinite(upper))
            throw new RuntimeException("Both lower and upper bounds cannot be infinite.");
        else if (Double.isNaN(lower) || Double.isNaN(upper))
            throw new RuntimeException("Bounds cannot be NaN");
        else if (lower>upper)
            throw new RuntimeException("Illegal bounds");
        this.lower = lower;
        this.lowerExclusive = lowerExclusive;
        this.upper = upper;
        this.upperExclusive = upperExclusive;
        
        this.sequence = g;
    }
    
    public boolean isValid(double value) {
        if (sequence == null) return true;
        // Bounds are scaled by c before comparing. For example, if getRadians(1.0) returned 0.5,
        // then c is 2 and a bound of 1.0 compares as 2.0.
        double c = 1.0/sequence.getRadians(1.0);
        boolean valid = true;
        // The exclusive flags choose between strict and non-strict comparisons. With lower 0 and
        // lowerExclusive set, a value of 0 is rejected.
        if(lowerExclusive)
        	valid &= c*lower < value;
        else
        	valid &= c*lower <= value;
        if(upperExclusive)
        	valid &= value < c*upper;
        else
        	valid &= value <= c*upper;
        return valid;
    }

    public String[] describeValid() {
        double c = 1.0/sequence.getRadians(1.0);
        String unit = " ["+sequence.getAngularUnit()+"]";
        
        String lowerEq = lowerExclusive ? "" : "=";
        String upperEq = upperExclusive ? "" : "=";
        
        String range;
        // With an infinite bound only the finite side is printed. For example, lower -Inf, upper
        // 1, inclusive and c = 1 give "x <= " followed by the formatted 1 and the unit.
        if(Double.isInfinite(lower))
            range = "x <" + upperEq + " " + FlStringUtil.valueOf(c*upper)+unit;
        else if(Double.isInfinite(upper))
            range = "x >" + lowerEq + " " + FlStringUtil.valueOf(c*lower)+unit;
        else
            range = FlStringUtil.valueOf(c*lower) + " <" + lowerEq + " x <"+ upperEq + " "
            + FlStringUtil.valueOf(c*upper)+unit;
        return new String[] {"#"+range};
    }

    public String tooltipValid() {
    	double c = 1.0/sequence.getRadians(1.0);
        String unit = " ["+sequence.getAngularUnit()+"]";
        // The arguments follow the message key, separated by '#', in the order lower, upper, unit,
        // all scaled by c.
        return "Expected_an_angle_between_X_and_Y_Z#"+FlStringUtil.valueOf(c*lower)+"#"+FlStringUtil.valueOf(c*upper)+"#"+unit;
    }
    
    /**
     * Returns null for a valid value and the tooltip text otherwise, so callers can test for null.
     */
    public String getCheckError(double value)
    {
    	boolean valid = isValid(value);
    	if (!valid)
    		return tooltipValid();
    	return null;
    }
}
