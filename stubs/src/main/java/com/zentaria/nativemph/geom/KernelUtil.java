// Stand-in for the Zentaria host's layer mapping helper of topological primitives: maps nothing, all side counts are 0.
package com.zentaria.nativemph.geom;

public class KernelUtil {
    public void setMatrices(int[][][][] matrices) {}
    public void setGeom(Geom geom) {}
    public void prepare() {}
    public int sideCount0() { return 0; }
    public int sideCount1() { return 0; }
    public int sideCount2() { return 0; }
    public int sideCount3() { return 0; }
    public void mapDomains(KernelUtil source, int[] map, int[] rule) {}
    public void mapBoundaries(KernelUtil source, int[] map, int[] sides, int[] edgeMap, int[] vertexMap) {}
    public void copyEdges(KernelUtil source, int[] map, int[] sides) {}
    public void mapNeighbors(KernelUtil source, int[] map, int[] entities) {}
    public void copySideNeighbors(KernelUtil source, int[] map, int[] entities) {}
}
