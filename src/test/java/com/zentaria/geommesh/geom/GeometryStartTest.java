/*
 * Checks that the plug-in is found through ServiceLoader and that start and stop add and remove
 * its sketch snapshot service in ServiceRegistry. Script transcripts then show which operations
 * each space dimension offers, refuse unknown ids and carry evaluated values into the first kernel
 * calls. The last two tests call the GeomOperationID registry directly: alias mapping, short
 * names, dimension ranges, descriptions, errors for unknown ids and the insertion rules checked
 * against a Model's feature list.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.geommesh.internal.CsPlugin;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.util.ISketchSnapshotUtil;
import com.zentaria.util.classes.CsAbstractPlugin;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.ServiceRegistry;

import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

/** The plug-in's start, its geometry operation registry and a first build, the way the host runs them. */
class GeometryStartTest {
    @Test
    void pluginStartsFromItsDescriptorAndRegistersTheSketchService() throws Exception {
        // ServiceLoader finds the plug-in through a provider descriptor on the class path, and
        // findFirst takes the first provider listed.
        CsAbstractPlugin plugin = ServiceLoader.load(CsAbstractPlugin.class).findFirst().orElseThrow();
        assertTrue(plugin instanceof CsPlugin);
        // The sketch service is registered only between start and stop, so the two assertions must
        // keep this order.
        plugin.start();
        assertSame(SketchSnapshotRegistry.getInstance(), ServiceRegistry.INSTANCE.get(ISketchSnapshotUtil.class));
        plugin.stop();
        // After stop the registry holds nothing for the interface.
        assertNull(ServiceRegistry.INSTANCE.get(ISketchSnapshotUtil.class));
    }

    @Test
    void operationsAreOfferedPerSpaceDimensionAndMadeById() {
        // Three sequences of dimensions 1, 2 and 3 list their operations; a Circle is then made in
        // 2D, in 3D and under an unknown id.
        String out = Script.run("geom g1 1", "geom g2 2", "geom g3 3", "ops g1", "ops g2", "ops g3",
                "create g2 c1 Circle", "create g2 x1 NoSuchOp", "create g3 c2 Circle");
        // Script.run opens its transcript with the start line and closes it with the stop line.
        assertTrue(out.startsWith("started com.zentaria.geommesh.internal.CsPlugin\n"));
        assertTrue(out.endsWith("stopped com.zentaria.geommesh.internal.CsPlugin\n"));
        String ops1 = Script.after(out, "ops g1"), ops2 = Script.after(out, "ops g2"), ops3 = Script.after(out, "ops g3");
        assertTrue(ops1.contains("Point") && !ops1.contains("Circle"));
        // The spaces around each name make the check match whole entries of the list.
        assertTrue(ops2.contains(" Circle ") && ops2.contains(" Square ") && !ops2.contains("Torus"));
        assertTrue(ops3.contains(" Torus ") && ops3.contains(" Extrude ") && !ops3.contains("Circle"));
        // The GeomError feature is not among the operations a user can create.
        assertFalse(ops2.contains("GeomError"));
        assertEquals("created c1\n", Script.after(out, "create g2 c1 Circle"));
        // The unknown id is named in the error.
        assertTrue(Script.after(out, "create g2 x1 NoSuchOp").startsWith("error: Unknown_operation_ID [Operation=NoSuchOp]"));
    }

    @Test
    void firstBuildPassesTheScriptValuesToTheKernel() {
        // r0 is 5 mm, so the radius 100*r0 is 0.5 in the length unit and becomes a and b of the
        // circle; -1 must be refused. A single size of 2 is given for the square.
        String out = Script.run("param r0 5[mm]", "geom g2 2", "create g2 c1 Circle", "set c1 r 100*r0", "set c1 pos 1 2",
                "set c1 r -1", "create g2 sq1 Square", "set sq1 size 2", "run g2", "show c1", "show sq1",
                "geom g3 3", "create g3 tor1 Torus", "set tor1 rmaj 2", "set tor1 rmin 0.25", "run g3", "show tor1");
        // The negative radius is refused, so the expression 100*r0 stays.
        assertTrue(Script.after(out, "set c1 r -1").startsWith("error: Invalid_value_X_for_property_Y#-1#r"));
        String c1 = Script.after(out, "show c1");
        assertTrue(c1.startsWith("c1 (Circle): BUILT"), c1);
        // The show record keeps the expression as written, not its value.
        assertTrue(c1.contains("  r = 100*r0\n"));
        assertTrue(c1.contains("object c1(1) createCircle(2, {a=0.5, b=0.5, angle=6.283185307179586, base=center, pos=[1.0, 2.0]"), c1);
        // One size value is used for both sides, giving [2.0, 2.0], and the base defaults to
        // corner.
        assertTrue(Script.after(out, "show sq1").contains("createRectangle(2, {size=[2.0, 2.0], base=corner"));
        String tor1 = Script.after(out, "show tor1");
        assertTrue(tor1.startsWith("tor1 (Torus): BUILT"), tor1);
        // The torus keeps its default position and z axis; only the radii come from the script.
        assertTrue(tor1.contains("createTorus(3, {pos=[0.0, 0.0, 0.0], axis=[0.0, 0.0, 1.0]") && tor1.contains("rmaj=2.0, rmin=0.25"), tor1);
    }

    @Test
    void registryRules() {
        // An id that is not an alias maps to itself; "hexahedron2" maps to Hexahedron.
        assertEquals("Circle", GeomOperationID.ID.trueOperationId("Circle"));
        assertEquals("Hexahedron", GeomOperationID.ID.trueOperationId("hexahedron2"));
        // An alias also makes the operation of its true id.
        assertTrue(GeomOperationID.ID.createOperation("tetrahedron2") instanceof PrimTetrahedron);
        assertEquals("TangentConstraint", GeomOperationID.ID.TANGENTCONSTRAINT.toString());
        assertSame(GeomOperationID.ID.XDISTANCE, GeomOperationID.ID.fromId("XDistance"));
        assertEquals("c", GeomOperationID.ID.shortName("Circle"));
        assertArrayEquals(new int[] {3, 3}, GeomOperationID.ID.sdimRange("Torus"));
        // Move is offered in sequences of dimension 1 through 3, while Torus is 3D only.
        assertArrayEquals(new int[] {1, 3}, GeomOperationID.ID.sdimRange("Move"));
        assertEquals("Circle", GeomOperationID.ID.description("Circle"));
        // An unknown id throws FlException, whose message key is checked rather than its full
        // text.
        FlException e = assertThrows(FlException.class, () -> GeomOperationID.ID.sdimRange("Nope"));
        assertEquals("Unknown_operation_ID", e.getErrorNumberMessage());
        assertTrue(GeomOperationID.ID.createOperation("Circle") instanceof PrimCircle);
    }

    @Test
    void insertionRules() {
        // A model with a 2D geometry sequence named g supplies the feature list the rules are
        // checked against.
        Model model = new Model("model");
        com.zentaria.model.dbimodel.GeomFeatureList list = model.geom().create("g", 2).feature();
        assertTrue(GeomOperationID.ID.insertionRule("Circle").canInsert(list, true, false));
        assertFalse(GeomOperationID.ID.insertionRule("Move").canInsert(list, true, false));
        // Move differs from the line above only in the second argument, and that alone makes it
        // insertable.
        assertTrue(GeomOperationID.ID.insertionRule("Move").canInsert(list, false, false));
        // GeomWarning is refused even with both flags false.
        assertFalse(GeomOperationID.ID.insertionRule("GeomWarning").canInsert(list, false, false));
    }
}
