// Stand-in for the Zentaria host's mesh export node of a mesh sequence: holds the export operation's values.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshExportOperation;

public class MeshExport extends PropFeature {
    public MeshExport(String tag, IMeshExportOperation operation) {
        super(tag, operation);
    }
}
