/*
 * Defines a virtual meshing operation on selected vertices, registering them under "ignovtx".
 * Unlike the edge, face and domain variants, it sets no "ignoadj" option, only "keepformesh".
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.nativeutil.GeomBuildOptions;

public class VirtualOpMeshingVtx
extends VirtualOpSingleSelection {
    public VirtualOpMeshingVtx(String id) {
        super(id);
    }

    @Override
    void applyOptions(GeomBuildOptions options) {
        options.setInt("keepformesh", 1);
    }

    @Override
    public int[][] getAllowedSelectionEdims() {
        return new int[][]{{0}};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Vertices_to_include"};
    }

    @Override
    String getIgnoreKey() {
        return "ignovtx";
    }
}
