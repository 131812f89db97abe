/*
 * Routes geometry requests to the shared operation registry, which either lists the operation IDs
 * allowed in a sequence or creates an operation from an ID; both methods return null for any
 * operation type other than geometry.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IOperationProvider;
import com.zentaria.model.operations.OperationType;

public class GeomOperationProvider implements IOperationProvider
{
  public String[] getAllowedSequenceOperations(OperationType type, ModelEntityList<?> container)
  {
    if (!type.equals(OperationType.GEOMETRY))
      return null;

    // The container's owner is cast to a geometry sequence, so any other owner throws
    // ClassCastException.
    return GeomOperationID.ID.getAllowedOperations( (GeomSequence) container.getContainer());
  }

  public IOperation create(OperationType type, String operationID)
  {
    if (!type.equals(OperationType.GEOMETRY))
     return null;
    
    return GeomOperationID.ID.createOperation(operationID);
  }
  
}
