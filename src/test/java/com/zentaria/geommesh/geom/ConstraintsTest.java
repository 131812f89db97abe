/*
 * Drives the geometry script harness through sketch constraints, dimensions, fillets and chamfers,
 * and checks what each feature passes to the sketch constraint handler. Most tests append their
 * lines to the shared OBJECTS prelude through run, cut each command's output out with
 * Script.after, and pick single handler-call lines from a shown feature with line. Draw-edit
 * payloads are printed as hex, and drawEditData turns them back into little-endian buffers so the
 * tests can read type ids, counts and coordinates in order. The last two tests skip the script and
 * call the registry and CGHandler directly, reading the handler's per-feature call record or the
 * feature values after updateFromCGHandler.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Sketch constraints, dimensions, 2D fillets and chamfers, and the sketch snapshot registry's routes to the constraint handler. */
class ConstraintsTest {
    /**
     * Prelude run before each test's own lines: a 2D sequence g2 with square sq1, rectangle r1
     * moved to x=2, circle c1 and circle c2 moved to x=4, so constraints have edges and vertices
     * to select.
     */
    private static final String[] OBJECTS = {"geom g2 2", "create g2 sq1 Square", "create g2 r1 Rectangle", "set r1 pos 2 0",
        "create g2 c1 Circle", "create g2 c2 Circle", "set c2 pos 4 0"};

    /**
     * Runs the prelude and then the given lines, and returns the whole transcript for callers to
     * slice per command.
     */
    private static String run(String... lines) {
        return Script.run(OBJECTS, lines);
    }

    /** The line of a shown feature that starts with the prefix (after the indent). */
    private static String line(String shown, String prefix) {
        // Returns the first matching line, so if a handler call is printed twice only the earlier
        // one is seen.
        for (String l : shown.split("\n")) {
            // Feature details are printed with a two-space indent; the prefix is matched after
            // that indent and the indent is stripped from the result, so callers compare against
            // unindented text.
            if (l.startsWith("  " + prefix)) {
                return l.substring(2);
            }
        }
        // Throwing instead of returning null fails the test at the lookup and prints the full
        // shown text, so a missing handler call is reported where it was expected.
        throw new AssertionError("no '" + prefix + "' in\n" + shown);
    }

