// Stand-in for the Zentaria host's grouped object selection: numbered groups of entities of geometry objects (what a defeaturing feature found), all selected at first.
package com.zentaria.model.dbimodel;

import java.util.ArrayList;
import java.util.List;

public class GeomObjectGroupSelection extends GeomObjectSelection {
    private final List<String> groupObjects = new ArrayList<>();
    private final List<int[]> groupEntities = new ArrayList<>();
    private final List<double[]> groupSizes = new ArrayList<>();
    private final List<Integer> selectedGroups = new ArrayList<>();

    public GeomObjectGroupSelection(String tag) {
        super(tag);
    }

    @Override
    public GeomObjectGroupSelection init(int dim) {
        super.init(dim);
        groupObjects.clear();
        groupEntities.clear();
        groupSizes.clear();
        selectedGroups.clear();
        return this;
    }

    /** Fills the groups: group i+1 is entities[i] of objects[i] (with sizes[i] when given); all are selected. */
    public void initialize(String labelKey, String[] objects, int[][] entities, double[][] sizes) {
        groupObjects.clear();
        groupEntities.clear();
        groupSizes.clear();
        selectedGroups.clear();
        clear();
        for (int i = 0; i < objects.length; i++) {
            groupObjects.add(objects[i]);
            groupEntities.add(sorted(entities[i]));
            groupSizes.add(sizes == null ? null : sizes[i]);
            selectedGroups.add(i + 1);
            add(objects[i], entities[i]);
        }
    }

    /** The numbers of the selected groups. */
    public int[] group() {
        return selectedGroups.stream().mapToInt(Integer::intValue).toArray();
    }

    public String groupObject(int group) {
        return groupObjects.get(group - 1);
    }

    public int[] groupEntities(int group) {
        return groupEntities.get(group - 1).clone();
    }

    /** The warning the search gave (shown in the host's GUI; the stand-in has none). */
    public void setWarning(String warning) {
    }

    /** The sizes of a group's entities (as the search gave them; empty when none were given). */
    public double[] entSize(int group) {
        double[] s = groupSizes.get(group - 1);
        return s == null ? new double[0] : s.clone();
    }
}
