// Stand-in for the Zentaria host's geometry read task: run() reads at once, in the calling thread.
package com.zentaria.nativemph.geom;

public abstract class GeomReadTask {
    public abstract void run();

    public abstract Geom[][] getGeometries();
}