    /**
     * Two hex digits make one byte, so a string of 2n characters gives n bytes; an odd trailing
     * character is dropped by the integer division.
     */
    private static ByteBuffer drawEditData(String shown) {
        String hex = line(shown, "draw edit data = ").substring("draw edit data = ".length());
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // parseInt with radix 16 gives 0 to 255, and the cast to byte keeps the low eight
            // bits, so values above 127 become negative bytes, which ByteBuffer reads back as the
            // same bits.
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The tests read ints and doubles from this buffer in little-endian order, so the payload
        // must be written in that order for the values to come out right.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    void constraintsHandTheirEntitiesToTheSketchHandler() {
        String out = run("create g2 coi1 Coincident", "select coi1 entity1 sq1(2)", "select coi1 entity2 r1(1)",
                "create g2 con1 Concentric", "select con1 edge c1(1) c2(1)",
                "create g2 par1 Parallel", "select par1 edge sq1(1) r1(1)",
                "create g2 per1 Perpendicular", "select per1 entity1 sq1(1)", "select per1 entity2 r1(2)",
                "create g2 tan1 TangentConstraint", "select tan1 edge1 c1(1)", "select tan1 edge2 sq1(3)",
                "create g2 eqd1 EqualDistance", "select eqd1 entity1 sq1(1)", "select eqd1 entity2 sq1(2)",
                "select eqd1 entity3 r1(1)", "select eqd1 entity4 r1(2)",
                "create g2 eqr1 EqualRadius", "select eqr1 edge1 c1(1)", "select eqr1 edge2 c2(1)",
                "run g2", "show coi1", "show con1", "show par1", "show per1", "show tan1", "show eqd1", "show eqr1");
        // Each row holds tag, operation id, then prefixes expected in the setProperties line; only
        // the start of each selection encoding is checked. In these rows the third list holds the
        // selected number less one: coi1 selects sq1(2) and expects [1] there, and r1(1) gives
        // [0].
        String[][] expected = {
            {"coi1", "Coincident", "entity1=[[0], [0], [1], [", "entity2=[[0], [0], [0], ["},
            {"con1", "Concentric", "edge=[[1], [0, 1], [0, 0], [", "vertex=[[-1], [], []]"},
            {"par1", "Parallel", "edge=[[1], [0, 1], [0, 0], ["},
            {"per1", "Perpendicular", "entity1=[[1], [0], [0], [", "entity2=[[1], [0], [1], ["},
            {"tan1", "TangentConstraint", "edge1=[[1], [0], [0], [", "edge2=[[1], [0], [2], [", "useVertex1=0"},
            {"eqd1", "EqualDistance", "entity3=[[0], [0], [0], [", "entity4=[[0], [0], [1], ["},
            {"eqr1", "EqualRadius", "edge1=[[1], [0], [0], [", "edge2=[[1], [0], [0], ["}};
        for (String[] e : expected) {
            // Script.after returns only the output that follows the named command, so each show is
            // examined on its own.
            String shown = Script.after(out, "show " + e[0]);
            assertTrue(shown.startsWith(e[0] + " (" + e[1] + "): BUILT"), shown);
            // Every constraint here is created with -1 as the second argument.
            assertEquals("sketch createFeature(" + e[1] + ", -1)", line(shown, "sketch createFeature"));
            for (int i = 2; i < e.length; i++) {
                assertTrue(line(shown, "sketch setProperties").contains(e[i]), e[i] + " in\n" + shown);
            }
            // Called only for its throw: the test fails if no setSymbolProperties call was made
            // for this constraint.
            line(shown, "sketch setSymbolProperties(");
        }
        // equal distances and radii are labelled A, B, ... in the order they are made
        assertTrue(Script.after(out, "show eqd1").contains("  label = A\n"));
        // eqr1 gets B because eqd1 was made first and took A, so equal distances and equal radii
        // draw from one sequence of labels.
        assertTrue(Script.after(out, "show eqr1").contains("  label = B\n"));
        // The label is also sent to the handler in the symbol properties, not only shown on the
        // feature.
        assertTrue(line(Script.after(out, "show eqr1"), "sketch setSymbolProperties").contains("label=B"));
    }

