// Stand-in for the Zentaria host's layer associativity of layered primitives: holds the layer settings; maps nothing.
package com.zentaria.nativemph.geom;

public class LayerAssoc {
    public double[] layers;
    public boolean layerLeft;
    public boolean layerRight;
    public boolean layerTop;
    public boolean layerBottom;
    private int[][][][] assoc = new int[0][][][];

    public int[][][][] getAssoc() { return assoc; }
    public void setAssoc(int[][][][] assoc) { this.assoc = assoc; }
    public void setGeom(Geom geom) {}
    public void setEdges(Geom geom, int[] edges) {}
    public void setVertices(Geom geom, int[] vertices) {}
    public void setBoundaries(Geom geom, int[] boundaries) {}
    public void setDomains(Geom geom, int[] domains) {}
    public void mapVertices(LayerAssoc source, int[] map, int[] rule) {}
    public void mapDomains(LayerAssoc source, int[] map, int[] rule) {}
    public void mapBoundaries(LayerAssoc source, int[] map, int[] rule) {}
    public void mapEdges(LayerAssoc source, int[] map, int[] rule) {}
    public void mapSideBoundaries(LayerAssoc source, int[] map, int[] rule) {}
    public void mapSideEdges(LayerAssoc source, int[] map, int[] rule) {}
    public void mapLayerDomains(LayerAssoc source, int[] map, int[] top, int[] rule, int count) {}
    public void mapBoundaries(LayerAssoc source, int[] map, int[] sides, int[] edgeMap, int[] vertexMap) {}
    public void copyEdges(LayerAssoc source, int[] map, int[] sides) {}
    public void mapNeighbors(LayerAssoc source, int[] map, int[] entities) {}
    public void copySideNeighbors(LayerAssoc source, int[] map, int[] entities) {}
    public void prepare() {}
    public int sideCount0() { return 0; }
    public int sideCount1() { return 0; }
    public int sideCount2() { return 0; }
    public int sideCount3() { return 0; }
    public int[] getVertices() { return new int[0]; }
    public int[] getEdges() { return new int[0]; }
    public int[] getFaces() { return new int[0]; }
    public int[] getDomains() { return new int[0]; }

    @Override
    public String toString() {
        return "LayerAssoc(" + java.util.Arrays.toString(layers) + ", left=" + layerLeft + ", right=" + layerRight
                + ", top=" + layerTop + ", bottom=" + layerBottom + ")";
    }
}
