// Stand-in for the Zentaria host's licence verification of CAD file readers: always refused.
package com.zentaria.util.license;

public class LicenseVerifier {
    public static void verify() {
        com.zentaria.nativeutil.license.LicenseChecker.checkLicense(LicenseType.CADIMPORT);
    }
}