    @Test
    void dimensionsHandTheirValuesAndRefuseBadOnes() {
        // Each dimension gets a valid value and then a refused one. Because the refused set
        // changes nothing, the build hands on the earlier valid value, for example 2 for dst1
        // rather than -1.
        String out = run("create g2 dst1 Distance", "select dst1 entity1 sq1(1)", "select dst1 entity2 sq1(3)",
                "set dst1 distance 2", "set dst1 distance -1",
                "create g2 ddst1 DirDistance", "select ddst1 entity1 sq1(1)", "select ddst1 entity2 sq1(2)",
                "set ddst1 vector 0 1", "set ddst1 distance -1", "set ddst1 vector 1 1 1",
                "create g2 xdst1 XDistance", "select xdst1 entity1 sq1(1)", "select xdst1 entity2 sq1(2)",
                "set xdst1 distance 1.5", "set xdst1 distance nope",
                "create g2 ydst1 YDistance", "select ydst1 entity1 sq1(1)", "select ydst1 entity2 sq1(4)",
                "set ydst1 distance 0.5", "set ydst1 helppoint1 1 2 3",
                "create g2 ang1 Angle", "select ang1 edge1 sq1(1)", "select ang1 edge2 sq1(2)", "set ang1 angle 45",
                "set ang1 angle nope",
                "create g2 rad1 Radius", "select rad1 edge c1(1)", "set rad1 radius 2", "set rad1 radius -2",
                "create g2 pos1 Position", "select pos1 vertex sq1(1)", "set pos1 pos 1 2", "set pos1 pos 1",
                "create g2 tel1 TotalEdgeLength", "select tel1 edge sq1(1) sq1(2)", "set tel1 length 3",
                "set tel1 length -3",
                "run g2", "show dst1", "show ddst1", "show xdst1", "show ydst1", "show ang1", "show rad1", "show pos1",
                "show tel1");
        // Command and the error prefix it must print: negative distance, radius and length,
        // vectors and points with the wrong number of components, and text that is not a number,
        // which reports Unknown_model_parameter.
        String[][] refused = {
            {"set dst1 distance -1", "Invalid_value_X_for_property_Y#-1#distance"},
            {"set ddst1 vector 1 1 1", "Invalid_value_X_for_property_Y#[1, 1, 1]#vector"},
            {"set xdst1 distance nope", "Unknown_model_parameter"},
            {"set ydst1 helppoint1 1 2 3", "Invalid_value_X_for_property_Y#[1, 2, 3]#helppoint1"},
            {"set ang1 angle nope", "Unknown_model_parameter"},
            {"set rad1 radius -2", "Invalid_value_X_for_property_Y#-2#radius"},
            {"set pos1 pos 1", "Invalid_value_X_for_property_Y#[1]#pos"},
            {"set tel1 length -3", "Invalid_value_X_for_property_Y#-3#length"}};
        for (String[] r : refused) {
            assertTrue(Script.after(out, r[0]).startsWith("error: " + r[1]), r[0] + ": " + Script.after(out, r[0]));
        }
        // directed distances are signed: a negative one is taken
        assertEquals("", Script.after(out, "set ddst1 distance -1"));
        // Each row lists substrings that must appear in the combined setProperties and
        // setSymbolProperties lines. The angle set as 45 is sent as Math.toRadians(45), about
        // 0.785, while its text keeps 45[deg]. ydst1's selection sq1(4) shows up as [3].
        String[][] handed = {
            {"dst1", "entity2=[[0], [0], [2], [", "distance=2.0", "text=2"},
            {"ddst1", "direction=vector, vector=[0.0, 1.0]", "distance=-1.0", "text=-1"},
            {"xdst1", "distance=1.5", "text=1.5"},
            {"ydst1", "entity2=[[0], [0], [3], [", "distance=0.5", "text=0.5"},
            {"ang1", "edge2=[[1], [0], [1], [", "angle=" + Math.toRadians(45), "text=45[deg]"},
            {"rad1", "edge=[[1], [0], [0], [", "radius=2.0", "text=2"},
            {"pos1", "vertex=[[0], [0], [0], [", "pos=[1.0, 2.0]", "symbolvtxdispl=[20.0, 20.0]"},
            {"tel1", "edge=[[1], [0, 0], [0, 1], [", "length=3.0", "text=3"}};
        for (String[] h : handed) {
            String shown = Script.after(out, "show " + h[0]);
            assertTrue(shown.startsWith(h[0] + " (") && shown.contains("): BUILT"), shown);
            // Joining the two lines lets one contains check accept a value sent in either call.
            String sent = line(shown, "sketch setProperties") + line(shown, "sketch setSymbolProperties");
            for (int i = 1; i < h.length; i++) {
                assertTrue(sent.contains(h[i]), h[i] + " in\n" + shown);
            }
        }
    }

