// Stand-in for the Zentaria host's mesh export operation: the host initialises it for a sequence's export node and asks it to write a file.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.MeshExport;
import com.zentaria.model.dbimodel.MeshSequence;

public interface IMeshExportOperation extends IOperation {
    String getDescription();

    void initialize(MeshSequence sequence, MeshExport export);

    /** Writes the sequence's mesh to the file; returns the file name written. */
    String export(String filename);
}
