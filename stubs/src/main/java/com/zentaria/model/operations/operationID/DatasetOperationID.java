// Stand-in for the Zentaria host's dataset operation ids.
package com.zentaria.model.operations.operationID;

public enum DatasetOperationID {
    FILTER
}