    @Test
    void sketchSnapshotsOfCircleLineSegmentAndPolygon() {
        // Circle with a constrained radius, a line segment whose ends are both given by
        // coordinates with only the x of the second end constrained, a three-point polygon and a
        // square rotated 90 degrees.
        String out = Script.run("geom g2 2", "create g2 c1 Circle", "set c1 pos 1 2", "set c1 r 0.5", "set c1 rconstr on",
                "create g2 ls1 LineSegment", "set ls1 specify1 coord", "set ls1 specify2 coord", "set ls1 coord2 3 1",
                "set ls1 coord2constr on off", "create g2 pol1 Polygon", "set pol1 table 0 0; 1 0; 1 1",
                "create g2 sq1 Square", "set sq1 rot 90", "run g2", "show c1", "show ls1", "show pol1", "show sq1");
        String c1 = Script.after(out, "show c1");
        // The full circle goes out as angle 2π. The unset position constraint gives posConstr [0,
        // 0], and rconstr on gives rConstr 1.
        assertTrue(line(c1, "sketch setProperties").contains("pos=[1.0, 2.0], r=0.5, angle=" + 2 * Math.PI), c1);
        assertTrue(line(c1, "sketch setProperties").contains("posConstr=[0, 0], rConstr=1"), c1);
        assertTrue(line(c1, "sketch setSymbolProperties").contains("text=0.5"), c1);
        // restoreDataValid=1 shows that build data were captured into the snapshot after the
        // build.
        assertTrue(line(c1, "sketch transferBuildData").contains("restoreDataValid=1"), c1);
        // Circle payload: the type id, then five doubles read in order: 1, 2, 0.5, 2π and 0.
        ByteBuffer b = drawEditData(c1);
        assertEquals(FreeDrawEditEnums.CIRCLE.getTypeId(), b.getInt());
        assertArrayEquals(new double[] {1, 2, 0.5, 2 * Math.PI, 0}, new double[] {b.getDouble(), b.getDouble(), b.getDouble(),
            b.getDouble(), b.getDouble()});

        String ls1 = Script.after(out, "show ls1");
        assertTrue(line(ls1, "sketch setProperties").contains("coord2=[3.0, 1.0], coord2Constr=[1, 0]"), ls1);
        b = drawEditData(ls1);
        // For each end, the line-segment payload holds an int, 1 for both ends here, and then two
        // coordinates. The first end is (0, 0) because coord1 was never set, and the second is (3,
        // 1).
        assertEquals(FreeDrawEditEnums.LINESEGMENT.getTypeId(), b.getInt());
        assertEquals(1, b.getInt());
        assertArrayEquals(new double[] {0, 0}, new double[] {b.getDouble(), b.getDouble()});
        assertEquals(1, b.getInt());
        assertArrayEquals(new double[] {3, 1}, new double[] {b.getDouble(), b.getDouble()});

        String pol1 = Script.after(out, "show pol1");
        // Table rows are sent transposed: the points (0,0), (1,0) and (1,1) become
        // p=[[0,1,1],[0,0,1]], with all x values first and then all y values.
        assertTrue(line(pol1, "sketch setObjectProperties").contains("p=[[0.0, 1.0, 1.0], [0.0, 0.0, 1.0]], pConstr=[0, 0, 0], closed=0"), pol1);
        b = drawEditData(pol1);
        // Polygon payload: the type id, then 0, then the point count 3, then the points as x,y
        // pairs in table order.
        assertArrayEquals(new int[] {FreeDrawEditEnums.POLYGON.getTypeId(), 0, 3}, new int[] {b.getInt(), b.getInt(), b.getInt()});
        assertArrayEquals(new double[] {0, 0, 1, 0, 1, 1}, new double[] {b.getDouble(), b.getDouble(), b.getDouble(),
            b.getDouble(), b.getDouble(), b.getDouble()});

        // a square drawn from its corner is edited about its center: the corner turned by the rotation
        b = drawEditData(Script.after(out, "show sq1"));
        assertEquals(FreeDrawEditEnums.SQUARE.getTypeId(), b.getInt());
        // The 1e-12 tolerance absorbs the rounding that the 90-degree rotation's sine and cosine
        // bring into the coordinates.
        assertEquals(-0.5, b.getDouble(), 1e-12);
        assertEquals(0.5, b.getDouble(), 1e-12);
    }

    @Test
    void filletsAndChamfersOnVertices() {
        // Fillet of radius 0.1 on vertices 1 and 3 of sq1, and chamfer of distance 0.2 on vertex 2
        // of r1.
        String out = run("create g2 fil1 Fillet", "select fil1 point sq1(1,3)", "set fil1 radius 0.1",
                "create g2 cha1 Chamfer", "select cha1 point r1(2)", "set cha1 dist 0.2",
                "run g2", "show fil1", "show cha1");
        String fil1 = Script.after(out, "show fil1");
        assertTrue(fil1.startsWith("fil1 (Fillet): BUILT"), fil1);
        // Selecting sq1(1,3) reaches the object call as point [0, 2], the numbers less one, with a
        // single radius for both vertices.
        assertTrue(line(fil1, "object fil1(1) fillet(createRectangle(").endsWith("{point=[0, 2], radii=[0.1]})"), fil1);
        assertTrue(line(fil1, "sketch setProperties").contains("point=[[0], [0, 0], [0, 2], ["), fil1);
        assertTrue(line(fil1, "sketch setProperties").contains("radius=0.1, radiusConstr=1"), fil1);
        assertEquals("sketch setSymbolProperties({text=0.1}, true)", line(fil1, "sketch setSymbolProperties"));
        String cha1 = Script.after(out, "show cha1");
        // The single dist setting is sent as both dist1 and dist2, so the chamfer is symmetric.
        assertTrue(line(cha1, "object cha1(1) chamfer(").endsWith("{point=[1], dist1=[0.2], dist2=[0.2]})"), cha1);
        // Unlike the fillet, the chamfer is sent through setFeatureProperties, and no
        // symbol-properties call is made for it.
        assertTrue(line(cha1, "sketch setFeatureProperties").contains("dist=0.2, distConstr=1"), cha1);
        assertFalse(cha1.contains("setSymbolProperties"), cha1);

        // the size must be positive: a zero or negative one stops the build
        out = run("create g2 fil1 Fillet", "select fil1 point sq1(1)", "set fil1 radius -0.1", "run g2");
        assertTrue(Script.after(out, "run g2").startsWith("error: Radius_must_be_positive"));
        // No dist is set, yet the build fails the same check, so the chamfer's initial distance is
        // not positive.
        out = run("create g2 cha1 Chamfer", "select cha1 point r1(2)", "run g2");
        assertTrue(Script.after(out, "run g2").startsWith("error: Distance_from_vertex_must_be_positive"));
    }

