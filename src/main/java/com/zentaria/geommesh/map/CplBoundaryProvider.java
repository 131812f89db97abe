/*
 * Creates coupling operations from tags, returning null for any type other than COUPLING and for
 * tags outside the four handled IDs. SIMILARITY_EXTRUSION gives a CplBoundarySimilarity, EDGEMAP
 * gives an EdgeMap, and both POINTMAP1 and POINTMAP2 give a PointMap.
 */
package com.zentaria.geommesh.map;

import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.operations.cpl.CplOperationID;

public class CplBoundaryProvider implements IOperationProvider {
    public IOperation create(OperationType type, String tag) {
        if (!type.equals(OperationType.COUPLING)) {
            return null;
        } else {
            CplOperationID.ID id = CplOperationID.ID.get(tag);

            if (id == null) {

                return null;
            } else if (id.equals(CplOperationID.ID.SIMILARITY_EXTRUSION)) {
                return new CplBoundarySimilarity(id);
            } else if (id.equals(CplOperationID.ID.EDGEMAP)) {
                return new EdgeMap(id);
            } else if (id.equals(CplOperationID.ID.POINTMAP1)) {
                return new PointMap(id);
            } else {
                return id.equals(CplOperationID.ID.POINTMAP2) ? new PointMap(id) : null;
            }
        }
    }

    public String[] getAllowedSequenceOperations(OperationType type, ModelEntityList<?> entityList) {
        // The provider offers no sequence operations and returns null for every type.
        return null;
    }
}
