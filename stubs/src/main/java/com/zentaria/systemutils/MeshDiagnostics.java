// Stand-in for the Zentaria host's mesher diagnostics switches: the names in the system property zentaria.meshdiagnostics (comma-separated).
package com.zentaria.systemutils;

public final class MeshDiagnostics {
    public static String[] enabledProperties() {
        String s = System.getProperty("zentaria.meshdiagnostics", "").trim();
        return s.isEmpty() ? new String[0] : s.split("\\s*,\\s*");
    }
}
