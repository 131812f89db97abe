// Stand-in for the Zentaria host's detail analysis of virtual operations: analyzes nothing, so it finds and removes no details, and answers the detail sizes it was given.
package com.zentaria.nativemph.geom;

import com.zentaria.nativemph.util.MeshLog;

public class VirtualGeomProcess {
    private final double relSize;
    private final double absSize;

    /**
     * Takes the detail sizes it is given (maxrelsize, maxabssize). One given as 0 is left to the kernel, which relates it
     * to the other by the object's size: derived so where the object's size (the extent of its known vertices) is known.
     */
    public VirtualGeomProcess(Geom geom, MeshLog params) {
        double rel = params.getDouble("maxrelsize");
        double abs = params.getDouble("maxabssize");
        double size = extent(geom);
        relSize = rel > 0 || abs <= 0 || size <= 0 ? rel : abs / size;
        absSize = abs > 0 || rel <= 0 || size <= 0 ? abs : rel * size;
    }

    // The largest extent of the object's vertices whose coordinates the stand-in knows (0 when it knows none).
    private static double extent(Geom geom) {
        double extent = 0;
        for (double[] c : geom == null ? new double[0][] : geom.getCoordinates()) {
            double[] known = java.util.Arrays.stream(c).filter(x -> !Double.isNaN(x)).toArray();
            if (known.length > 0) {
                extent = Math.max(extent, java.util.Arrays.stream(known).max().getAsDouble() - java.util.Arrays.stream(known).min().getAsDouble());
            }
        }
        return extent;
    }

    public void analyze(Object renderData, int level) {}
    public int renderLevelNeeded() { return -1; }
    public boolean detailsFound() { return false; }
    public String[][] removedDetails() { return new String[0][]; }
    public double maxRelSize() { return relSize; }
    public double maxAbsSize() { return absSize; }
}
