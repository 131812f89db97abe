// Stand-in for the Zentaria host's NASTRAN mesh reader: checks the file is there, records the call, counts the element cards and reads the GRID points; the elements of each property make an entity and a selection entry.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NastranMeshImporter extends MeshImportResult {
    // The element cards that are counted, by the dimension of their elements, and the property cards.
    private static final List<List<String>> ELEMENTS = List.of(List.of(), List.of("CBAR", "CBEAM", "CROD", "CTUBE"),
            List.of("CTRIA3", "CTRIA6", "CTRIAR", "CQUAD4", "CQUAD8", "CQUADR", "CSHEAR"),
            List.of("CTETRA", "CPENTA", "CHEXA", "CPYRAM"));
    private static final List<String> PROPERTIES = List.of("PSHELL", "PCOMP", "PCOMPG", "PSHEAR", "PSOLID", "PBAR", "PBARL",
            "PBEAM", "PBEAML", "PROD", "PTUBE");
    private final Map<String, NastranEntry> groups = new LinkedHashMap<>();

    public NastranMeshImporter(String path, double radians, PropSet props, MeshLog log, boolean selections, int sdim, int id) {
        super(path, sdim, "NastranMeshImporter", path, radians, props, selections, sdim, id);
    }

    // Bulk data cards in free (comma separated), small (8 columns) or large field format ('*' after the name, 16 columns:
    // a GRID* gives the two coordinates on its first line). The elements with the same property (field 3, else their own
    // id) and dimension are a group, an entity of that dimension, labelled by the property card and the property id
    // ("PSHELL ID 2").
    @Override
    void read(byte[] data, Mesh mesh) {
        Map<String, String> properties = new HashMap<>();
        Map<String, Integer> elements = new LinkedHashMap<>();
        for (String line : lines(data)) {
            String[] f = fields(line);
            String card = f[0].replace("*", "").toUpperCase();
            int dim = -1;
            for (int d = 0; d < ELEMENTS.size(); d++) {
                dim = ELEMENTS.get(d).contains(card) ? d : dim;
            }
            if (card.equals("GRID") && f.length > 3) {
                double[] x = new double[Math.min(3, f.length - 3)];
                for (int i = 0; i < x.length; i++) {
                    x[i] = real(f[3 + i]);
                }
                mesh.addPoint(x);
            } else if (PROPERTIES.contains(card) && f.length > 1) {
                properties.putIfAbsent(f[1], card);
            } else if (dim > 0 && f.length > 1) {
                mesh.addElements(dim, 1);
                String property = f.length > 2 && !f[2].isEmpty() ? f[2] : f[1];
                elements.putIfAbsent(dim + " " + property, dim);
            }
        }
        for (Map.Entry<String, Integer> e : elements.entrySet()) {
            String property = e.getKey().substring(2);
            String card = properties.getOrDefault(property, "PROPERTY");
            groups.put(e.getKey(), new NastranEntry("SEL_" + card, e.getValue(), card + " ID " + property));
            mesh.addEntities(e.getValue(), 1);
        }
    }

    private static String[] fields(String line) {
        if (line.startsWith("$")) {
            return new String[] {""};
        }
        if (line.contains(",")) {
            return Arrays.stream(line.split(",")).map(String::trim).toArray(String[]::new);
        }
        int width = line.length() > 0 && line.substring(0, Math.min(8, line.length())).trim().endsWith("*") ? 16 : 8;
        String[] f = new String[1 + Math.max(0, (line.length() - 8 + width - 1) / width)];
        for (int i = 0; i < f.length; i++) {
            int from = i == 0 ? 0 : 8 + (i - 1) * width;
            f[i] = line.substring(from, Math.min(line.length(), i == 0 ? 8 : from + width)).trim();
        }
        return f;
    }

    // A NASTRAN real: a blank field is 0; the exponent may stand without its E ("1.5-3"); one not read is NaN.
    private static double real(String s) {
        String r = s.toUpperCase().replace('D', 'E');
        r = r.indexOf('E') < 0 ? r.replaceFirst("(?<=[0-9.])([+-])", "E$1") : r;
        try {
            return r.isEmpty() ? 0 : Double.parseDouble(r);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    // The selection entries: the property groups of elements.
    public NastranEntry[] getNastranEntries() {
        return groups.values().toArray(new NastranEntry[0]);
    }
}
