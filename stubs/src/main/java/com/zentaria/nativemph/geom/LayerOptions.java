// Stand-in for the Zentaria host's layer options of circles, cones and cylinders: holds the settings; computes no layer associativity.
package com.zentaria.nativemph.geom;

public class LayerOptions {
    public double[] layers;
    public boolean layerSide;
    public boolean layerTop;
    public boolean layerBottom;

    public int[][][][] getLayerResult() {
        return new int[0][][][];
    }

    @Override
    public String toString() {
        return "LayerOptions(" + java.util.Arrays.toString(layers) + ", side=" + layerSide + ", top=" + layerTop + ", bottom=" + layerBottom + ")";
    }
}
