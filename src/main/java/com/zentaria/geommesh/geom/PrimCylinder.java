/*
 * Builds a straight cylinder through the same Geom3.createCone call that PrimCone uses, from
 * radius r and height h with the semiangle option fixed at 0. Position, axis, rotation, work-plane
 * transform, geometry representation and layer options are gathered the same way as for the cone.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.LayerOptions;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

public class PrimCylinder extends PrimTopologicalCone {

    public PrimCylinder(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        final PropSet propSet = super.createPropSet(seqInfo);

        propSet.setCurrentGroupDescription("Size_and_shape");

        CheckList checks = new CheckList();
        Property rProp;
        Property hProp;

        // Radius and height each get a fresh list that requires at least 0 and length units, with
        // a default of 1.0.
        checks = new CheckList();
        checks.add(new MinValueCheck(0.0));
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));

        rProp = new DoubleProp("r", "Radius", 1.0, checks);
        rProp.annotate().sizeProperty();
        propSet.registerProp(rProp);

        checks = new CheckList();
        checks.add(new MinValueCheck(0.0));
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));

        hProp = new DoubleProp("h", "Height", 1.0, checks);
        hProp.annotate().sizeProperty();
        propSet.registerProp(hProp);

        return propSet;
    }

    @Override
    public Geom doExecutePrimitive() {
        final GeomBuildOptions opts = new GeomBuildOptions();
        opts.setVector("pos", feature.getDoubleArray("pos"));
        opts.setVector("axis", getAxis(feature));
        opts.setVector("rot", getRotation(feature));
        opts.setValue("coordsys", getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane"));
        opts.setValue("r", feature.getDouble("r"));
        opts.setValue("h", feature.getDouble("h"));
        // With a semiangle of 0, PrimCone's ratio 1 - (h/r)*tan(0) is 1, so this shape needs no
        // semiangle-range check.
        opts.setValue("ang", 0.0);
        opts.setParameter("geomrep", feature.getString("geomrep"));

        // The larger of r and h is checked against the minimum thickness before the build.
        checkMinThickness(Math.max(feature.getDouble("r"), feature.getDouble("h")));

        final int dim = GeomPrimFeature.TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());

        final LayerOptions layerInfo = new LayerOptions();
        layerInfo.layers = feature.getDoubleArray("layer");
        layerInfo.layerSide = feature.getBoolean("layerside");
        layerInfo.layerTop = feature.getBoolean("layertop");
        layerInfo.layerBottom = feature.getBoolean("layerbottom");
        // createCone reads the layer fields set just above, and assocConfig is taken from
        // layerInfo only after the call.
        final Geom3 geom = Geom3.createCone(dim, opts, layerInfo);
        assocConfig = layerInfo.getLayerResult();
        return geom;
    }
}
