// Stand-in for the Zentaria host's external CAD import/export service (the host's CAD export manager).
package com.zentaria.nativeutil;

import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;

import java.util.List;

public interface ICadExportImport {
    // The outcome of an external import.
    class ImportStatus {
        public int unitCode;
        public double scaleFactor;
        public FlStringList loadedFiles;
        public String logFile;
        public List<String> outputFiles;
    }

    // An external import that failed; its log may be on the client.
    class ExternalCadException extends FlException {
        public String clientLogFile;

        public ExternalCadException(String message) {
            super(message);
        }
    }

    boolean isLocal();

    ImportStatus importFile(String file, String reader, String modelPath, String pathList, String[] options);
}
