// Stand-in for the Zentaria host's sketch snapshot data: a feature's sketch state (named values, ids, build state, child snapshots) as handed to the constraint handler.
package com.zentaria.model.dbimodel;

import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SketchSnapshotData {
    /** The snapshots of a sequence's features, by feature id. */
    public static class Snapshot {
        private final Map<Integer, SketchSnapshotData> byId = new LinkedHashMap<>();

        /** The snapshot of the feature with the id, or null. */
        public SketchSnapshotData getById(int id, int parentId) {
            return byId.get(id);
        }

        /** A new, empty snapshot of the feature with the id in place of the old one (the host takes one before each build). */
        SketchSnapshotData renew(int id) {
            byId.remove(id);
            return getOrCreate(id);
        }

        SketchSnapshotData getOrCreate(int id) {
            return byId.computeIfAbsent(id, i -> {
                SketchSnapshotData d = new SketchSnapshotData();
                d.setId(i);
                return d;
            });
        }
    }

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<SketchSnapshotData> children = new ArrayList<>();
    private int id;
    private int parentId = -1;
    private String operationID;
    private boolean featureActive = true;
    private boolean inBuildState;
    private GeomBuildOptions afterBuildData;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getOperationID() {
        return operationID;
    }

    public void setOperationID(String operationID) {
        this.operationID = operationID;
    }

    /** The feature's label in the sketch (drawn by the host; the stand-in draws nothing). */
    public void setLabel(String label) {
    }

    public boolean isFeatureActive() {
        return featureActive;
    }

    public void setFeatureActive(boolean featureActive) {
        this.featureActive = featureActive;
    }

    public boolean inBuildState() {
        return inBuildState;
    }

    public void setInBuildState(boolean inBuildState) {
        this.inBuildState = inBuildState;
    }

    public GeomBuildOptions getAfterBuildData() {
        return afterBuildData;
    }

    public void setAfterBuildData(GeomBuildOptions afterBuildData) {
        this.afterBuildData = afterBuildData;
    }

    // ---- children -----------------------------------------------------------------------------

    public int getNumChildren() {
        return children.size();
    }

    public SketchSnapshotData getChild(int index) {
        return children.get(index);
    }

    /** Makes the children match the ids: snapshots of ids no longer there are removed, new ids get one. */
    public void addRemoveChildren(IntList ids) {
        List<SketchSnapshotData> kept = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            SketchSnapshotData found = null;
            for (SketchSnapshotData c : children) {
                if (c.id == ids.get(i)) {
                    found = c;
                }
            }
            if (found == null) {
                found = new SketchSnapshotData();
                found.setId(ids.get(i));
                found.setParentId(id);
            }
            kept.add(found);
        }
        children.clear();
        children.addAll(kept);
    }

    // ---- values -------------------------------------------------------------------------------

    /** Sets a value: a text, an array or matrix of numbers, or what the constraint handler returned. */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    public void set(String name, boolean value) {
        values.put(name, value ? 1 : 0);
    }

    public void set(String name, int value) {
        values.put(name, value);
    }

    public void set(String name, double value) {
        values.put(name, value);
    }

    private Object get(String name) {
        if (!values.containsKey(name)) {
            throw new FlException("Unknown_snapshot_value_X#" + name).addParameterPair("name", name);
        }
        return values.get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : ((Number) v).intValue() != 0;
    }

    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    public int[] getIntArray(String name) {
        return (int[]) get(name);
    }

    public double[] getDoubleArray(String name) {
        Object v = get(name);
        if (v instanceof int[]) {
            int[] a = (int[]) v;
            double[] d = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                d[i] = a[i];
            }
            return d;
        }
        return v == null ? null : ((double[]) v).clone(); // a copy, as the host hands values out
    }

    public int[][] getIntMatrix(String name) {
        return (int[][]) get(name);
    }

    public double[][] getDoubleMatrix(String name) {
        return (double[][]) get(name);
    }
}
