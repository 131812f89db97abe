// Stand-in for the Zentaria host's licence checker: refuses every licensed product.
package com.zentaria.nativeutil.licensing;

import com.zentaria.util.license.LicenseType;

public class LicenseChecker {
    public static void checkLicense(LicenseType type) {
        com.zentaria.nativeutil.license.LicenseChecker.checkLicense(type);
    }
}
