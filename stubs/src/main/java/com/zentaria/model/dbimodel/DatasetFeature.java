// Stand-in for the Zentaria host's dataset of a model's results. The stand-in computes no solutions, so a dataset holds no mesh.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.util.exceptions.FlException;

public class DatasetFeature extends PropFeature {
    private final String sourceGeometry;

    public DatasetFeature(String tag, IOperation operation, String sourceGeometry) {
        super(tag, operation);
        this.sourceGeometry = sourceGeometry;
    }

    /** The tag of the geometry whose mesh part the dataset comes from. */
    public String getMeshPartSourceGeometry() {
        return sourceGeometry;
    }

    /** The dataset's mesh: refused, there is no solution data. */
    public Mesh createMesh(int index) {
        throw new FlException("No_solution_data_available");
    }

    public SelectionSerializable[] getSelections() {
        return new SelectionSerializable[0];
    }
}
