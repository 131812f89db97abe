// Stand-in for the Zentaria host's solution data of a solver sequence: the descriptions of its solutions and its analysis type.
package com.zentaria.model.dbimodel;

public class SolutionNative {
    private final String[] solnumDescriptions;
    private final SOL_ANALYSIS_TYPES analysisType;

    public SolutionNative(String[] solnumDescriptions, SOL_ANALYSIS_TYPES analysisType) {
        this.solnumDescriptions = solnumDescriptions;
        this.analysisType = analysisType;
    }

    public String[] getSolnumDescriptions() {
        return solnumDescriptions.clone();
    }

    public SOL_ANALYSIS_TYPES getAnalysisType() {
        return analysisType;
    }
}
