// Stand-in for the Zentaria host's geometry repair and defeaturing kernel: repairs nothing; records each call on the geometry it works on.
package com.zentaria.nativemph.repair;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;

public class GeomRepairer {
    // A detected spike: its edges and width.
    public static class SpikeInfo {
        public int[] entities;
        public double width;
    }

    public static void initialize() {
    }

    public static Geom repair(Geom geom) {
        return Geom.like(geom, NativeObject.record("repair", geom));
    }

    public static Geom convertToZentaria(Geom geom) {
        return Geom.like(geom, NativeObject.record("convertToZentaria", geom));
    }

    public static Geom[] knitFaces(Geom[] geoms, GeomBuildOptions options, GeomBuildOptions results) {
        return new Geom[] {Geom.like(geoms.length > 0 ? geoms[0] : null, NativeObject.record("knitFaces", geoms, options))};
    }

    public static Geom3[] detachFaces(Geom geom, int[] faces, GeomBuildOptions options, GeomBuildOptions results) {
        return new Geom3[] {new Geom3(NativeObject.record("detachFaces", geom, faces, options))};
    }

    // ---- searches: no geometry was computed, so nothing is found
    public static int[] findSliverFaces(Geom geom, GeomBuildOptions options) { return new int[0]; }
    public static int[] findSmallFaces(Geom geom, GeomBuildOptions options) { return new int[0]; }
    public static SpikeInfo[] findSpikes(Geom geom, GeomBuildOptions options) { return new SpikeInfo[0]; }
    public static int[][] findFillets(Geom geom, GeomBuildOptions options) { return new int[0][]; }
    public static int[][] findHoles(Geom geom, GeomBuildOptions options) { return new int[0][]; }
    public static double[][][] findShortEdgeChains(Geom geom, GeomBuildOptions options) { return new double[0][][]; }

    // ---- changes in place: the call is added to the record of the geometry
    public static void repair(Geom geom, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("repair", options);
    }

    public static void deleteSliverFaces(Geom geom, int[] faces, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("deleteSliverFaces", faces, options);
    }

    public static void removeSmallFaces(Geom geom, int[] faces, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("removeSmallFaces", faces, options);
    }

    public static void removeSpikes(Geom geom, int[][] edges, double[] widths, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("removeSpikes", edges, widths, options);
    }

    public static void deleteFillets(Geom geom, int[][] fillets, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("deleteFillets", fillets, options);
    }

    public static void deleteHoles(Geom geom, int[][] holes, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("deleteHoles", holes, options);
    }

    public static void deleteShortEdgeChains(Geom geom, int[][] edges, double[][] lengths, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("deleteShortEdgeChains", edges, lengths, options);
    }

    public static void deleteFaces(Geom geom, int[] faces, GeomBuildOptions options, GeomBuildOptions results) {
        geom.addRecord("deleteFaces", faces, options);
    }
}
