// Stand-in for the Zentaria host's parser of a CAD reader's log: no reader runs, so it finds no files, unit or scale.
package com.zentaria.nativebasicutil.cad;

import java.util.HashSet;

public class CadLogParser {
    // Maps the files named in a log between server and client.
    public interface FileMapper {
        String toClientPath(String serverFilePath);

        boolean relocateFiles(HashSet<String> serverFiles);
    }

    protected double fraction;
    protected String currentFile;
    public CadLogParser(boolean synchronizing) {
    }

    public void out(String line) {
    }

    public void err(String line) {
    }

    public HashSet<String> getRequestedFiles() {
        return new HashSet<>();
    }

    public String[] collectLoadedFiles(String[] inputFiles, FileMapper mapper, String unauthorizedFeature, String[] extra) {
        return new String[0];
    }

    // No unit was read: -1 (unknown), scale 1.
    public int getUnitCode() {
        return -1;
    }

    public double getScaleFactor() {
        return 1.0;
    }
}
