/*
 * Selects the Inventor reader for the GeomImportCad import; the constructor only passes the input
 * and local file lists up.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.util.exceptions.FlException;

public class InventorCadImport extends GeomImportCad
{
  public InventorCadImport(String[] inputFiles, String[] localFiles) throws FlException
  {
    super(inputFiles,localFiles);
  }
  @Override
  protected CadImporterInfo.CadReaders getReader() {
    return CadImporterInfo.CadReaders.INVENTOR;
  }
}
