// Stand-in for the Zentaria host's mesh file reader: checks the file is there, records the call, and counts the elements and their entities and reads the coordinates its format holds.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class MeshImportResult {
    final String path;
    private final String record;
    private final int sdim;
    private Mesh[] meshes = new Mesh[0];

    protected MeshImportResult(String path, int sdim, String call, Object... args) {
        this.path = path;
        this.sdim = sdim;
        this.record = NativeObject.record(call, withValues(args));
    }

    // A mesh file reader or writer reads its options from a property set: the record holds their values.
    static Object[] withValues(Object... args) {
        Object[] out = args.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] instanceof PropSet) {
                GeomBuildOptions options = new GeomBuildOptions();
                ((PropSet) out[i]).toProp(options);
                out[i] = options;
            }
        }
        return out;
    }

    // Refuses a missing file as the host would; otherwise the result is one mesh that records the reader call and
    // holds the elements, entities and coordinates that the reader of the format read from the file (a dimension whose
    // elements it read but not their entities is one entity).
    public void run() {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        Mesh mesh = new Mesh(record, sdim);
        try {
            read(Files.readAllBytes(new File(path).toPath()), mesh);
            mesh.addEntitiesOfElements();
        } catch (IOException e) {
            throw new FlException("Error_reading_file").addParameterPair("file", path);
        }
        meshes = new Mesh[] {mesh};
    }

    // What the reader of the format reads from the file's bytes into the mesh (in the plainest way): its elements, their
    // entities and points. A format that this stand-in does not read gives no elements.
    void read(byte[] data, Mesh mesh) {
    }

    // The file's text, a line at a time (trimmed).
    static String[] lines(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1).trim().split("\\s*\\R\\s*");
    }

    // The numbers at the start of the words (the first n, those that are numbers).
    static double[] numbers(String[] words, int from, int n) {
        double[] x = new double[Math.min(n, Math.max(0, words.length - from))];
        for (int i = 0; i < x.length; i++) {
            try {
                x[i] = Double.parseDouble(words[from + i]);
            } catch (NumberFormatException e) {
                return java.util.Arrays.copyOf(x, i);
            }
        }
        return x;
    }

    public Mesh[] getMeshes() {
        return meshes;
    }

    public MeshErrorLog getErrorLog() {
        return new MeshErrorLog();
    }

    // The host's default values of the mesh import options are not known to the stand-in: 0.
    public static double getDefault(String name, boolean is3d) {
        return 0;
    }

    public static double lookupDouble(String name, boolean is3d) {
        return 0;
    }

    // The face detection options of the property set go to the mesher, its angles in radians (radians: one angle unit's).
    public static void addFaceOptions(double radians, boolean is3d, PropSet props, GeomBuildOptions options) {
        props.toProp(options);
        for (String angle : new String[] {"facemaxangle", "planarfacemaxangle"}) {
            options.setDouble(angle, props.getDouble(angle) * radians);
        }
    }

    public static void initOptions(double radians, boolean is3d, int sdim, int id, PropSet props, MeshLog log) {
    }
}
