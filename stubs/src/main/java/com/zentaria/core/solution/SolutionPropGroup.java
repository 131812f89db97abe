// Stand-in for the Zentaria host's group of the solution properties of a feature: the property that selects the solution and those that depend on it.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.PropFeature;

public class SolutionPropGroup {
    private final String name;
    private final PropFeature feature;
    private final String[] dependsOn;

    public SolutionPropGroup(String name, PropFeature feature, String[] dependsOn) {
        this.name = name;
        this.feature = feature;
        this.dependsOn = dependsOn;
    }
}
