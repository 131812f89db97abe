// Stand-in for the Zentaria host's information on a solution: the units of its solution levels.
package com.zentaria.model.dbimodel;

public class SolutionInfo {
    private final String[] splitLevelUnits;

    public SolutionInfo(String[] splitLevelUnits) {
        this.splitLevelUnits = splitLevelUnits;
    }

    public String[] getSplitLevelUnits() {
        return splitLevelUnits.clone();
    }
}
