// Stand-in for the Zentaria host's geometry info of a sequence's current geometry, with the entity tables meshing uses.
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.util.classes.GeomAdj;

public class GeomInfo extends GeomInfoBase {
    public GeomInfo(Geom geom, int sdim) {
        super(geom, sdim);
    }

    public GeomAdj getGeomAdjMesh() {
        return getGeomAdj();
    }

    public int[][] getAdjMesh(int from, int to) {
        return getAdj(from, to);
    }

    public int[] getAdjMesh(int from, int to, int entity) {
        return getAdj(from, to, entity);
    }

    public double[][] getVertexCoordMesh() {
        return getVertexCoord();
    }

    /** The start and end vertices of the edges (numbered from 1; 0 where the calls that made the geometry gave none). */
    public int[][] getStartEndMesh() {
        return geom == null ? new int[2][getNEntities().length > 1 ? getNEntities()[1] : 0] : geom.getStartEnd();
    }
}
