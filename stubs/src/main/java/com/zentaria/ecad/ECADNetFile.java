// Stand-in for the Zentaria host's ECAD file with nets: no file is parsed, so it names no nets.
package com.zentaria.ecad;

public class ECADNetFile extends ECADFile {
    protected ECADNetFile(String record, ECADProperties properties) {
        super(record, properties);
    }

    public String[] getNetNames() { return new String[0]; }
    public String[] getOtherNames() { return new String[0]; }
}
