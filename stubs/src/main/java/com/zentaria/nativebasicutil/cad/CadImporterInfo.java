// Stand-in for the Zentaria host's description of an external CAD reader: there is no CAD reader program in the stand-in.
package com.zentaria.nativebasicutil.cad;

import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public class CadImporterInfo {
    public enum CadReaders {
        STEP, PARASOLID, VERSIONED, CATIA, CATIA5, ASSOC_FILE, IGES, SOLIDWORKS, INVENTOR
    }

    private final CadReaders reader;

    public CadImporterInfo(CadReaders reader) {
        this.reader = reader;
    }

    public void load() {
    }

    public boolean isCadImportModule() {
        return false;
    }

    public boolean prefersAcis() {
        return false;
    }

    public boolean requiresAcis() {
        return false;
    }

    // The command as recorded: the reader and everything it was given.
    public String[] buildCommand(String[] options, String[] files, String[] outputFiles, String logFile, String iniFile) {
        return new String[] {NativeObject.record(reader.name(), options, files, outputFiles, logFile, iniFile)};
    }

    public ProcessBuilder createProcess(String[] command, File directory) {
        throw new FlException("CAD_reader_not_available#" + reader.name());
    }
}
