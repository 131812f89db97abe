// Stand-in for the Zentaria host's ECAD layer table: the layers read from a file, with their heights and elevations.
package com.zentaria.ecad;

import java.util.ArrayList;
import java.util.List;

public class ECADTable {
    public enum LayerType {
        METAL, DIELECTRIC, DRILL, WIREBOND, OTHER
    }

    // One layer of the table.
    public static class Layer {
        private final int id;
        private final LayerType type;
        private String name;
        private double height;
        private double elevation;

        Layer(int id, LayerType type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        public int getId() { return id; }
        public LayerType getType() { return type; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    private final List<Layer> layers = new ArrayList<>();

    public int[] getLayerIds() {
        return layers.stream().mapToInt(Layer::getId).toArray();
    }

    public Layer getLayer(int id) {
        for (Layer layer : layers) {
            if (layer.id == id) return layer;
        }
        return null;
    }

    public void setHeight(int id, double height) {
        getLayer(id).height = height;
    }

    public void setElevation(int id, double elevation) {
        getLayer(id).elevation = elevation;
    }

    // The host's stacking rule is not known to the stand-in: every elevation is 0.
    public static double[] computeElevations(boolean fullThickness, LayerType[] types, Double[] thickness, Integer[] importFlags) {
        return new double[types.length];
    }
}
