/*
 * Builds a cone through Geom3.createCone from bottom radius r, height h and a semiangle. The top
 * size is entered either as the semiangle "ang" or as the top radius "rtop", and the ChoiceProp
 * "specifytop" selects which one. doExecutePrimitive turns the chosen input into a single
 * semiangle in radians. It then rejects any angle whose top radius, r - h*tan(angle), would fall
 * below zero, before it assembles position, axis, rotation, work plane and layer options.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.geommesh.AngleRangeCheck;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.LayerOptions;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlStringUtil;

public class PrimCone extends PrimTopologicalCone {

    public PrimCone(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        final PropSet propSet = super.createPropSet(seqInfo);

        propSet.setCurrentGroupDescription("Size_and_shape");

        CheckList checks = new CheckList();
        Property rProp;
        Property hProp;
        ChoiceProp specifyTopProp;

        checks = new CheckList();
        checks.add(new MinValueCheck(0.0));
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        rProp = new DoubleProp("r", "Bottom_radius", 1.0, checks);
        rProp.annotate().sizeProperty();
        propSet.registerProp(rProp);

        checks = new CheckList();
        checks.add(new MinValueCheck(0.0));
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        hProp = new DoubleProp("h", "Height", 1.0, checks);
        hProp.annotate().sizeProperty();
        propSet.registerProp(hProp);

        CheckList angleChecks;
        CheckList radiusChecks;

        DoubleProp specProp;
        // The property set defaults "specifytop" to "angle", but setGuiDefaults sets it to
        // "radius".
        specifyTopProp = new ChoiceProp("specifytop", "Specify_top_size_using", "angle", new String[]{"angle", "radius"}, new String[]{"Angle", "Radius"});
        angleChecks = new CheckList();
        // The semiangle must lie in the closed range from -π/2 to π/2.
        angleChecks.add(new AngleRangeCheck(-Math.PI / 2, true, Math.PI / 2, true, geomSequence));
        angleChecks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), seqInfo.uAngleConv, feature));
        String angleDefault = null;
        // When there is no angle converter or unit systems are in use, the default atan(1/2) stays
        // an expression tagged [rad]. Otherwise it is turned into a number in the sequence's
        // angular unit.
        if (seqInfo.uAngleConv == null || seqInfo.uAngleConv.useUnitSystems()) {
            angleDefault = "atan(1/2)[rad]";
        } else {
            angleDefault = String.valueOf(Math.atan(0.5) / GeomSequenceUtil.getRadian(1.0, seqInfo.angularUnit));
        }
        specProp = new DoubleProp("ang", "Semiangle", angleDefault, angleChecks);
        specifyTopProp.registerProp("angle", specProp);
        radiusChecks = new CheckList();
        radiusChecks.add(new LowerBoundCheck(0.0));
        radiusChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        specProp = new DoubleProp("rtop", "Top_radius", 0.5, radiusChecks);
        specifyTopProp.registerProp("radius", specProp);
        propSet.registerProp(specifyTopProp);

        return propSet;
    }

    @Override
    public void setGuiDefaults() {
        feature.set("specifytop", "radius");
    }

    @Override
    public Geom doExecutePrimitive() {
        final double h = feature.getDouble("h");
        final double r = feature.getDouble("r");

        double theta;
        if ("angle".equals(feature.getString("specifytop"))) {
            final double degrAng = feature.getDouble("ang");
            theta = geomSequence.getRadians(degrAng);
        } else {
            // In radius mode the semiangle comes from the drop from bottom to top over the height.
            // The defaults r 1, rtop 0.5 and h 1 give atan(0.5), the same value as the default
            // semiangle.
            theta = Math.atan2(r - feature.getDouble("rtop"), h);
        }
        // The expression 1 - (h/r)*tan(theta) is the top radius divided by r, and values below
        // -1e-10 are rejected. For r 1, h 1 and theta π/3 it gives 1 - 1.732 = -0.732, so the
        // error reports a maximum of atan(1/1), shown in degrees (45) when the unit is "deg".
        if (1.0 - h / r * Math.tan(theta) < -1.0E-10) {
            final FlException e = new FlException("Semiangle_too_large");
            double max = Math.atan(r / h);
            if (geomSequence.getAngularUnit().equals("deg")) {
                // This constant is 180/π, which converts the radian maximum to degrees.
                max *= 57.29577951308232;
            }
            e.addParameterPair("Maximum_angle", FlStringUtil.valueOf(max));
            throw e;
        }

        // The minimum-thickness check uses the larger of r and h.
        checkMinThickness(Math.max(feature.getDouble("r"), feature.getDouble("h")));
        final GeomBuildOptions opts = new GeomBuildOptions();
        opts.setVector("pos", feature.getDoubleArray("pos"));
        opts.setVector("axis", getAxis(feature));
        opts.setVector("rot", getRotation(feature));
        opts.setValue("coordsys", getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane"));
        opts.setValue("r", r);
        opts.setValue("h", h);
        opts.setValue("ang", theta);
        opts.setParameter("geomrep", feature.getString("geomrep"));

        final int dim = GeomPrimFeature.TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());

        // Layer thicknesses and the side, top and bottom flags go into layerInfo. Its result is
        // read into assocConfig only after createCone has used it.
        LayerOptions layerInfo = new LayerOptions();
        layerInfo.layers = feature.getDoubleArray("layer");
        layerInfo.layerSide = feature.getBoolean("layerside");
        layerInfo.layerTop = feature.getBoolean("layertop");
        layerInfo.layerBottom = feature.getBoolean("layerbottom");
        final Geom3 geom = Geom3.createCone(dim, opts, layerInfo);
        assocConfig = layerInfo.getLayerResult();
        return geom;
    }
}
