/*
 * Builds an eccentric cone through Geom3.createEccentricCone. The inputs are base semiaxes a and
 * b, height h, a ratio "rat" and a two-component top displacement "displ", together with position,
 * axis, rotation and work-plane transform. The two semiaxes can be edited either as separate
 * values or as the vector "semiaxes", and one shared FieldArraySync is attached as a side effect
 * to all three. Unlike the circle, cone and cylinder, doExecutePrimitive here passes no layer
 * options and calls no minimum-thickness check.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;

public class PrimECone extends GeomPrimFeature {

    public PrimECone(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        final PropSet propSet = super.createPropSet(seqInfo);

        propSet.setCurrentGroupDescription("Size_and_shape");

        Property property;

        final String[] axisNames = new String[]{"a", "b"};
        // The same sync instance is attached to a, b and semiaxes, linking the scalar fields named
        // in axisNames to the "semiaxes" array.
        FieldArraySync sync = new FieldArraySync(feature, "semiaxes", axisNames);

        // This single check list is shared by a, b and h, so each must be at least 0 and have
        // length units.
        CheckList lengthChecks = new CheckList();
        lengthChecks.add(new MinValueCheck(0.0));
        lengthChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));

        property = new DoubleProp("a", "a-semiaxis", 1.0, lengthChecks);
        property.addSideEffect(sync);
        property.annotate().vectorComponent().sizeProperty();
        propSet.registerProp(property);

        property = new DoubleProp("b", "b-semiaxis", 1.0, lengthChecks);
        property.addSideEffect(sync);
        property.annotate().vectorComponent().sizeProperty();
        propSet.registerProp(property);

        final String[] lengthIDs = new String[]{"a-semiaxis", "b-semiaxis"};
        CheckList vectorChecks;
        vectorChecks = new CheckList();
        // The vector check applies MinValueCheck(0) to each of the two components, which are
        // labelled with lengthIDs.
        vectorChecks.add(new RangeCheck(2, lengthIDs, new MinValueCheck(0.0)));
        vectorChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));

        property = new VectorProp("semiaxes", "Semiaxes", "1 1", vectorChecks);
        property.annotate().componentVector();
        property.addSideEffect(sync);
        propSet.registerProp(property);

        property = new DoubleProp("h", "Height", 1.0, lengthChecks);
        property.annotate().sizeProperty();
        propSet.registerProp(property);

        CheckList checks;

        checks = new CheckList();
        checks.add(new LowerBoundCheck(0.0));
        // The ratio gets a lower bound of 0 and a unit check with no physical dimension given.
        checks.add(new UnitCheck(seqInfo.uConv, feature));
        property = new DoubleProp("rat", "Ratio", 0.5, checks);
        property.annotate().sizeProperty();
        propSet.registerProp(property);

        final String[] displIDs = new String[]{"Top_displacement_1", "Top_displacement_2"};
        vectorChecks = new CheckList();
        // Each component of the top displacement is checked as non-negative and must have length
        // units; the default is "0 0".
        vectorChecks.add(new RangeCheck(2, displIDs, new NonNegativeCheck()));
        vectorChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        property = new VectorProp("displ", "Top_displacement", "0 0", vectorChecks);
        property.annotate().sizeProperty();
        propSet.registerProp(property);

        return propSet;
    }

    @Override
    public Geom doExecutePrimitive() {
        final GeomBuildOptions opts = new GeomBuildOptions();
        opts.setVector("pos", feature.getDoubleArray("pos"));
        opts.setVector("axis", getAxis(feature));
        opts.setVector("rot", getRotation(feature));
        opts.setValue("coordsys", getInputWorkPlaneTransformation(feature, "workplanesrc", "workplane"));
        opts.setValue("a", feature.getDouble("a"));
        opts.setValue("b", feature.getDouble("b"));
        opts.setValue("h", feature.getDouble("h"));
        opts.setValue("rat", feature.getDouble("rat"));
        opts.setValue("displ", feature.getDoubleArray("displ"));

        final int dim = GeomPrimFeature.TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());

        // No layer options are passed, and the third argument is fixed at true.
        return Geom3.createEccentricCone(dim, opts, true);
    }
}
