// Stand-in for the Zentaria host's common ECAD net file: no file is parsed, so it names no nets.
package com.zentaria.ecad.common;

import com.zentaria.ecad.ECADFile;

public class CommonNetFile extends ECADFile {
    protected CommonNetFile(String record, ECADProperties properties) {
        super(record, properties);
    }

    public String[] getNetNames() { return new String[0]; }
    public String[] getOtherNames() { return new String[0]; }
}
