/*
 * When the hauto, table or custom property changes and custom is off, derives the mesh size
 * parameters from a predefined size table. The table factors set hgrad, hcurve and hnarrow
 * directly. hmax and hmin are the first two factors scaled by the geometry size.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.operations.HAutoTable;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.methods.FlNumberUtil;

public class SizeSideEffect implements SideEffect {
    private final MeshFeature feature;

    public SizeSideEffect(MeshFeature feature) {
        this.feature = feature;
    }

    @Override
    public void activate(Property property) {
        String name = property.getName();
        if (!name.equals("hauto") && !name.equals("table") && !name.equals("custom")) {
            return;
        }

        // Any custom value other than "off" keeps the sizes already set, so the table overwrites
        // nothing.
        if (!this.feature.getString("custom").equals("off")) {
            return;
        }

        // The predefined size sets the element sizes; hmax and hmin scale with the size of the geometry
        MeshSequence sequence = this.feature.getSequence();
        double[] factors = HAutoTable.getSizeFactors(this.feature.getString("table"), sequence.getSDim(), this.feature.getDouble("hauto"));
        double geomSize = sequence.getGeomDimension()[2];
        // For example, factors 0.1 and 0.01 with a geometry size of 2 give hmax 0.2 and hmin 0.02.
        double hmax = factors[0] * geomSize;
        double hmin = factors[1] * geomSize;
        this.feature.set("hmax", FlNumberUtil.format(hmax, 3, hmax * 1e-10));
        this.feature.set("hmin", FlNumberUtil.format(hmin, 3, hmin * 1e-10));
        this.feature.set("hgrad", factors[2]);
        this.feature.set("hcurve", factors[3]);
        this.feature.set("hnarrow", factors[4]);
    }
}
