// Stand-in for the Zentaria host's STL writer: writes no format, only a text file holding the record of what it was asked to write.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.util.exceptions.FlException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GeomStlWriter {
    private final String path;
    private final String record;

    public GeomStlWriter(String path, GeomBuildOptions options) {
        this.path = path;
        this.record = NativeObject.record("GeomStlWriter", path, options);
    }

    public void write(SerializableData[] data, String[] names) {
        String text = record + "\n" + NativeObject.record("write", data, names) + "\n";
        try {
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FlException("Error_writing_file").addParameterPair("file", path);
        }
    }
}
