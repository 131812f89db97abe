// Stand-in for the Zentaria host's ECAD file reader: parses no format; checks the file is there and records the calls, reading no layers.
package com.zentaria.ecad;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.runnable.NativeTask;
import com.zentaria.nativeutil.runnable.TaskResource;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ECADFile implements TaskResource {
    // The import settings of an ECAD file.
    public static class ECADProperties {
        public enum Grouping {
            ALL
        }

        private final boolean margin;

        public ECADProperties(boolean margin) {
            this.margin = margin;
        }

        public Grouping getGrouping() {
            return Grouping.ALL;
        }

        @Override
        public String toString() {
            return "ECADProperties(margin=" + margin + ")";
        }
    }

    // No header is read: the scale of the file's unit in meters is unknown (0).
    public double metricScale;
    private final ECADProperties properties;
    private final List<String> calls = new ArrayList<>();

    protected ECADFile(String record, ECADProperties properties) {
        this.properties = properties;
        calls.add(record);
    }

    public static ECADFile create(FlFileTypes.Type type, File file, ECADProperties properties, int sdim, UnitConverter converter) {
        if (file == null || !file.isFile()) {
            throw new FlException("File_not_found").addParameterPair("file", file == null ? null : file.getPath());
        }
        return new ECADFile(NativeObject.record("ECADFile.create", type, file.getAbsolutePath(), properties, sdim), properties);
    }

    public ECADProperties getProperties() { return properties; }
    public void setTask(NativeTask task) {}
    public void readHeader() { calls.add("readHeader()"); }
    public void read() { calls.add("read()"); }

    // Nothing is parsed: no layer table, unit, warnings or unknown elements.
    public ECADTable getTable() { return null; }
    public String getUnitName() { return ""; }
    public String getUnknownElement() { return null; }
    public String[] getWarnings() { return new String[0]; }
    public CoordinateWarning[] getCoordinateWarnings() { return new CoordinateWarning[0]; }

    @Override
    public String toString() {
        return String.join(".", calls);
    }
}
