// Stand-in for the Zentaria host's ECAD layer table: no file is parsed, so no table is made (ECADFile.getTable() is null) and it holds no layers.
package com.zentaria.ecad;

public class ECADTable {
    public enum LayerType {
        METAL, DIELECTRIC, DRILL, WIREBOND, OTHER
    }

    // One layer of the table.
    public static class Layer {
        private int id;
        private LayerType type;
        private String name;

        public int getId() { return id; }
        public LayerType getType() { return type; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public int[] getLayerIds() {
        return new int[0];
    }

    public Layer getLayer(int id) {
        return null;
    }

    public void setHeight(int id, double height) {
    }

    public void setElevation(int id, double elevation) {
    }

    // The host's stacking rule is not known to the stand-in: every elevation is 0.
    public static double[] computeElevations(boolean fullThickness, LayerType[] types, Double[] thickness, Integer[] importFlags) {
        return new double[types.length];
    }
}
