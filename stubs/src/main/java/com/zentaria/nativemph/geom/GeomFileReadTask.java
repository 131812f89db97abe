// Stand-in for the Zentaria host's geometry file reader: parses no geometry; checks the file is there, records the call with its options, and lists the names of a DXF file's LAYER table.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GeomFileReadTask extends GeomReadTask {
    private final String path;
    private final int sdim;
    private final GeomBuildOptions options;
    private Geom[][] geometries = new Geom[0][];

    public GeomFileReadTask(String path) {
        this(path, 0);
    }

    /** A file read into a sequence of the given space dimension: the stand-in's object takes it (no file is parsed). */
    public GeomFileReadTask(String path, int sdim) {
        this(path, sdim, null);
    }

    /** The same with the reader's options (a DXF file's layers to read, the knitting of its curves). */
    public GeomFileReadTask(String path, int sdim, GeomBuildOptions options) {
        this.path = path;
        this.sdim = sdim;
        this.options = options;
    }

    @Override
    public void run() {
        checkFile();
        Object[] args = options == null ? new Object[] {path, sdim} : new Object[] {path, sdim, options};
        geometries = new Geom[][] {{sdim == 0 ? new Geom(NativeObject.record("GeomFileReadTask", path))
                : Geom.ofSDim(sdim, NativeObject.record("GeomFileReadTask", args))}};
    }

    private void checkFile() {
        if (path == null || !new File(path).isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
    }

    @Override
    public Geom[][] getGeometries() {
        return geometries;
    }

    /**
     * The names of the layers in the LAYER table of a DXF file (lines in pairs: a group code, then its value; each
     * entry "0 LAYER" of the table "0 TABLE, 2 LAYER" gives its name as its first "2" value, up to "0 ENDTAB").
     */
    public String[] getLayerNames() {
        checkFile();
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new FlException("File_not_found").addParameterPair("file", path);
        }
        List<String> names = new ArrayList<>();
        boolean table = false;
        boolean entry = false;
        for (int i = 0; i + 1 < lines.size(); i += 2) {
            String code = lines.get(i).trim();
            String value = lines.get(i + 1).trim();
            if (code.equals("0")) {
                table = table && !value.equals("ENDTAB");
                entry = table && value.equals("LAYER");
            } else if (code.equals("2") && value.equals("LAYER") && i >= 2 && lines.get(i - 1).trim().equals("TABLE")) {
                table = true;
            } else if (code.equals("2") && entry) {
                names.add(value);
                entry = false;
            }
        }
        return names.toArray(new String[0]);
    }
}
