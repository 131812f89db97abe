// Stand-in for the Zentaria host's count of auxiliary vertices and edges that a curve adds.
package com.zentaria.util.classes;

public class AuxEntityCount {
    public final int numVertices;
    public final int numEdges;

    public AuxEntityCount(int numVertices, int numEdges) {
        this.numVertices = numVertices;
        this.numEdges = numEdges;
    }
}
