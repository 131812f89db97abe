// Stand-in for the Zentaria host's coupling operator feature: its values, selections (of the entity level their filters allow) and map features (made by the plug-in's coupling operation providers); the model's list of operators.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.operations.cpl.ICplOperation;
import com.zentaria.model.selections.GeometrySelectionFilter;

public class Cpl extends PropFeature {
    /** The model's coupling operators: each is made on the boundaries of one geometry sequence. */
    public static class List extends PropFeatureList<Cpl> {
        private GeomSequence geom;

        public List(ModelEntity container) {
            super("cpl", container);
        }

        /** Makes an operator with the operation of the id, whose source is a selection of boundaries of the sequence. */
        public Cpl create(String tag, String operationId, GeomSequence geom) {
            this.geom = geom;
            return create(tag, operationId);
        }

        @Override
        protected Cpl newFeature(String tag, String operationId) {
            Cpl f = new Cpl(tag, createOperation(OperationType.COUPLING, operationId));
            f.selection().setSelectionFilter(new GeometrySelectionFilter(geom, new int[] {geom.getSDim() - 1}));
            return f;
        }

        @Override
        protected void initFeature(Cpl feature) {
            init(feature);
        }
    }

    private final PropFeatureList<Cpl> features = new PropFeatureList<Cpl>("feature", this) {
        /** The map operations that the operator's operation allows under it. */
        @Override
        public String[] allowedOperations(OperationType type) {
            return ((ICplOperation) getOperation()).getAllowedSubOperations();
        }

        @Override
        protected Cpl newFeature(String tag, String operationId) {
            return new Cpl(tag, createOperation(OperationType.COUPLING, operationId));
        }

        @Override
        protected void initFeature(Cpl feature) {
            init(feature);
        }
    };

    /** What the host does with a new operator or map feature: the operation initialises it, its property set is linked. */
    static void init(Cpl feature) {
        ICplOperation op = (ICplOperation) feature.getOperation();
        op.initialize(feature);
        feature.setPropSet(op.getPropSet());
        op.postCreateInitGUI(feature);
    }

    public Cpl(String tag, IOperation operation) {
        super(tag, operation);
    }

    /** The operator's map features. */
    public PropFeatureList<Cpl> feature() {
        return features;
    }

    @Override
    public PropFeatureList<Cpl> getFeature() {
        return features;
    }

    /** A selection of the operator: of the one entity dimension that its filter allows (boundaries, edges, points). */
    @Override
    public Selection selection(String name) {
        Selection s = super.selection(name);
        int[] dims = s.getSelectionFilter() == null ? new int[0] : s.getSelectionFilter().getAllowedEDims();
        if (s.getDim() < 0 && dims.length == 1) {
            s.init(dims[0]);
        }
        return s;
    }

    /** The name by which the operator is known in messages. */
    public String accessGetIdentifier() {
        return tag();
    }

    /** The scope prefix of names in the operator's expressions. */
    public String shortScopeDot() {
        return scopeDot();
    }
}
