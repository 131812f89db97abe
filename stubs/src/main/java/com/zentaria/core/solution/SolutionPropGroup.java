// Stand-in for the Zentaria host's group of the solution properties of a feature: the property that selects the solution and those that depend on it (the stand-in solves nothing, so it keeps none).
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.PropFeature;

public class SolutionPropGroup {
    public SolutionPropGroup(String name, PropFeature feature, String[] dependsOn) {
    }
}
