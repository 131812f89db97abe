// Stand-in for the Zentaria host's recurring licence check of CAD import: always refused.
package com.zentaria.util.license;

import com.zentaria.util.exceptions.FlException;

public class LicenseChecker {
    public static void check() {
        throw new FlException("Could_not_obtain_license_for#" + LicenseType.CADIMPORT.getDescription())
                .addParameterPair("license", LicenseType.CADIMPORT.name());
    }
}
