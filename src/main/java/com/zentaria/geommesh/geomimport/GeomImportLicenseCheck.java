/*
 * Checks licensing when an import format value is validated: ecad checks the ECAD requirement from
 * GeomImport, cad checks the CAD import license, and other keys are not checked.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativeutil.properties.ValueListener;
import com.zentaria.util.license.LicenseType;

public class GeomImportLicenseCheck implements ValueListener {

  @Override
  public void valueChecked(String key)
  {
    if(key.equals("ecad"))
      com.zentaria.nativeutil.license.LicenseChecker.checkRequirement(GeomImport.ECADLicenseRequirement);
    if(key.equals("cad"))
      com.zentaria.nativeutil.license.LicenseChecker.checkLicense(LicenseType.CADIMPORT);
  }

}
