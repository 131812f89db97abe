/*
 * Defines a virtual meshing operation on domains of the model's full spatial dimension. It turns
 * the selected domains into the set of entities one dimension lower that bound them. It also
 * supplies the option key and flags that the shared single-selection build uses to create the
 * virtual geometry.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.classes.GeomAdj;

import java.util.HashSet;

public class VirtualOpMeshingDom
extends VirtualOpSingleSelection {
    public VirtualOpMeshingDom(String id) {
        super(id);
    }

    @Override
    public int[][] getAllowedSelectionEdims() {
        return new int[][]{{this.spatialDim}};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Domains_to_include"};
    }

    @Override
    String getIgnoreKey() {
        // In 3D the bounding entities are faces, so they go under "ignofac"; any other dimension,
        // such as 2D, uses "ignoedg".
        if (this.spatialDim == 3) {
            return "ignofac";
        }
        return "ignoedg";
    }

    @Override
    void applyOptions(GeomBuildOptions options) {
        // Unlike the edge and face variants, "ignoadj" is fixed to "on" here rather than read from
        // a feature property.
        options.setString("ignoadj", "on");
        options.setInt("keepformesh", 1);
    }

    @Override
    protected int[] getTargetEntities(Geom target, int[] domains) {
        // Collect the entities one dimension lower that are adjacent to the selected domains
        GeomAdj adj = target.getAdjacency(new int[][]{{this.spatialDim - 1}, {this.spatialDim}}, true);
        int[][] adjMap = adj.getAdjacencyMap(this.spatialDim, this.spatialDim - 1);
        int adjBase = adj.getIndexOffset();
        // The set removes entities shared by several domains: for domains 0 and 1 with adjMap rows
        // {1,2,3} and {3,4}, the result holds 1, 2, 3 and 4 once each, in the set's unspecified
        // order.
        HashSet<Integer> adjFaces = new HashSet<Integer>();
        for (int domainId : domains) {
            // Domain numbers are shifted by the adjacency's index offset to find their row in the
            // map.
            for (int faceId : adjMap[domainId + adjBase]) {
                adjFaces.add(faceId);
            }
        }
        int[] faces = new int[adjFaces.size()];
        int index = 0;
        for (Integer faceId : adjFaces) {
            faces[index++] = faceId;
        }
        return faces;
    }
}
