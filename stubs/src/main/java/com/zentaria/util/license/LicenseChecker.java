// Stand-in for the Zentaria host's recurring licence check of CAD import: always refused.
package com.zentaria.util.license;

public class LicenseChecker {
    public static void check() {
        com.zentaria.nativeutil.license.LicenseChecker.checkLicense(LicenseType.CADIMPORT);
    }
}
