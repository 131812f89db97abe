/*
 * Selects the SolidWorks reader for the GeomImportCad import; the constructor only passes the
 * input and local file lists up.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.util.exceptions.FlException;

public class SolidWorksCadImport extends GeomImportCad {
  public SolidWorksCadImport(String[] inputFiles, String[] localFiles) throws FlException
  {
    super(inputFiles,localFiles);
  }

  @Override
  protected CadImporterInfo.CadReaders getReader() {
    return CadImporterInfo.CadReaders.SOLIDWORKS;
  }

}
