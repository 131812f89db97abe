// Stand-in for the Zentaria host's geometry file reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public class GeomFileReadTask extends GeomReadTask {
    private final String path;
    private final int sdim;
    private Geom[][] geometries = new Geom[0][];

    public GeomFileReadTask(String path) {
        this(path, 0);
    }

    /** A file read into a sequence of the given space dimension: the stand-in's object takes it (no file is parsed). */
    public GeomFileReadTask(String path, int sdim) {
        this.path = path;
        this.sdim = sdim;
    }

    @Override
    public void run() {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        geometries = new Geom[][] {{sdim == 0 ? new Geom(NativeObject.record("GeomFileReadTask", path))
                : Geom.ofSDim(sdim, NativeObject.record("GeomFileReadTask", path, sdim))}};
    }

    @Override
    public Geom[][] getGeometries() {
        return geometries;
    }
}
