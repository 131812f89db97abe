// Stand-in for the Zentaria host's ECAD geometry of one component: builds no geometry, keeps the record of how it was made.
package com.zentaria.ecad;

import com.zentaria.nativemph.geom.Geom;

import java.util.List;

public class ECADGeometry {
    private final String record;

    public ECADGeometry(String record) {
        this.record = record;
    }

    public static Geom[] toGeoms(List<ECADGeomBuilder.Component> components) {
        Geom[] geoms = new Geom[components.size()];
        for (int i = 0; i < geoms.length; i++) {
            geoms[i] = new Geom(Geom.record("toGeom", components.get(i)));
        }
        return geoms;
    }

    @Override
    public String toString() {
        return record;
    }
}
