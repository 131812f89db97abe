// Stand-in for the Zentaria host's mesher error and warning log: no mesher ran, so it holds no entries.
package com.zentaria.nativemph.mesh;

public class MeshErrorLog {
    public void setSource(String sequence, String feature) {}
    public boolean hasEntries() { return false; }
    public int getCount() { return 0; }
    public String getMessage() { return null; }
    public int getNumErrors() { return 0; }
    public int getNumErrorMessages(int error) { return 0; }
    public String getErrorMessage(int error, int message) { return null; }
    public String getErrorDetails(int error, int message) { return null; }
    public int getNumErrorParameters(int error, int message) { return 0; }
    public String getErrorParameterName(int error, int message, int parameter) { return null; }
    public String getErrorParameterValue(int error, int message, int parameter) { return null; }
    public int getNumWarnings() { return 0; }
    public int getNumWarningLevels(int warning) { return 0; }
    public String getWarningMessage(int warning, int level) { return null; }
    public String getWarningKey(int warning, int level) { return null; }
    public int getWarningDim(int warning, int level) { return 0; }
    public int getWarningEntity(int warning, int level) { return 0; }
}
