// Stand-in for the Zentaria host's list of problems (warnings, errors) of a geometry feature.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class GeomProblemFeatureList extends GeomFeatureList<GeomFeature> {
    public GeomProblemFeatureList(ModelEntity container) {
        super("problem", container);
    }

    @Override
    protected GeomFeature newFeature(String tag, String operationId) {
        IOperation op = createOperation(OperationType.GEOMETRY, operationId);
        if (!(op instanceof IGeomOperation)) {
            throw new FlException("Unknown_operation_X#" + operationId).addParameterPair("operation", operationId);
        }
        return new GeomProblemFeature(tag, (IGeomOperation) op, operationId);
    }

    /** The tags of the warnings in the list. */
    public String[] warningNames() {
        return names("GeomWarning");
    }

    /** The tags of the errors in the list. */
    public String[] errorNames() {
        return names("GeomError");
    }

    private String[] names(String kind) {
        List<String> names = new ArrayList<>();
        for (PropFeature f : this) {
            if (f.getOperationID() != null && f.getOperationID().startsWith(kind)) {
                names.add(f.tag());
            }
        }
        return names.toArray(new String[0]);
    }
}
