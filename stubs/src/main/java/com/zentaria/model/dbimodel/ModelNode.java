// Stand-in for the Zentaria host's model node (a model or a component of one): its kind, unit converter and mesh sequences.
package com.zentaria.model.dbimodel;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.data.Node;

public class ModelNode extends ModelEntity {
    private final MeshList<MeshSequence> mesh = new MeshList<>(this);
    private final UnitConverter converter = new UnitConverter();
    private MODEL_NODE_TYPES modelType = MODEL_NODE_TYPES.STANDARD;
    private final Node node = new Node("model");

    public ModelNode(String tag) {
        super(tag);
    }

    public MeshList<MeshSequence> mesh() {
        return mesh;
    }

    public MODEL_NODE_TYPES getModelType() {
        return modelType;
    }

    public void setModelType(MODEL_NODE_TYPES modelType) {
        this.modelType = modelType;
    }

    /** The node's unit converter (lengths in m, angles in deg). */
    public UnitConverter getConverter() {
        return converter;
    }

    public UnitConverter getStoredConverter() {
        return converter;
    }

    /** The first geometry sequence of the node's model, or null. */
    public GeomSequence getGeom() {
        Model m = getModel();
        return m == null || m.geom().size() == 0 ? null : m.geom().get(0);
    }

    /** The node's data in the model tree. */
    public Node getNode() {
        return node;
    }

    /** Notes that the node changed. */
    public void touch() {
    }

    /** Brings the node's frames up to date with its settings. */
    public void updateFrames() {
    }

    /** Sets the shape order of the node's physics (the stand-in's models have none). */
    public void sorder(String order) {
        node.dSet("sorder", order);
    }
}
