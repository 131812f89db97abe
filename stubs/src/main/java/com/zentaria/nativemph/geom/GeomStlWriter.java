// Stand-in for the Zentaria host's STL writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;

public class GeomStlWriter {
    private final String path;
    private final String record;

    public GeomStlWriter(String path, GeomBuildOptions options) {
        this.path = path;
        this.record = NativeObject.record("GeomStlWriter", path, options);
    }

    public void write(SerializableData[] data, String[] names) {
        NativeObject.writeRecord(path, record, NativeObject.record("write", data, names));
    }
}