    @Test
    void aWorkPlaneHasItsOwnSketch() {
        // The square and the distance are created under work plane wp1 in a 3D sequence. The
        // handler calls carry the same selection encoding and distance as in the 2D case.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "create wp1 sq1 Square", "create wp1 dst1 Distance",
                "select dst1 entity1 sq1(1)", "select dst1 entity2 sq1(3)", "set dst1 distance 1.5", "run g3", "show dst1");
        String dst1 = Script.after(out, "show dst1");
        assertTrue(dst1.startsWith("dst1 (Distance): BUILT"), dst1);
        assertTrue(line(dst1, "sketch setProperties").contains("entity2=[[0], [0], [2], ["), dst1);
        assertTrue(line(dst1, "sketch setProperties").contains("distance=1.5"), dst1);
    }

    @Test
    void constraintWithoutEntitiesIsReported() {
        // Only entity1 is selected, and the shown feature carries a problem naming the missing
        // input entities.
        String out = run("create g2 dst1 Distance", "select dst1 entity1 sq1(1)", "run g2", "show dst1");
        assertTrue(Script.after(out, "show dst1").contains("problem error: You_need_to_provide_input_entities"));
    }

    @Test
    void registryRoutesEachOperationToItsUpdaters() {
        // Drives the registry singleton against a fresh CGHandler, whose record(id) returns the
        // calls made for that feature id, in order.
        SketchSnapshotRegistry registry = SketchSnapshotRegistry.getInstance();
        CGHandler handler = new CGHandler();
        SketchSnapshotData fillet = new SketchSnapshotData();
        fillet.setId(7);
        fillet.setOperationID("Fillet");
        fillet.set("point", new int[][] {{0}, {0}, {2}, {1, 0}});
        fillet.set("radius", 0.25);
        fillet.set("radiusConstr", 0);
        fillet.set("text", "0.25");
        // The first update creates the feature, sends its properties, sets it active and its build
        // state, and passes text through setSymbolProperties rather than setProperties. The second
        // update, after setFeatureActive(false), adds only updateActive(false, -1).
        registry.updateCGHFeature(handler, fillet, false);
        fillet.setFeatureActive(false);
        registry.updateCGHFeature(handler, fillet, false);
        assertArrayEquals(new String[] {"createFeature(Fillet, -1)",
            "setProperties({point=[[0], [0], [2], [1, 0]], radius=0.25, radiusConstr=0}, -1)", "initActive(true, -1)",
            "setBuildState(false, -1)", "setSymbolProperties({text=0.25}, true)", "updateActive(false, -1)"},
            handler.record(7));
        // A fillet yields no draw-edit payload, so serializeDrawEditData returns null.
        assertNull(registry.serializeDrawEditData(fillet));

        // an operation registered without symbol updater gets none; an unknown one gets no properties and no edit data
        SketchSnapshotData point = new SketchSnapshotData();
        point.setId(8);
        point.setOperationID("Point");
        point.set("p", new double[][] {{1.5}, {-2}});
        point.set("pid", new int[] {0});
        point.set("pConstr", new int[] {1, 0});
        registry.updateCGHFeature(handler, point, false);
        // Index 1 is the call right after createFeature. Point properties go through
        // setFeatureProperties, and the double matrix prints -2 as -2.0.
        assertEquals("setFeatureProperties({p=[[1.5], [-2.0]], pid=[0], pConstr=[1, 0]}, -1)", handler.record(8)[1]);
        assertFalse(Arrays.toString(handler.record(8)).contains("setSymbolProperties"));
        // Point payload: the type id, then 1, then the coordinates 1.5 and -2.
        ByteBuffer b = ByteBuffer.wrap(registry.serializeDrawEditData(point)).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(new int[] {FreeDrawEditEnums.POINT.getTypeId(), 1}, new int[] {b.getInt(), b.getInt()});
        assertArrayEquals(new double[] {1.5, -2}, new double[] {b.getDouble(), b.getDouble()});
        SketchSnapshotData unknown = new SketchSnapshotData();
        unknown.setId(9);
        unknown.setOperationID("NoSuchOp");
        registry.updateCGHFeature(handler, unknown, false);
        // With no updater for the id, only creation, activation and build state reach the handler.
        assertEquals("[createFeature(NoSuchOp, -1), initActive(true, -1), setBuildState(false, -1)]",
                Arrays.toString(handler.record(9)));
        assertNull(registry.serializeDrawEditData(unknown));

        // the build data the handler holds go into the snapshot, marked valid
        registry.initSnapshotAfterBuildData(handler, point);
        assertEquals(1, point.getAfterBuildData().getInt("restoreDataValid"));
        // Capturing the build data makes the handler record a build call with empty arrays, zeros
        // and -1 for feature 8.
        assertTrue(Arrays.asList(handler.record(8)).contains("build([], [], 0, 0, -1)"));
    }

    @Test
    void handlerSolutionUpdatesUnconstrainedValuesAndSelections() {
        // Builds the model directly: a square, a circle whose radius 0.5 is constrained, and a
        // distance of 2 between sq1 edges 1 and 3. The native handler is then taken from the run
        // sequence.
        Model model = new Model("model");
        GeomSequence g = model.geom().create("g", 2);
        GeomFeature sq1 = g.feature().create("sq1", "Square");
        GeomFeature c1 = g.feature().create("c1", "Circle");
        c1.set("r", "0.5");
        c1.set("rconstr", true);
        GeomFeature dst1 = g.feature().create("dst1", "Distance");
        dst1.selection("entity1").init(0).set("sq1", new int[] {1});
        dst1.selection("entity2").init(0).set("sq1", new int[] {3});
        dst1.set("distance", 2);
        g.run();
        CGHandler handler = g.getCgHandlerNative();

        // the solver moved the circle and changed its radius: the constrained radius stays
        handler.setProperties(c1.getId(), new GeomBuildOptions().set("r", 0.75).set("pos", new double[] {3, 4})
                .set("angle", 2 * Math.PI).set("rot", 0.0), -1);
        // Reading the solution back copies the unconstrained pos (3, 4) and leaves r at 0.5,
        // because rconstr is on.
        c1.getOperation().updateFromCGHandler(handler, true, true, new SketchSnapshotData());
        assertEquals("0.5", c1.getString("r"));
        assertArrayEquals(new double[] {3, 4}, c1.getDoubleArray("pos"));

        // the dimension takes the solved distance and the entity the handler moved it to
        GeomBuildOptions solved = new GeomBuildOptions();
        // Starts from the properties the handler already holds, so only entity2's third list and
        // the distance change.
        handler.getProperties(dst1.getId(), solved, -1);
        int[][] entity2 = solved.getIntMatrix("entity2");
        // Setting [1] points entity2 at entity 2 of its object, since the handler's numbers are
        // one less than the selection's.
        entity2[2] = new int[] {1};
        handler.setProperties(dst1.getId(), solved.set("entity2", entity2).set("distance", 1.25), -1);
        SketchSnapshotData data = new SketchSnapshotData();
        dst1.getOperation().updateFromCGHandler(handler, true, true, data);
        assertEquals(1.25, dst1.getDouble("distance"));
        // The solved distance is written both to the feature and to the snapshot data passed in.
        assertEquals(1.25, data.getDouble("distance"));
        String obj = dst1.selection("entity2").objects()[0];
        assertArrayEquals(new int[] {2}, dst1.selection("entity2").entities(obj, 0));
        // The selected object is the tag of the first geometry object that sq1 produced.
        assertEquals(sq1.getGeom().get(0).tag(), obj);
    }
}
