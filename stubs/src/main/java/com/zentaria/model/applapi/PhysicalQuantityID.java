// Stand-in for the Zentaria host's physical quantities: their dimensions (exponents of m, kg, s, A, K, mol, cd) and field names.
package com.zentaria.model.applapi;

public enum PhysicalQuantityID {
    LENGTH(new int[] {1, 0, 0, 0, 0, 0, 0}, "length"),
    PLANEANGLE(new int[] {0, 0, 0, 0, 0, 0, 0}, "planeangle");

    private final int[] dimension;
    private final String fieldName;

    PhysicalQuantityID(int[] dimension, String fieldName) {
        this.dimension = dimension;
        this.fieldName = fieldName;
    }

    public int[] dimension() {
        return dimension.clone();
    }

    public String fieldName() {
        return fieldName;
    }
}
