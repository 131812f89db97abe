// Stand-in for the Zentaria host's data file readers: text tables and sectionwise files.
package com.zentaria.util.methods;

import com.zentaria.util.exceptions.FlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class FlFileUtil {
    public static BufferedReader openReader(File file) throws IOException {
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * The rows of a text table (cells separated by commas, semicolons, tabs or spaces), each cut to columns cells.
     * Lines starting with % or # are skipped if skipComments. More than maxLines rows is refused with tooLargeKey.
     * Returns null for a row with too few cells (fewer than columns, or other than columns if exactColumns)
     * or, if numeric, for a cell that is not a number.
     */
    public static String[][] readSpreadsheet(File file, int columns, int maxLines, boolean skipComments, boolean numeric,
            String tooLargeKey, boolean exactColumns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader r = openReader(file)) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || skipComments && (line.startsWith("%") || line.startsWith("#"))) {
                    continue;
                }
                String[] cells = line.split("\\s*[,;\\t]\\s*|\\s+");
                if (cells.length < columns || exactColumns && cells.length != columns) {
                    return null;
                }
                String[] row = new String[columns];
                System.arraycopy(cells, 0, row, 0, columns);
                if (numeric) {
                    for (String c : row) {
                        try {
                            Double.parseDouble(c);
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }
                }
                if (rows.size() == maxLines) {
                    throw new FlException(tooLargeKey);
                }
                rows.add(row);
            }
        }
        return rows.toArray(new String[0][]);
    }

    /**
     * Reads a sectionwise file: sections start with a line "% Title". The coordinate section ("Coordinates") fills data
     * with one list per coordinate column (leaving out the columns in skipColumns); the element section ("Elements")
     * fills edges with one list per index column. header gets, per section, its row and column counts.
     */
    public static void readSectionwise(File file, int[] skipColumns, ArrayList<ArrayList<Double>> data,
            ArrayList<ArrayList<Integer>> header, ArrayList<ArrayList<Integer>> edges) throws IOException {
        String section = "";
        ArrayList<Integer> counts = null;
        try (BufferedReader r = openReader(file)) {
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("%")) {
                    section = line.substring(1).trim().toLowerCase();
                    counts = new ArrayList<>();
                    counts.add(0);
                    counts.add(0);
                    header.add(counts);
                    continue;
                }
                if (line.isEmpty() || counts == null) {
                    continue;
                }
                String[] cells = line.split("\\s*[,;\\t]\\s*|\\s+");
                counts.set(0, counts.get(0) + 1);
                counts.set(1, cells.length);
                try {
                    if (section.startsWith("coordinates")) {
                        int k = 0;
                        for (int c = 0; c < cells.length; c++) {
                            if (!contains(skipColumns, c)) {
                                if (data.size() <= k) {
                                    data.add(new ArrayList<>());
                                }
                                data.get(k++).add(Double.parseDouble(cells[c]));
                            }
                        }
                    } else if (section.startsWith("elements")) {
                        for (int c = 0; c < cells.length; c++) {
                            if (edges.size() <= c) {
                                edges.add(new ArrayList<>());
                            }
                            edges.get(c).add(Integer.parseInt(cells[c]));
                        }
                    }
                } catch (NumberFormatException e) {
                    throw new FlException("Format_of_data_file_is_not_correct");
                }
            }
        }
    }

    private static boolean contains(int[] a, int x) {
        for (int v : a) {
            if (v == x) {
                return true;
            }
        }
        return false;
    }
}
