// Stand-in for the Zentaria host's geometry file reader: parses no format; checks the file is there and records the call.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;

import java.io.File;

public class GeomFileReadTask extends GeomReadTask {
    private final String path;
    private Geom[][] geometries = new Geom[0][];

    public GeomFileReadTask(String path) {
        this.path = path;
    }

    @Override
    public void run() {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        geometries = new Geom[][] {{new Geom(NativeObject.record("GeomFileReadTask", path))}};
    }

    @Override
    public Geom[][] getGeometries() {
        return geometries;
    }
}
