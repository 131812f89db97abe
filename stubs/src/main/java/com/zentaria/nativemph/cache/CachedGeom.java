// Stand-in for the Zentaria host's cached geometry entry.
package com.zentaria.nativemph.cache;

import com.zentaria.nativemph.geom.Geom;

public class CachedGeom {
    public final Geom[] geoms;
    public final String[] tagSuffixes;
    public final Object info;
    public final Object warning;

    CachedGeom(Geom[] geoms, String[] tagSuffixes, Object info, Object warning) {
        this.geoms = geoms;
        this.tagSuffixes = tagSuffixes;
        this.info = info;
        this.warning = warning;
    }
}
