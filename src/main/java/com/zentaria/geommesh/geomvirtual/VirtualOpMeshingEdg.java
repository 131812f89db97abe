/*
 * Defines a virtual meshing operation on selected edges, adding a boolean property for including
 * adjacent vertices and passing its value into the geometry build options.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;

public class VirtualOpMeshingEdg
extends VirtualOpSingleSelection {
    public VirtualOpMeshingEdg(String id) {
        super(id);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo sinfo) {
        PropSet propSet = super.createPropSet(sinfo);
        // Defaults to true; applyOptions reads the value back as a string.
        propSet.registerProp(new BooleanProp("includevtx", "Include_adjacent_vertices", true));
        return propSet;
    }

    @Override
    public int[][] getAllowedSelectionEdims() {
        return new int[][]{{1}};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Edges_to_include"};
    }

    @Override
    String getIgnoreKey() {
        return "ignoedg";
    }

    @Override
    void applyOptions(GeomBuildOptions options) {
        // The property's string value goes straight into "ignoadj", so that setting decides this
        // option on every build.
        options.setString("ignoadj", this.feature.getString("includevtx"));
        options.setInt("keepformesh", 1);
    }

    @Override
    protected FeatureGroupInfo getSnapshotForFeature() {
        FeatureGroupInfo fgi = super.getSnapshotForFeature();
        // Adds the property to the feature's GUI group so it is shown next to the edge selection.
        fgi.addItemName("includevtx");
        return fgi;
    }
}
