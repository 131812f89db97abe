// Stand-in for the Zentaria host's coupling operator feature: its values, selection and map features (made by the plug-in's coupling operation providers).
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.operations.cpl.ICplOperation;

public class Cpl extends PropFeature {
    private final PropFeatureList<Cpl> features = new PropFeatureList<Cpl>("feature", this) {
        @Override
        protected Cpl newFeature(String tag, String operationId) {
            return new Cpl(tag, createOperation(OperationType.COUPLING, operationId));
        }

        @Override
        protected void initFeature(Cpl feature) {
            ICplOperation op = (ICplOperation) feature.getOperation();
            op.initialize(feature);
            feature.setPropSet(op.getPropSet());
            op.postCreateInitGUI(feature);
        }
    };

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

    /** The name by which the operator is known in messages. */
    public String accessGetIdentifier() {
        return tag();
    }

    /** The scope prefix of names in the operator's expressions. */
    public String shortScopeDot() {
        return scopeDot();
    }
}
