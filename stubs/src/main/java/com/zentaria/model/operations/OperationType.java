// Stand-in for the Zentaria host's kinds of sequence operations that providers make.
package com.zentaria.model.operations;

public enum OperationType {
    GEOMETRY, MESH, MESHDATA, MESHEXPORT, COUPLING
}
