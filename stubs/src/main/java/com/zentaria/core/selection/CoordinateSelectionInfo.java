// Stand-in for the Zentaria host's coordinate selection info annotation: which coordinate (0, 1, 2) of a feature's point a property gives, and its label (stored, never drawn).
package com.zentaria.core.selection;

import com.zentaria.model.dbimodel.PropFeature;

public class CoordinateSelectionInfo {
    private final int coordinate;
    private final PropFeature feature;
    private final String label;

    public CoordinateSelectionInfo(int coordinate, PropFeature feature, String label) {
        this.coordinate = coordinate;
        this.feature = feature;
        this.label = label;
    }

    public int getCoordinate() {
        return coordinate;
    }

    public String getLabel() {
        return label;
    }
}
