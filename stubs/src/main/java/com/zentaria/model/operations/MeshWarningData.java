// Stand-in for the Zentaria host's record of a warning collected during a mesh build.
package com.zentaria.model.operations;

import java.util.Arrays;

public class MeshWarningData {
    public final String feature;
    public final String message;
    public final int dimension;
    public final int[] entities;
    public final double[] coordinates;

    public MeshWarningData(String feature, String source, String message, int dimension, int[] entities, double[] coordinates) {
        this.feature = feature;
        this.message = message;
        this.dimension = dimension;
        this.entities = entities;
        this.coordinates = coordinates;
    }

    public MeshWarningData(String feature, String source, String message, double[] coordinates) {
        this(feature, source, message, -1, null, coordinates);
    }

    @Override
    public String toString() {
        return feature + ": " + message + (dimension >= 0 ? " (dim " + dimension + ", entities " + Arrays.toString(entities) + ")" : "")
                + (coordinates != null ? " at " + Arrays.toString(coordinates) : "");
    }
}
