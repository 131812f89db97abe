// Stand-in for the Zentaria host's detail analysis of virtual operations: analyzes nothing, so it finds and removes no details.
package com.zentaria.nativemph.geom;

import com.zentaria.nativemph.util.MeshLog;

public class VirtualGeomProcess {
    public VirtualGeomProcess(Geom geom, MeshLog params) {
    }

    public void analyze(Object renderData, int level) {}
    public int renderLevelNeeded() { return -1; }
    public boolean detailsFound() { return false; }
    public String[][] removedDetails() { return new String[0][]; }
    public double maxRelSize() { return 0; }
    public double maxAbsSize() { return 0; }
}
