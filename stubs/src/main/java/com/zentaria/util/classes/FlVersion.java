// Stand-in for the Zentaria host's version: the stand-in host's own version number and name.
package com.zentaria.util.classes;

public class FlVersion {
    private static final FlVersion CURRENT = new FlVersion("1.0", "1.0.0.0");

    private final String version;
    private final String numerical;

    private FlVersion(String version, String numerical) {
        this.version = version;
        this.numerical = numerical;
    }

    public static FlVersion currentVersion() {
        return CURRENT;
    }

    public static String currentVersionString() {
        return CURRENT.version;
    }

    public static String currentFullNumericalVersion() {
        return CURRENT.numerical;
    }

    public String getFullName() {
        return "Zentaria Multiphysics " + version + " (host stand-in)";
    }
}
