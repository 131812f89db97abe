// Stand-in for the Zentaria host's reader of translated CAD files: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.cad;

import com.zentaria.nativebasicutil.cad.ICadImport;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.runnable.ProgressListener;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public class GeomFileReader {
    private final String path;
    private final double[] transform;

    public GeomFileReader(String path, double[] transform, ICadImport importer, ProgressListener listener) {
        this.path = path;
        this.transform = transform;
    }

    public Geom3[] read(int index, GeomBuildOptions options) {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        return new Geom3[] {new Geom3(NativeObject.record(getClass().getSimpleName() + ".read", path, transform, index, options))};
    }
}
