/*
 * Runs a CAD import with the ASSOC_FILE reader. The associated-file paths are kept from
 * construction and, when exactly one is given, that path is handed to the reader as an extra
 * command-line style option.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.nativebasicutil.cad.HexUtil;
import com.zentaria.util.exceptions.FlException;

public class AssocFileCadImport
extends GeomImportCad {
    private String[] assocFiles;

    public AssocFileCadImport(String[] inputFiles, String[] localFiles, String[] assocFiles) throws FlException {
        super(inputFiles, localFiles);
        this.assocFiles = assocFiles;
    }

    @Override
    protected CadImporterInfo.CadReaders getReader() {
        return CadImporterInfo.CadReaders.ASSOC_FILE;
    }

    @Override
    public String[] getExtraOptions() {
        // A null array, or any count other than one, yields an empty option array. A single path
        // goes through HexUtil.toHex before being appended to "--assoc-file-hex=".
        if (this.assocFiles != null && this.assocFiles.length == 1) {
            return new String[]{"--assoc-file-hex=" + HexUtil.toHex(this.assocFiles[0])};
        }
        return new String[0];
    }
}
