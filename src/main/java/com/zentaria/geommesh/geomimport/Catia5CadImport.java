/*
 * Runs a CAD import with the CATIA5 reader. Construction succeeds only after a license of type
 * CATIA5 has been obtained.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.license.LicenseUtil;

public class Catia5CadImport
extends GeomImportCad {
    public Catia5CadImport(String[] types, String[] paths) throws FlException {
        super(types, paths);
        // This check runs after the super constructor. When LicenseUtil.obtain returns false, the
        // constructor throws FlException with the license type's description appended after "#".
        if (!LicenseUtil.obtain(LicenseType.CATIA5)) {
            throw new FlException("Could_not_obtain_license_for#" + LicenseType.CATIA5.getDescription());
        }
    }

    @Override
    protected CadImporterInfo.CadReaders getReader() {
        return CadImporterInfo.CadReaders.CATIA5;
    }
}
