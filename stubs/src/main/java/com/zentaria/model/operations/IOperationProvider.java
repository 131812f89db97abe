// Stand-in for the Zentaria host's operation provider: a plug-in names and makes the operations of a sequence.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.ModelEntityList;

public interface IOperationProvider {
    String[] getAllowedSequenceOperations(OperationType type, ModelEntityList<?> container);

    IOperation create(OperationType type, String operationID);
}
