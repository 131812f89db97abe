package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.util.exceptions.FlException;

public class SolidWorksCadImport extends GeomImportCad {
  public SolidWorksCadImport(String[] fileNames, String[] formats) throws FlException
  {
    super(fileNames,formats);
  }

  @Override
  protected CadImporterInfo.CadReaders getReader() {
    return CadImporterInfo.CadReaders.SOLIDWORKS;
  }

}
