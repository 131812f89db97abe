// Stand-in for the Zentaria host's sketch constraint handler: solves nothing; keeps the properties set on it and hands them back.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.GeomBuildOptions;

import java.util.HashMap;
import java.util.Map;

public class CGHandler {
    private final Map<String, GeomBuildOptions> stored = new HashMap<>();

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
    public void createFeature(int id, String operationId, int parentId) { store("feature", id, new GeomBuildOptions().set("operation", operationId)); }
    public void initializeFeature(int id, int type) {}
    public void initActive(int id, boolean active, int parentId) {}
    public void updateActive(int id, boolean active, int parentId) {}
    public void setBuildState(int id, boolean inBuild, int parentId) {}
    public void setChildren(int[] children, int id) {}
    public boolean isAfterBuildDataMissing(int id) { return !stored.containsKey("build:" + id); }

    public void setProperties(int id, GeomBuildOptions options, int parentId) { store("props", id, options); }
    public void getProperties(int id, GeomBuildOptions options, int parentId) { fetch("props", id, options); }
    public void setFeatureProperties(int id, GeomBuildOptions options, int parentId) { store("featureprops", id, options); }
    public void getFeatureProperties(int id, GeomBuildOptions options, int parentId) { fetch("featureprops", id, options); }
    public void setObjectProperties(int id, GeomBuildOptions options, int parentId) { store("objectprops", id, options); }
    public void getObjectProperties(int id, GeomBuildOptions options, int parentId) { fetch("objectprops", id, options); }
    public void setSymbolProperties(int id, GeomBuildOptions options, boolean flag) { store("symbol", id, options); }
    public boolean getSymbolProperties(int id, GeomBuildOptions options) { return fetch("symbol", id, options); }

    public void build(int id, int[][] edgePairs, int[][] vertexPairs, com.zentaria.nativejni.geom.Geom[] geoms, int priority,
                      GeomBuildOptions afterBuildData, int parentId) {
        store("build", id, afterBuildData);
    }

    public void transferBuildData(int id, int[][] outAssoc, int[][] sketchAssoc, com.zentaria.nativejni.geom.Geom[] geoms, int mode,
                                  GeomBuildOptions data, int parentId) {
        store("build", id, data);
    }

    public void transferConstrStatus(int id, int parentId, int mode, GeomBuildOptions status) {}
    public void getConstraintStatus(int id, int parentId, int mode, GeomBuildOptions status) {}
}
