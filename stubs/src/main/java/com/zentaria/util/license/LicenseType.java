// Stand-in for the Zentaria host's licensed products.
package com.zentaria.util.license;

public enum LicenseType {
    CADIMPORT("CAD Import Module"),
    CATIA5("CATIA V5 reader"),
    DESIGN("Design Module"),
    ECADIMPORT("ECAD Import Module");

    private final String description;

    LicenseType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
