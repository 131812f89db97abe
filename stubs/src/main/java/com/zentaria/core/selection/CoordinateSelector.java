// Stand-in for the Zentaria host's coordinate selector annotation: which coordinate (0, 1, 2) of a feature's point a property gives, and its label (the stand-in draws no annotations, so it keeps neither).
package com.zentaria.core.selection;

import com.zentaria.model.dbimodel.PropFeature;

public class CoordinateSelector {
    public CoordinateSelector(int coordinate, PropFeature feature, String label) {
    }
}
