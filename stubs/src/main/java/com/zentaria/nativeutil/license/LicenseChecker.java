// Stand-in for the Zentaria host's licence checker: refuses every licensed product.
package com.zentaria.nativeutil.license;

import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

public class LicenseChecker {
    public static void checkLicense(LicenseType type) {
        throw new FlException("Could_not_obtain_license_for#" + type.getDescription()).addParameterPair("license", type.name());
    }

    public static void require(LicenseType type) {
        checkLicense(type);
    }

    public static void checkRequirement(LicenseType[] types) {
        for (LicenseType type : types) {
            checkLicense(type);
        }
    }
}
