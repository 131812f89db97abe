// Stand-in for the Zentaria host's feature group info: a titled group of a feature's property names (how a settings form groups them).
package com.zentaria.model.operations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeatureGroupInfo {
    private final String title;
    private final boolean expanded;
    private final boolean visible;
    private final List<String> itemNames = new ArrayList<>();
    private final Map<String, ?> subItems;

    public FeatureGroupInfo(String title, boolean expanded, boolean visible, String[] itemNames) {
        this(title, expanded, visible, itemNames, null);
    }

    public FeatureGroupInfo(String title, boolean expanded, boolean visible, String[] itemNames, Map<String, ?> subItems) {
        this.title = title;
        this.expanded = expanded;
        this.visible = visible;
        this.itemNames.addAll(List.of(itemNames));
        this.subItems = subItems;
    }

    public void addItemName(String name) {
        itemNames.add(name);
    }

    public String getTitle() {
        return title;
    }

    public String[] getItemNames() {
        return itemNames.toArray(new String[0]);
    }
}
