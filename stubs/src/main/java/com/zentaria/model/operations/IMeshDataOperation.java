// Stand-in for the Zentaria host's mesh data operation: the host initialises it for a mesh sequence's data node and reads its property set.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.MeshSequence;

public interface IMeshDataOperation extends IOperation {
    void initialize(MeshSequence sequence);
}
