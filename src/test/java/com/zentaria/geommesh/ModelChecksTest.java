/*
 * Tests each property check by registering it on one property of a feature and setting values: an
 * accepted value sets quietly, a refused one throws FlException. The model built before each test
 * gives the 2D sequences geom1 and geom2, the 3D sequence geom3, mesh1 on geom1 and mesh3 on
 * geom3; the features under test are added to geom1 or to mesh1.
 */
package com.zentaria.geommesh;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.Expr;
import com.zentaria.model.dbimodel.ExprList;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The model checks, each attached to a property the way the plug-in attaches it and run by setting values. */
class ModelChecksTest {
    /**
     * Rebuilt before each test, so features and parameters added by one test never reach another.
     */
    private Model model;
    private GeomSequence geom1;

    @BeforeEach
    void model() {
        model = new Model("model");
        geom1 = model.geom().create("geom1", 2);
        model.geom().create("geom2", 2);
        model.geom().create("geom3", 3);
        model.mesh().create("mesh1", "geom1");
        model.mesh().create("mesh3", "geom3");
    }

    /**
     * Replaces the feature's whole property set with one string property carrying the check, so
     * only that check runs when the property is set.
     */
    private static <F extends PropFeature> F withProps(F feature, String name, String value, PropCheck check) {
        PropSet set = new PropSet("test", "Test");
        set.registerProp(new StringProp(name, name, value, check));
        feature.setPropSet(set);
        return feature;
    }

    /**
     * New features live in geom1, the 2D sequence the reference checks compare against.
     */
    private GeomFeature feature(String tag) {
        return (GeomFeature) geom1.feature().add(new GeomFeature(tag, null));
    }

    @Test
    void angleRangeCheckHonoursItsBoundsInTheSequenceUnit() {
        GeomFeature f = feature("f1");
        PropSet set = new PropSet("test", "Test");
        // The flag after each bound marks it excluded: strict refuses 0 but accepts pi, closed
        // accepts 0 but refuses pi.
        set.registerProp(new DoubleProp("strict", "Strict", "90", angleChecks(f, new AngleRangeCheck(0, true, Math.PI, false, geom1))));
        set.registerProp(new DoubleProp("closed", "Closed", "90", angleChecks(f, new AngleRangeCheck(0, false, Math.PI, true, geom1))));
        f.setPropSet(set);

        // Bounds are in radians and values in the sequence's degrees, so 180 meets the included
        // upper bound pi while 180.5 lies above it.
        f.set("strict", "180");
        assertEquals(180, f.getDouble("strict"));
        assertThrows(FlException.class, () -> f.set("strict", "0"));
        assertThrows(FlException.class, () -> f.set("strict", "180.5"));
        f.set("closed", "0");
        assertThrows(FlException.class, () -> f.set("closed", "180"));
        // An explicit unit is converted first: pi/2[rad] is stored as 90 degrees.
        f.set("strict", "pi/2[rad]");
        assertEquals(90, f.getDouble("strict"), 1e-12);
    }

    /**
     * The range check and the plane-angle unit check run together as one check list.
     */
    private CheckList angleChecks(GeomFeature f, AngleRangeCheck range) {
        return new CheckList(new PropCheck[] {range, new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(),
                PhysicalQuantityID.PLANEANGLE.fieldName(), geom1.getUnitConverter(), f)});
    }

    @Test
    void entityReferenceCheckAcceptsOtherSequencesOfItsDimension() {
        GeomFeature f = feature("f1");
        withProps(f, "seq", "geom2", new EntityReferenceCheck(f, geom1, 2));
        f.set("seq", "geom2");
        assertThrows(FlException.class, () -> f.set("seq", "geom3"));
        assertThrows(FlException.class, () -> f.set("seq", "geom1"));
        assertThrows(FlException.class, () -> f.set("seq", "nothere"));
    }

    @Test
    void meshReferenceChecksFollowDimensionAndModel() {
        GeomFeature f = feature("f1");
        withProps(f, "mesh", "none", new com.zentaria.geommesh.mesh.MeshReferenceCheck(f, model.mesh(), new int[] {2}, "none",
                false, false, false));
        f.set("mesh", "mesh1");
        assertThrows(FlException.class, () -> f.set("mesh", "mesh3"));
        assertThrows(FlException.class, () -> f.set("mesh", "nothere"));

        // This is the check class of this test's own package, built from the feature alone.
        GeomFeature g = feature("f2");
        withProps(g, "mesh", "none", new MeshReferenceCheck(g));
        // a mesh of the feature's own model is no mesh of another model
        assertThrows(FlException.class, () -> g.set("mesh", "mesh1"));
    }

    @Test
    void globalParameterCheckAcceptsParametersNoneAndTheCurrentCondition() {
        model.param().set("a", "1");
        MeshFeature f = model.mesh().get("mesh1").feature().add(new MeshFeature("size1", null));
        withProps(f, "updatecondition", "0", new GlobalParameterCheck(f));
        f.set("updatecondition", "a");
        f.set("updatecondition", "none");
        f.set("updatecondition", "none");
        assertThrows(FlException.class, () -> f.set("updatecondition", "b"));
        model.param().set("b", "2");
        f.set("updatecondition", "b");
    }

    @Test
    void globalVariableCheckAcceptsOnlyGlobalVariables() {
        // v2 gets a selection of entity 1 on dimension 2, which makes it local, while v1 without a
        // selection stays global.
        ExprList variables = new ExprList("var", model);
        variables.add(new Expr("v1"));
        Expr local = variables.add(new Expr("v2"));
        local.selection().init(2).set(new int[] {1});
        GeomFeature f = feature("f1");
        PropSet set = new PropSet("test", "Test");
        set.registerProp(new MultiChoiceProp("vars", "Variables", "", new GlobalVariableCheck(f, variables)));
        f.setPropSet(set);
        assertDoesNotThrow(() -> f.set("vars", new String[] {"v1"}));
        // One local variable refuses the whole list; an undefined name is refused as well.
        assertThrows(FlException.class, () -> f.set("vars", new String[] {"v1", "v2"}));
        assertThrows(FlException.class, () -> f.set("vars", new String[] {"v3"}));
    }
}
