// Stand-in for the Zentaria host's solution data of a solver sequence: the descriptions of its solutions and its analysis type (the stand-in solves nothing, so there is none).
package com.zentaria.model.dbimodel;

public abstract class SolutionNative {
    public abstract String[] getSolnumDescriptions();

    public abstract SOL_ANALYSIS_TYPES getAnalysisType();
}
