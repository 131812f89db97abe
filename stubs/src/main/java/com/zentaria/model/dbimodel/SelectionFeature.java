// Stand-in for the Zentaria host's selection feature: a named selection of the model (entities of one dimension of a geometry), possibly taken from a geometry sequence's selection.
package com.zentaria.model.dbimodel;

import com.zentaria.core.selection.SelectionBuilder;
import com.zentaria.model.operations.ISelectionOperation;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.PropSet;

public class SelectionFeature extends PropFeature {
    private final Selection entities = new Selection("entities");
    private String geomTag;
    private String modelTag;
    private GeomObjectSelectionFeature source;

    public SelectionFeature(String tag) {
        this(tag, new Op());
    }

    private SelectionFeature(String tag, Op op) {
        super(tag, op, null);
        entities.container = this;
        PropSet props = new PropSet("selection", "Selection");
        props.registerProp(SelectionBuilder.COLOR.createColorProp(props, this));
        props.registerProp(new IntProp("entitydim", "Geometric_entity_level", -1));
        op.props = props;
        setPropSet(props);
    }

    /** The selection's operation, as the host gives each named selection one. */
    private static final class Op implements ISelectionOperation {
        private PropSet props;

        @Override
        public String getID() {
            return "Selection";
        }

        @Override
        public PropSet getPropSet() {
            return props;
        }

        @Override
        public void setNoDependentUpdate(boolean noUpdate) {
        }
    }

    /** Gives the selection a new tag in its list. */
    public void tag(String newTag) {
        retag(newTag);
    }

    public int getDim() {
        return entities.getDim();
    }

    public int[] dimension() {
        return entities.dimension();
    }

    public int[] entities(int dim) {
        return entities.entities(dim);
    }

    /** The tag of the geometry sequence the selection is of. */
    public String geom() {
        return geomTag;
    }

    public GeomSequence getGeomSequence() {
        Model m = getModel();
        return m == null || geomTag == null || !m.geom().hasTag(geomTag) ? null : m.geom().get(geomTag);
    }

    /** The tag of the model component the selection is in. */
    @Override
    public String model() {
        return modelTag != null ? modelTag : super.model();
    }

    public void model(String modelTag) {
        this.modelTag = modelTag;
    }

    /** Locks the selection against changes in the host's GUI (the stand-in has none). */
    public void setLocked(boolean locked) {
    }

    /** The geometry sequence selection this selection is taken from, or null. */
    public void setSourceSelection(GeomObjectSelectionFeature source) {
        this.source = source;
        if (source != null && source.getGeom() != null) {
            geomTag = source.getGeom().tag();
        }
    }

    /** Marks the selection as needing an update from its source. */
    public void setDirty() {
        setEdited();
    }

    /** Takes the entities from the source selection (of the sequence's geometry). */
    public void updateSelection() {
        if (source == null) {
            return;
        }
        entities.init(source.getDim());
        if (source.getDim() >= 0) {
            entities.set(source.entities(source.getDim()));
        }
    }

    /** Makes the selection one of entities of the dimension of its geometry (the model's first one when none is set yet). */
    public void geom(int dim) {
        entities.init(dim);
        Model m = getModel();
        if (geomTag == null && m != null && m.geom().size() > 0) {
            geomTag = m.geom().get(0).tag();
        }
    }
}
