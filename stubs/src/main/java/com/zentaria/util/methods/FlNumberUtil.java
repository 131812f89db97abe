// Stand-in for the Zentaria host's number helpers: rounding and formatting to significant digits.
package com.zentaria.util.methods;

import java.math.BigDecimal;
import java.math.MathContext;

public final class FlNumberUtil {
    public static boolean isFinite(double d) {
        return Double.isFinite(d);
    }

    /** v rounded to digits significant digits; values smaller in magnitude than tol give 0. */
    public static double round(double v, int digits, double tol) {
        if (!Double.isFinite(v)) {
            return v;
        }
        if (Math.abs(v) < tol || v == 0) {
            return 0;
        }
        return new BigDecimal(v).round(new MathContext(Math.max(1, digits))).doubleValue();
    }

    public static double roundSignificant(double v, int digits) {
        return round(v, digits, 0);
    }

    public static double roundToDigits(double v, int digits, double tol) {
        return round(v, digits, tol);
    }

    /** A number written in value rounded to precision significant digits; any other text is kept. */
    public static String roundToPrecision(String value, int precision) {
        try {
            return format(Double.parseDouble(value.trim()), precision, 0);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** v with digits significant digits, plain between 1e-4 and 1e15, else as 1.5e-20; below tol it is 0. */
    public static String format(double v, int digits, double tol) {
        return format(v, digits, tol, true);
    }

    public static String format(double v, int digits) {
        return format(v, digits, 0, true);
    }

    /** With trim false, trailing zeros of the significant digits are kept (1.50). */
    public static String format(double v, int digits, boolean trim) {
        return format(v, digits, 0, trim);
    }

    public static String formatNumber(double v, int digits, double tol) {
        return format(v, digits, tol, true);
    }

    public static String formatNumber(double v, int digits, boolean trim) {
        return format(v, digits, 0, trim);
    }

    public static String formatSignificant(double v, int digits, double tol) {
        return format(v, digits, tol, true);
    }

    public static String toSignificantString(double v, int digits, double tol) {
        return format(v, digits, tol, true);
    }

    private static String format(double v, int digits, double tol, boolean trim) {
        if (!Double.isFinite(v)) {
            return FlStringUtil.valueOf(v);
        }
        if (v == 0 || Math.abs(v) < tol) {
            return "0";
        }
        BigDecimal b = new BigDecimal(v).round(new MathContext(Math.max(1, digits)));
        if (trim) {
            b = b.stripTrailingZeros();
        }
        double a = Math.abs(b.doubleValue());
        if (a >= 1e-4 && a < 1e15) {
            return b.toPlainString();
        }
        return b.toString().replace("E+", "e").replace("E", "e");
    }
}
