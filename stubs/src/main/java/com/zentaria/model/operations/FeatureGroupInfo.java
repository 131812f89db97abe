// Stand-in for the Zentaria host's feature group info: a titled group of a feature's property names (how a settings form groups them; the stand-in shows no forms).
package com.zentaria.model.operations;

import java.util.Map;

public class FeatureGroupInfo {
    public FeatureGroupInfo(String title, boolean expanded, boolean visible, String[] itemNames) {
    }

    public FeatureGroupInfo(String title, boolean expanded, boolean visible, String[] itemNames, Map<String, ?> subItems) {
    }

    public void addItemName(String name) {
    }
}
