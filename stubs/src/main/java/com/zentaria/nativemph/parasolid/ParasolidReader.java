// Stand-in for the Zentaria host's Parasolid file reader: parses no format; checks the file is there and records the call (as GeomFileReader).
package com.zentaria.nativemph.parasolid;

import com.zentaria.nativebasicutil.cad.ICadImport;
import com.zentaria.nativemph.cad.GeomFileReader;
import com.zentaria.nativeutil.runnable.ProgressListener;

public class ParasolidReader extends GeomFileReader {
    public ParasolidReader(String path, double[] transform, ICadImport importer, ProgressListener listener) {
        super(path, transform, importer, listener);
    }
}
