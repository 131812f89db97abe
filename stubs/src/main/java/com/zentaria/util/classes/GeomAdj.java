// Stand-in for the Zentaria host's adjacency tables of a geometry: for each pair of entity dimensions, the adjacent entities of each entity.
package com.zentaria.util.classes;

public class GeomAdj {
    private final int[] counts;
    private final int[][][][] adjacency;
    private final int[] offsets;

    /**
     * counts[d]: the number of entities of dimension d; adjacency[from][to][row]: the (1-based) entities of dimension to
     * adjacent to the entity of dimension from whose number (1-based) plus offsets[from] is row (offset -1: row 0 holds
     * entity 1; offset 0: row 0 is unused).
     */
    public GeomAdj(int[] counts, int[][][][] adjacency, int[] offsets) {
        this.counts = counts;
        this.adjacency = adjacency;
        this.offsets = offsets;
    }

    public int count(int dim) {
        return counts[dim];
    }

    public int offset(int dim) {
        return offsets[dim];
    }

    /** The offset of the rows of the domains (the highest dimension). */
    public int getIndexOffset() {
        return offsets[offsets.length - 1];
    }

    public int[][] adjacency(int fromDim, int toDim) {
        return adjacency[fromDim][toDim];
    }

    public int[][] getAdjacency(int fromDim, int toDim) {
        return adjacency(fromDim, toDim);
    }

    public int[][] getAdjacencyMap(int fromDim, int toDim) {
        return adjacency(fromDim, toDim);
    }

    public int[] getAdjacentEntities(int fromDim, int toDim, int entity) {
        return adjacency[fromDim][toDim][entity + offsets[fromDim]];
    }
}
