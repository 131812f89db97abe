// Stand-in for the Zentaria host's 3MF mesh reader: checks the file is there, records the call, counts the triangles and reads the vertices of the package's model parts.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThreeMfMeshImporter extends MeshImportResult {
    public ThreeMfMeshImporter(String path, IUnitConverter converter, double radians, int sdim, int id, PropSet props, MeshLog log) {
        super(path, sdim, "ThreeMfMeshImporter", path, radians, sdim, id, props);
    }

    // The package's model parts (*.model): each <triangle> is a boundary element, each <vertex> a point. A file that is
    // no package gives none.
    @Override
    void read(byte[] data, Mesh mesh) {
        Pattern tag = Pattern.compile("<(?:\\w+:)?(triangle|vertex)\\s([^>]*)>");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                Matcher m = tag.matcher(e.getName().endsWith(".model") ? new String(zip.readAllBytes(), StandardCharsets.UTF_8) : "");
                while (m.find()) {
                    if (m.group(1).equals("triangle")) {
                        mesh.addElements(2, 1);
                    } else {
                        mesh.addPoint(attribute(m.group(2), "x"), attribute(m.group(2), "y"), attribute(m.group(2), "z"));
                    }
                }
            }
        } catch (IOException e) {
            // not a package
        }
    }

    private static double attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
        double[] x = m.find() ? numbers(new String[] {m.group(1)}, 0, 1) : new double[0];
        return x.length == 1 ? x[0] : Double.NaN;
    }
}
