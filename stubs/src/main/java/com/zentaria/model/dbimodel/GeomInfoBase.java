// Stand-in for the Zentaria host's geometry info: what a geometry (a kernel object) reports about its entities; the stand-in's kernel objects report counts, the coordinates and edge ends their calls gave, and the adjacency of edges and their end vertices.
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

    /**
     * The adjacency tables, laid out as the plug-in reads them: a domain's row is its number less one, an entity of a
     * lower dimension has its row at its number (row 0 unused). The stand-in knows the adjacency of edges and their end
     * vertices (the geometry's edge ends), both ways; other entities have no adjacent entities known.
     */
    public GeomAdj getGeomAdj() {
        int[] n = getNEntities();
        int[] offsets = new int[sdim + 1];
        offsets[sdim] = -1;
        int[][][][] adj = new int[sdim + 1][sdim + 1][][];
        for (int from = 0; from <= sdim; from++) {
            for (int to = 0; to <= sdim; to++) {
                adj[from][to] = new int[n[from] + 1 + offsets[from]][0];
            }
        }
        int[][] se = geom == null || sdim < 1 ? new int[2][0] : geom.getStartEnd();
        for (int e = 1; e <= se[0].length && e <= n[1]; e++) {
            for (int v : new int[] {se[0][e - 1], se[1][e - 1]}) {
                if (v >= 1 && v <= n[0] && !contains(adj[1][0][e + offsets[1]], v)) {
                    adj[1][0][e + offsets[1]] = append(adj[1][0][e + offsets[1]], v);
                    adj[0][1][v + offsets[0]] = append(adj[0][1][v + offsets[0]], e);
                }
            }
        }
        return new GeomAdj(n, adj, offsets);
    }

    private static boolean contains(int[] a, int x) {
        return java.util.Arrays.stream(a).anyMatch(y -> y == x);
    }

    private static int[] append(int[] a, int x) {
        int[] b = java.util.Arrays.copyOf(a, a.length + 1);
        b[a.length] = x;
        return b;
    }

    /** For each entity of dimension from, the adjacent entities of dimension to (rows as in getGeomAdj). */
    public int[][] getAdj(int from, int to) {
        return getGeomAdj().adjacency(from, to);
    }

    public int[] getAdj(int from, int to, int entity) {
        GeomAdj adj = getGeomAdj();
        return entity >= 1 && entity <= adj.count(from) ? adj.getAdjacentEntities(from, to, entity) : new int[0];
    }
}
