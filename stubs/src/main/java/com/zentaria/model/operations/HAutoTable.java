// Stand-in for the Zentaria host's table of predefined mesh element sizes (1 extremely fine ... 9 extremely coarse) and the physics they are calibrated for.
package com.zentaria.model.operations;

public class HAutoTable {
    private static final String[] DESCRIPTIONS = {"Extremely_fine", "Extra_fine", "Finer", "Fine", "Normal", "Coarse", "Coarser",
            "Extra_coarse", "Extremely_coarse"};

    /** The predefined sizes, 1 to 9. */
    public static String[] getSpecialValues() {
        String[] v = new String[DESCRIPTIONS.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = Integer.toString(i + 1);
        }
        return v;
    }

    public static String[] getDescriptions() {
        return DESCRIPTIONS.clone();
    }

    /**
     * The size parameters of a predefined size in a table: maximum and minimum element size (as fractions of the
     * geometry's size), growth rate, curvature factor and resolution of narrow regions. These are the stand-in's own
     * plain values, not a calibrated table: the sizes are in proportion to the predefined size number, and Normal (5)
     * has the maximum size that the plug-in itself starts from in its space dimension (a tenth of the geometry in 3D, a
     * fifteenth in 1D and 2D). The stand-in has one table (General physics); another table name is refused.
     */
    public static double[] getSizeFactors(String table, int sDim, double hauto) {
        if (!java.util.Arrays.asList(getTableNames()).contains(table)) {
            throw new com.zentaria.util.exceptions.FlException("Unknown_table_X#" + table).addParameterPair("table", table);
        }
        double hmax = hauto / 5.0 / (sDim == 3 ? 10.0 : 15.0);
        return new double[]{hmax, hmax / 5.0, 1.5, 0.6, 0.5};
    }

    public static String[] getTableNames() {
        return new String[]{"default"};
    }

    public static String[] getTableDescriptions() {
        return new String[]{"General_physics"};
    }
}
