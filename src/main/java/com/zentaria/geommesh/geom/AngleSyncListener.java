/*
 * Responds to property changes on a feature by writing dependent angle properties back into it. A
 * change to "angles" becomes "angle1" and "angle2" through the feature's geometry sequence, while
 * an edit to either of those, or to "origfaces", switches "angtype" to "specang" or "full".
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;

/**
 * Keeps the angle settings of a feature in sync.
 *
 */
public class AngleSyncListener implements SideEffect {

    private PropFeature feature;

    public AngleSyncListener(PropFeature f) {
        feature = f;
    }

    @Override
    public void activate(final Property p) {
        if ("angles".equals(p.getName())) {
            final double[] angles = p.getDoubleArray();
            // The stored feature must also be a GeomFeature, or this cast throws
            // ClassCastException.
            final GeomSequence seq = ((GeomFeature) this.feature).getSequence();

            // One angle sets angle1 to 0 and puts its rotation in angle2; with more entries, only
            // the first two are used.
            if (angles.length == 1) {
                this.feature.set("angle1", 0);
                this.feature.set("angle2", String.valueOf(seq.getRotation(angles[0])));
            } else {
                this.feature.set("angle1", String.valueOf(seq.getRotation(angles[0])));
                this.feature.set("angle2", String.valueOf(seq.getRotation(angles[1])));
            }
        } else if ("angle1".equals(p.getName())
                || "angle2".equals(p.getName())) {
            // Checked first so angtype is only written when its value actually changes.
            if (!this.feature.getString("angtype").equals("specang")) {
                this.feature.set("angtype", "specang");
            }
        } else if ("origfaces".equals(p.getName())) {
            if (!this.feature.getString("angtype").equals("full")) {
                this.feature.set("angtype", "full");
            }
        }
    }
}
