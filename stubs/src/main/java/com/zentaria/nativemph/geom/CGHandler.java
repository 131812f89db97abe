// Stand-in for the Zentaria host's sketch constraint handler: solves nothing; keeps the properties set on it, hands them back, and records each call per feature.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CGHandler {
    private final Map<String, GeomBuildOptions> stored = new HashMap<>();
    private final Map<Integer, Map<String, String>> calls = new HashMap<>();

    // Notes the call with the values it was given, as they are now (the latest call of each name per feature id).
    private void note(int id, String call, Object... args) {
        StringBuilder b = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            String a = Arrays.deepToString(new Object[] {args[i]});
            b.append(i > 0 ? ", " : "").append(a, 1, a.length() - 1);
        }
        calls.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(call, b.append(')').toString());
    }

    /** The calls made for a feature id, the latest of each name, in the order the names first came. */
    public String[] record(int id) {
        return calls.getOrDefault(id, new LinkedHashMap<>()).values().toArray(new String[0]);
    }

    private void store(String kind, int id, GeomBuildOptions options) {
        stored.put(kind + ":" + id, new GeomBuildOptions(options));
    }

    // Copies what was stored under kind and id into options; false when nothing was stored.
    private boolean fetch(String kind, int id, GeomBuildOptions options) {
        GeomBuildOptions s = stored.get(kind + ":" + id);
        if (s == null) {
            return false;
        }
        options.putAll(s);
        return true;
    }

    public boolean hasFeature(int id, int parentId) { return stored.containsKey("feature:" + id); }
    public void createFeature(int id, String operationId, int parentId) {
        store("feature", id, new GeomBuildOptions().set("operation", operationId));
        note(id, "createFeature", operationId, parentId);
    }
    public void initializeFeature(int id, int type) { note(id, "initializeFeature", type); }
    public void initActive(int id, boolean active, int parentId) { note(id, "initActive", active, parentId); }
    public void updateActive(int id, boolean active, int parentId) { note(id, "updateActive", active, parentId); }
    public void setBuildState(int id, boolean inBuild, int parentId) { note(id, "setBuildState", inBuild, parentId); }
    public void setChildren(int[] children, int id) { note(id, "setChildren", children); }
    public boolean isAfterBuildDataMissing(int id) { return !stored.containsKey("build:" + id); }

    public void setProperties(int id, GeomBuildOptions options, int parentId) { store("props", id, options); note(id, "setProperties", options, parentId); }
    public void getProperties(int id, GeomBuildOptions options, int parentId) { fetch("props", id, options); }
    public void setFeatureProperties(int id, GeomBuildOptions options, int parentId) { store("featureprops", id, options); note(id, "setFeatureProperties", options, parentId); }
    public void getFeatureProperties(int id, GeomBuildOptions options, int parentId) { fetch("featureprops", id, options); }
    public void setObjectProperties(int id, GeomBuildOptions options, int parentId) { store("objectprops", id, options); note(id, "setObjectProperties", options, parentId); }
    public void getObjectProperties(int id, GeomBuildOptions options, int parentId) { fetch("objectprops", id, options); }
    public void setSymbolProperties(int id, GeomBuildOptions options, boolean flag) { store("symbol", id, options); note(id, "setSymbolProperties", options, flag); }
    public boolean getSymbolProperties(int id, GeomBuildOptions options) { return fetch("symbol", id, options); }

    public void build(int id, int[][] edgePairs, int[][] vertexPairs, com.zentaria.nativejni.geom.Geom[] geoms, int priority,
                      GeomBuildOptions afterBuildData, int parentId) {
        store("build", id, afterBuildData);
        note(id, "build", edgePairs, vertexPairs, geoms.length, priority, parentId);
    }

    public void transferBuildData(int id, int[][] outAssoc, int[][] sketchAssoc, com.zentaria.nativejni.geom.Geom[] geoms, int mode,
                                  GeomBuildOptions data, int parentId) {
        store("build", id, data);
        note(id, "transferBuildData", outAssoc, sketchAssoc, geoms.length, mode, data, parentId);
    }

    public void transferConstrStatus(int id, int parentId, int mode, GeomBuildOptions status) { note(id, "transferConstrStatus", parentId, mode, status); }
    public void getConstraintStatus(int id, int parentId, int mode, GeomBuildOptions status) { note(id, "getConstraintStatus", parentId, mode); }
}
