// Stand-in for the Zentaria host's information on a solution: the units of its solution levels (the stand-in solves nothing, so there is none).
package com.zentaria.model.dbimodel;

public abstract class SolutionInfo {
    public abstract String[] getSplitLevelUnits();
}
