// Stand-in for the Zentaria host's property helpers: set a value (only when it differs), numbers from text tables.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.util.exceptions.FlException;

import java.util.Arrays;

public final class PropertySetUtil {
    public static void set(PropFeature feature, String name, String value) {
        feature.set(name, value);
    }

    public static void set(PropFeature feature, String name, String[] value) {
        feature.set(name, value);
    }

    public static void set(PropFeature feature, String name, String[][] value) {
        feature.set(name, value);
    }

    public static void setIfDifferent(PropFeature feature, String name, String value) {
        if (!value.equals(feature.getString(name))) {
            feature.set(name, value);
        }
    }

    public static void setIfDifferent(PropFeature feature, String name, String[] value) {
        if (!Arrays.equals(value, feature.getStringArray(name))) {
            feature.set(name, value);
        }
    }

    public static void setIfDifferent(PropFeature feature, String name, boolean value) {
        if (value != feature.getBoolean(name)) {
            feature.set(name, value);
        }
    }

    /** The numbers of a table of texts (each a number). */
    public static double[][] stringToDoubleMatrix(String[][] table) {
        double[][] d = new double[table.length][];
        for (int i = 0; i < table.length; i++) {
            d[i] = new double[table[i].length];
            for (int j = 0; j < table[i].length; j++) {
                try {
                    d[i][j] = Double.parseDouble(table[i][j].trim());
                } catch (NumberFormatException e) {
                    throw new FlException("Invalid_number_X#" + table[i][j]).addParameterPair("value", table[i][j]);
                }
            }
        }
        return d;
    }
}
