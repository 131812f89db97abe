// Stand-in for the Zentaria host's entity map between layered primitives: no geometry is computed, so it maps no entities.
package com.zentaria.nativemph.geom;

public class GeomEntityMap {
    public int[] getVertices() { return new int[0]; }
    public int[] getEdges() { return new int[0]; }
    public int[] getFaces() { return new int[0]; }
    public int[] getDomains() { return new int[0]; }
}
