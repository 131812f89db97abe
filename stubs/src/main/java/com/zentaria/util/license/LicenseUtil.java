// Stand-in for the Zentaria host's licence queries: no licensed product is available; requiring one is refused.
package com.zentaria.util.license;

public class LicenseUtil {
    public static boolean hasCadImportLicense() {
        return false;
    }

    public static boolean hasLicense(LicenseType[] types) {
        return false;
    }

    public static boolean obtain(LicenseType type) {
        return false;
    }

    // Required before a CAD import: always refused.
    public static void requireLicense() {
        com.zentaria.nativeutil.license.LicenseChecker.checkLicense(LicenseType.CADIMPORT);
    }
}
