// Stand-in for the Zentaria host's geometry info: what a geometry (a kernel object) reports about its entities; the stand-in's kernel objects report counts, the coordinates and edge ends their calls gave, and no adjacency.
package com.zentaria.model.dbimodel;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.util.classes.GeomAdj;

public class GeomInfoBase {
    protected final Geom geom;
    private final int sdim;

    public GeomInfoBase(Geom geom, int sdim) {
        this.geom = geom;
        this.sdim = sdim;
    }

    /** The numbers of entities per dimension. */
    public int[] getNEntities() {
        int[] n = geom == null ? new int[0] : geom.getNEntities();
        return n.length > sdim ? n : java.util.Arrays.copyOf(n, sdim + 1);
    }

    public int getNDomains() {
        return getNEntities()[sdim];
    }

    /** The vertex coordinates, one row per coordinate. */
    public double[][] getVertexCoord() {
        double[][] c = geom == null ? new double[0][] : geom.getCoordinates();
        return c.length == 0 ? new double[sdim][getNEntities()[0]] : c;
    }

    public double[][] getVertexCoordReference() {
        return getVertexCoord();
    }

    public double[] getBoundingBox() {
        return geom == null ? new double[2 * sdim] : geom.getBoundingBox(true);
    }

    /** The adjacency tables (no adjacent entities known to the stand-in). */
    public GeomAdj getGeomAdj() {
        int[] n = getNEntities();
        int[][][][] adj = new int[sdim + 1][sdim + 1][][];
        for (int from = 0; from <= sdim; from++) {
            for (int to = 0; to <= sdim; to++) {
                adj[from][to] = new int[n[from]][0];
            }
        }
        return new GeomAdj(n, adj, -1);
    }

    /** For each entity of dimension from, the adjacent entities of dimension to. */
    public int[][] getAdj(int from, int to) {
        return getGeomAdj().adjacency(from, to);
    }

    public int[] getAdj(int from, int to, int entity) {
        int[][] a = getAdj(from, to);
        return entity >= 1 && entity <= a.length ? a[entity - 1] : new int[0];
    }
}
