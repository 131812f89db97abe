// Stand-in for the Zentaria host's licence verification of CAD file readers: always refused.
package com.zentaria.util.license;

import com.zentaria.util.exceptions.FlException;

public class LicenseVerifier {
    public static void verify() {
        throw new FlException("Could_not_obtain_license_for#" + LicenseType.CADIMPORT.getDescription())
                .addParameterPair("license", LicenseType.CADIMPORT.name());
    }
}
