// Stand-in for the Zentaria host's licence manager: refuses every licensed product.
package com.zentaria.nativeutil.license;

import com.zentaria.util.license.LicenseType;

public class LicenseManager {
    public static void check(LicenseType[] types) {
        LicenseChecker.checkRequirement(types);
    }
}
