// Stand-in for the Zentaria host's ECAD geometry builder: builds no geometry; the no layers read give no components.
package com.zentaria.ecad;

import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.runnable.NativeTask;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.NamedPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ECADGeomBuilder {
    // The selection keys of a component: per grouping level, the entities (by dimension) under each key. None are built.
    public static class SelectionKeys {
        public void forEachKey(int level, Consumer<Map.Entry<String, int[][]>> action) {
        }

        public int[] getDimensions() {
            return new int[0];
        }
    }

    // One built component: its geometry and layers.
    public static class Component {
        private final ECADGeometry geometry;
        private final ECADTable.Layer layer;
        private final ECADTable.Layer secondLayer;
        private final SelectionKeys selectionKeys = new SelectionKeys();

        public Component(ECADGeometry geometry, ECADTable.Layer layer, ECADTable.Layer secondLayer) {
            this.geometry = geometry;
            this.layer = layer;
            this.secondLayer = secondLayer;
        }

        public ECADTable.Layer getLayer() { return layer; }
        public ECADTable.Layer getSecondLayer() { return secondLayer; }
        public SelectionKeys getSelectionKeys() { return selectionKeys; }

        public NamedPrimitive getLayerKey() {
            return new NamedPrimitive<>(layer == null ? -1 : layer.getId(), secondLayer == null ? -1 : secondLayer.getId());
        }

        @Override
        public String toString() {
            return String.valueOf(geometry);
        }
    }

    public static FlFileTypes.Type[] getFileFilters() {
        return FlFileTypes.ALL_ECAD_TYPES;
    }

    public static ECADGeometry buildCombined(ECADFile file, ECADFile.ECADProperties properties, List<ECADTable.Layer> layers, NativeTask task) {
        return new ECADGeometry(NativeObject.record("buildCombined", file, properties, layers.size()));
    }

    // No layers were read, so there are no components.
    public static List<Component> buildComponents(ECADFile file, ECADFile.ECADProperties properties, boolean is3d, NativeTask task) {
        return new ArrayList<>();
    }
}
