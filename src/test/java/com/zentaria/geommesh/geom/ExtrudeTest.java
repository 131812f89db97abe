/*
 * Drives the plug-in through Script.run, which takes script lines (geom, create, set, select, run,
 * show) and returns one transcript; Script.after then cuts out what a given command printed. Each
 * test checks the error lines of refused settings and the "show" records of built features, which
 * list property values and the kernel calls made for each object. The value helper pulls one
 * property line out of such a record. Every test runs its own script, so no state is shared
 * between tests.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

/** Work planes, Extrude, Revolve, Sweep, cross sections and the design-licence operations, run from the plug-in's start. */
class ExtrudeTest {
    /**
     * The whole line that each "run" of a sequence holding a design-licence operation is expected
     * to print; the loft test compares it, plus a newline, with the complete run output.
     */
    private static final String LICENCE = "error: Could_not_obtain_license_for#Design Module [license=DESIGN]";
    /**
     * The opening of the kernel call that a default Square produces; tests append further text so
     * that a match also pins the arguments that follow it.
     */
    private static final String SQUARE = "createRectangle(2, {size=[1.0, 1.0]";

    /** Script lines that make three points that a work plane goes through (the plane z = 1). */
    private static final String[] POINTS = {"geom g3 3", "create g3 pt1 Point", "set pt1 p 0; 0; 1", "create g3 pt2 Point",
        "set pt2 p 1; 0; 1", "create g3 pt3 Point", "set pt3 p 0; 1; 1"};


    /** The value line "  NAME = VALUE" of what "show FEATURE" printed. */
    private static String value(String shown, String name) {
        // Each record line is checked on its own, and the first line that matches wins if a name
        // appears more than once.
        for (String line : shown.split("\n")) {
            // The two leading spaces and " = " match the indentation of value lines in a show
            // record, so a name appearing inside an object line or a selection line does not
            // match.
            if (line.startsWith("  " + name + " = ")) {
                // The offset name.length() + 5 skips the two leading spaces and the three
                // characters " = "; for "  baseid = 0 1 2" and name "baseid" it returns "0 1 2".
                return line.substring(name.length() + 5);
            }
        }
        // Throwing rather than returning null makes a missing property fail the test, with the
        // whole record in the message.
        throw new AssertionError("no value " + name + " in\n" + shown);
    }

    // ---- the jobs -------------------------------------------------------------------------------

    @Test
    void workPlanesByCoordinatePlaneFaceOrVerticesEmbedTheirObjectsWithTheirMatrix() {
        // wp1 is a quick xz plane offset by 2; the bad value "xq" must be refused and leave xz in
        // place. wp2 lies parallel to face 1 of cyl1, and wp3 goes through the three points of
        // POINTS.
        String out = Script.run(POINTS, "create g3 cyl1 Cylinder", "create g3 wp1 WorkPlane", "set wp1 quickplane xz",
                "set wp1 quicky 2", "set wp1 quickplane xq", "set wp1 unite on", "create wp1 c1 Circle", "create wp1 sq1 Square",
                "create g3 wp2 WorkPlane", "set wp2 planetype faceparallel", "select wp2 face cyl1(1)", "create wp2 c2 Circle",
                "create g3 wp3 WorkPlane", "set wp3 planetype vertices", "select wp3 vertex1 pt1(1)", "select wp3 vertex2 pt2(1)",
                "select wp3 vertex3 pt3(1)", "create wp3 sq3 Square", "run g3", "show wp1", "show wp2", "show wp3");
        // The error text carries the refused value and the property name, each after a '#'.
        assertTrue(Script.after(out, "set wp1 quickplane xq").startsWith("error: Invalid_value_X_for_property_Y#xq#quickplane"));
        String wp1 = Script.after(out, "show wp1");
        // With quickplane still xz, the offset coordinate is reported as y, which also shows that
        // the refused "xq" did not change the plane.
        assertTrue(wp1.startsWith("wp1 (WorkPlane): BUILT\n") && value(wp1, "offsetcoordinatename").equals("y"), wp1);
        // united: one object of the plane's objects
        assertTrue(wp1.contains("  object wp1.uni embed(union([createCircle(") && !wp1.contains("object wp1.c1"), wp1);
        // A face-parallel plane still embeds its sketch objects one by one, each under its own
        // tag.
        assertTrue(Script.after(out, "show wp2").contains("  object wp2.c2(1) embed(createCircle("));
        // three vertices: the plug-in lays their coordinates out as the columns of the plane's matrix
        String wp3 = Script.after(out, "show wp3");
        // Columns are pt1 (0,0,1), pt2 (1,0,1) and pt3 (0,1,1), so the first row holds their x
        // values 0 1 0, the second their y values 0 0 1 and the third their z values 1 1 1.
        assertEquals("0 1 0; 0 0 1; 1 1 1", value(wp3, "buildwpmatrix"));
        // The same matrix reaches the embed call as its wrkpln argument, written as a list of its
        // rows.
        assertTrue(wp3.contains("  object wp3.sq3(1) embed(" + SQUARE) && wp3.contains(
                "{wrkpln=[[0.0, 1.0, 0.0], [0.0, 0.0, 1.0], [1.0, 1.0, 1.0]]})\n"), wp3);
    }

    @Test
    void extrudeAndRevolveWorkPlaneObjects() {
        // d0 is 2 cm, so its first distance becomes 0.02 in the length unit. The empty distance
        // and the three-column scale set near the end must be refused, leaving the earlier values
        // in force. rev1 sets pos 1 0 and tries a one-number axis.
        String out = Script.run("param d0 2[cm]", "geom g3 3", "create g3 wp1 WorkPlane", "set wp1 unite on",
                "create wp1 c1 Circle", "create wp1 sq1 Square", "create g3 ext1 Extrude", "select ext1 input wp1",
                "set ext1 distance d0 2 3", "set ext1 scale 1 1; 2 2; 1 1",
                "set ext1 displ 0 0; 1 0; 0 0", "set ext1 twist 0 45 90", "set ext1 distance", "set ext1 scale 1 1 1",
                "create g3 wp2 WorkPlane", "set wp2 quickplane yz", "create wp2 c2 Circle", "set c2 pos 3 0",
                "create g3 rev1 Revolve", "select rev1 input wp2", "set rev1 angle1 10",
                "set rev1 angle2 180", "set rev1 pos 1 0", "set rev1 axis 0", "run g3", "show ext1", "show rev1");
        // An empty distance list is refused with "a non-empty value" as the expectation, so "d0 2
        // 3" stays.
        assertTrue(Script.after(out, "set ext1 distance").startsWith(
                "error: Invalid_value_X_for_property_Y#[]#distance [property=distance] [value=[]] [expected=a non-empty value]"));
        // The accepted scale "1 1; 2 2; 1 1" has three rows of two, one row per distance; "1 1 1"
        // is a single row of three and is refused.
        assertTrue(Script.after(out, "set ext1 scale 1 1 1").startsWith("error: Invalid_value_X_for_property_Y#[[1, 1, 1]]#scale"));
        // A lone 0 is refused, so the axis keeps the default direction that appears below as the
        // second column of revaxis, (0,1).
        assertTrue(Script.after(out, "set rev1 axis 0").startsWith("error: Invalid_value_X_for_property_Y#[0]#axis"));
        String ext1 = Script.after(out, "show ext1");
        // a new extrusion or revolution takes the last work plane before it
        assertTrue(ext1.startsWith("ext1 (Extrude): BUILT\n") && value(ext1, "workplane").equals("wp1"), ext1);
        // Because wp1 unites its objects, one extruded object comes from the union of the circle
        // and the square.
        assertTrue(ext1.contains("  object ext1(1) extrude(embed(union([createCircle("), ext1);
        // distances in the length unit, one layer each; scales and displacements go as one row per coordinate
        assertTrue(ext1.contains("distance=[[0.02, 2.0, 3.0]], scale=[[1.0, 2.0, 1.0], [1.0, 2.0, 1.0]], "
                + "displ=[[0.0, 1.0, 0.0], [0.0, 0.0, 0.0]], twist=[0.0, 0.7853981633974483, 1.5707963267948966]"), ext1);
        String rev1 = Script.after(out, "show rev1");
        // rev1 was created after wp2, so wp2, not wp1, is its work plane.
        assertTrue(rev1.startsWith("rev1 (Revolve): BUILT\n") && value(rev1, "workplane").equals("wp2"), rev1);
        assertTrue(rev1.contains("  object rev1(1) revolve(embed(createCircle("), rev1);
        // revaxis holds the point (1,0) and the direction (0,1) as columns, giving the rows [1,0]
        // and [0,1]; the angles 10 and 180 degrees become 0.1745... and pi.
        assertTrue(rev1.contains("revaxis=[[1.0, 0.0], [0.0, 1.0]], angles=[0.17453292519943295, 3.141592653589793]"), rev1);
    }

    @Test
    void extrudeAWorkPlaneSketchOfSeveralObjects() {
        // wp1 is the plane z = 2 with two objects and no unite, and the square is moved to (2,0)
        // so the two objects can be told apart in the record.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "set wp1 quickz 2", "create wp1 c1 Circle",
                "create wp1 sq1 Square", "set sq1 pos 2 0", "create g3 ext1 Extrude", "select ext1 input wp1",
                "set ext1 distance 1 2", "run g3", "show ext1");
        String ext1 = Script.after(out, "show ext1");
        // the work plane's tag stands for all its objects: each is extruded from the plane z = 2 (its origin and the points
        // one along its x- and y-axis)
        String plane = "wrkpln=[[0.0, 1.0, 0.0], [0.0, 0.0, 1.0], [2.0, 2.0, 2.0]]";
        // Worked: the plane's origin (0,0,2) and the points (1,0,2) and (0,1,2) form the columns,
        // so the rows are [0,1,0], [0,0,1] and [2,2,2].
        assertTrue(ext1.startsWith("ext1 (Extrude): BUILT\n"), ext1);
        // Without unite, each object of the plane becomes its own extruded object, ext1(1) for the
        // circle and ext1(2) for the square.
        assertTrue(ext1.contains("  object ext1(1) extrude(embed(createCircle(2, {a=1.0"), ext1);
        assertTrue(ext1.contains("  object ext1(2) extrude(embed(" + SQUARE + ", base=corner, pos=[2.0, 0.0]"), ext1);
        assertTrue(ext1.contains(")), {" + plane + "}), {"), ext1);
        // Two distances are given, yet the defaults for scale, displacement and twist each hold a
        // single entry, and the plane matrix is repeated in the extrude options.
        assertTrue(ext1.contains("distance=[[1.0, 2.0]], scale=[[1.0], [1.0]], displ=[[0.0], [0.0]], twist=[0.0], " + plane + "})\n"),
                ext1);
    }

    @Test
    void sweepAFaceAlongASpineCurveWithTwistAndScaling() {
        // A circle of radius 0.2 is swept along a line segment from the origin to (0,0,3), with
        // scale 1+s and twist 90*s over the normalized arc length; maxknots 1 must be refused.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "create wp1 c1 Circle", "set c1 r 0.2",
                "create g3 ls1 LineSegment", "set ls1 specify1 coord", "set ls1 specify2 coord", "set ls1 coord2 0 0 3",
                "create g3 swe1 Sweep", "select swe1 face wp1(1)", "select swe1 edge ls1(1)",
                "set swe1 parameterization normalizedarclength", "set swe1 align moveface", "set swe1 scale 1+s",
                "set swe1 twist 90*s", "set swe1 maxknots 1", "run g3", "show swe1");
        // A value of 1 for maxknots is refused, so the default stays.
        assertTrue(Script.after(out, "set swe1 maxknots 1").startsWith("error: Invalid_value_X_for_property_Y#1#maxknots"));
        String swe1 = Script.after(out, "show swe1");
        assertTrue(swe1.startsWith("swe1 (Sweep): BUILT\n"), swe1);
        // the direction-defining edge defaults to the first edge to follow
        assertTrue(swe1.contains("  selection diredge = dim 1 ls1(1)\n"), swe1);
        // The swept face is the sketch circle, embedded from its work plane, with a=0.2 from its
        // radius.
        assertTrue(swe1.contains("object swe1(1) sweep(embed(createCircle(2, {a=0.2"), swe1);
        // The spine is a single curve whose points carry a weight of 1.0 after their coordinates,
        // running from (0,0,0) to (0,0,3).
        assertTrue(swe1.contains("createSpine([createCurve([[0.0, 0.0, 0.0, 1.0], [0.0, 0.0, 3.0, 1.0]])], [[0]], 1.0E-7, false"), swe1);
        // scale and twist (degrees, to radians) evaluated along the spine's parameter 0..1
        assertTrue(swe1.contains("createCurve(3, [0.0, 1.0], [[1.0, 0.0, 0.0], [2.0, 0.0, 1.0]]"), swe1);
        // For twist 90*s, 0 degrees at s = 0 and 90 degrees at s = 1 become 0 and pi/2 radians.
        assertTrue(swe1.contains("createCurve(3, [0.0, 1.0], [[0.0, 0.0, 0.0], [1.5707963267948966, 0.0, 1.0]]"), swe1);
        // wp1 was left at its default plane, whose matrix has origin (0,0,0) and unit points along
        // x and y; align and the other sweep options follow it in the same map.
        assertTrue(swe1.contains("{workplane=[[0.0, 1.0, 0.0], [0.0, 0.0, 1.0], [0.0, 0.0, 0.0]], align=moveface, adjustlen=0.1, "
                + "twistcomp=on"), swe1);
    }

    @Test
    void crossSectionsIntersectThe3DObjectsWithAWorkPlane() {
        // cro1 keeps its default and cuts every 3D object; cro2 cuts only the selected cyl1, and
        // "some" is refused. cro3 lives in a 2D sequence and refers to a work plane of g3, where a
        // cylinder tag is refused.
        String out = Script.run("geom g3 3", "create g3 cyl1 Cylinder", "create g3 tor1 Torus", "create g3 wp1 WorkPlane",
                "create wp1 cro1 CrossSection", "create g3 wp2 WorkPlane", "create wp2 cro2 CrossSection",
                "set cro2 intersect selected", "select cro2 input cyl1", "set cro2 intersect some", "geom g2 2",
                "create g2 cro3 CrossSection", "set cro3 workplane g3/cyl1", "set cro3 workplane g3/wp1", "run g3", "run g2",
                "show wp1", "show wp2", "show cro3");
        // Only the listed choices are accepted for intersect, so cro2 stays on "selected".
        assertTrue(Script.after(out, "set cro2 intersect some").startsWith("error: Invalid_value_X_for_property_Y#some#intersect"));
        assertTrue(Script.after(out, "set cro3 workplane g3/cyl1").startsWith(
                "error: Invalid_value_X_for_property_Y#g3/cyl1#workplane"));
        // The default cross section gives one object per 3D object, tagged work plane, cross
        // section and then source object, each cut, mapped to the plane and embedded.
        String wp1 = Script.after(out, "show wp1");
        assertTrue(wp1.contains("  object wp1.cro1.cyl1(1) embed(toWorkPlane(intersect([createBox(") && wp1.contains(
                "  object wp1.cro1.tor1(1) embed(toWorkPlane(intersect([createBox("), wp1);
        String wp2 = Script.after(out, "show wp2");
        assertTrue(wp2.startsWith("wp2 (WorkPlane): BUILT\n") && !wp2.contains("message"), wp2);
        // The selection limits the cut to cyl1, so no tor1 object appears.
        assertTrue(wp2.contains("  object wp2.cro2.cyl1(1) ") && !wp2.contains("tor1"), wp2);
        String cro3 = Script.after(out, "show cro3");
        // In a 2D sequence the cross section's objects are not embedded; they are the mapped cuts
        // themselves, again one per 3D object of g3.
        assertTrue(cro3.startsWith("cro3 (CrossSection): BUILT\n") && cro3.contains("  object cro3.cyl1(1) toWorkPlane(intersect(")
                && cro3.contains("  object cro3.tor1(1) "), cro3);
    }

    @Test
    void loftThickenMidsurfaceAnd3DFilletsAndChamfersStopAtTheDesignLicence() {
        // Each of the five sequences holds one design-licence operation (loft, thicken,
        // midsurface, 3D fillet and 3D chamfer), so each run can be checked on its own. A negative
        // total thickness must be refused before the run.
        String out = Script.run("geom g1 3", "create g1 cyl1 Cylinder", "create g1 tor1 Torus", "create g1 loft1 Loft",
                "select loft1 profile cyl1 tor1", "run g1", "geom g2 3", "create g2 cyl2 Cylinder", "create g2 thi1 Thicken",
                "select thi1 input cyl2", "set thi1 totalthick -1", "set thi1 totalthick 0.1", "run g2", "geom g3 3",
                "create g3 cyl3 Cylinder", "create g3 mid1 Midsurface", "select mid1 input cyl3", "run g3", "geom g4 3",
                "create g4 cyl4 Cylinder", "create g4 fil1 Fillet3D", "select fil1 edge cyl4(1,2)", "set fil1 radius 0.1",
                "run g4", "geom g5 3", "create g5 cyl5 Cylinder", "create g5 cha1 Chamfer3D", "select cha1 edge cyl5(3)",
                "set cha1 radius 0.2", "run g5", "show loft1", "show cha1");
        // The accepted range [0, Infinity) appears in the error, so 0.1 is taken and -1 is not.
        assertTrue(Script.after(out, "set thi1 totalthick -1").startsWith(
                "error: Invalid_value_X_for_property_Y#-1#totalthick [property=totalthick] [value=-1] [expected=[0, Infinity)]"));
        // Each run prints the licence error and nothing more, which the exact comparison enforces.
        for (String seq : new String[] {"g1", "g2", "g3", "g4", "g5"}) {
            assertEquals(LICENCE + "\n", Script.after(out, "run " + seq), seq);
        }
        String loft1 = Script.after(out, "show loft1");
        // A feature stopped this way is in state ERROR, keeps the licence message and has no
        // objects.
        assertTrue(loft1.startsWith("loft1 (Loft): ERROR\n")
                && loft1.contains("  message: Could_not_obtain_license_for#Design Module\n") && !loft1.contains("  object "), loft1);
        // The chamfer ends the same way as the loft.
        assertTrue(Script.after(out, "show cha1").startsWith("cha1 (Chamfer3D): ERROR\n"));
    }

    // ---- the rules they rest on -------------------------------------------------------------------

    @Test
    void extrudeDistancesLayersAndTheirChecks() {
        // ext1's three distances are shown before any run; then reverse, no input faces and a
        // single distance make run g3 fail. ext2 first fails with a lone zero distance, then
        // builds with two distances and no input faces.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "create wp1 sq1 Square", "create g3 ext1 Extrude",
                "select ext1 input wp1", "set ext1 distance 1 2 3", "show ext1",
                "set ext1 reverse on", "set ext1 includeinput off", "set ext1 distance 1", "run g3", "show ext1",
                "geom g4 3", "create g4 wp2 WorkPlane", "create wp2 sq2 Square", "create g4 ext2 Extrude",
                "select ext2 input wp2", "set ext2 distance 0", "run g4", "set ext2 includeinput off",
                "set ext2 distance 2 1", "run g4", "show ext2");
        // each layer and cross section gets a base id, the input face keeps 0
        assertEquals("0 1 3 4 5 6 2", value(Script.after(out, "show ext1"), "baseid"));
        // without the input faces one distance is too few; a single zero distance is too few even with them
        assertTrue(Script.after(out, "run g3").startsWith("error: Extrude_distances_are_too_few"));
        // The expected error belongs to the first "run g4", the one with a single zero distance;
        // the later run with 2 1 builds.
        assertTrue(Script.after(out, "run g4").startsWith("error: Extrude_distances_are_too_few"));
        String ext2 = Script.after(out, "show ext2");
        // The distances keep the order given, 2 then 1, and includeinput off appears as 0.
        assertTrue(ext2.startsWith("ext2 (Extrude): BUILT\n")
                && ext2.contains("includeinput=0, crossfaces=1, distance=[[2.0, 1.0]]"), ext2);

        // extruding to vertices: the distances are the vertices' heights over the plane the plug-in finds from its
        // matrix, in order (reversing applies to given distances only)
        out = Script.run(POINTS, "create g3 pt4 Point", "set pt4 p 0; 0; 3", "create g3 pt5 Point", "set pt5 p 0; 0; -0.5",
                "create g3 wp2 WorkPlane", "set wp2 planetype vertices", "select wp2 vertex1 pt1(1)", "select wp2 vertex2 pt2(1)",
                "select wp2 vertex3 pt3(1)", "create wp2 sq1 Square", "create g3 ext2 Extrude", "select ext2 input wp2",
                "set ext2 specify vertices", "set ext2 reverse on", "select ext2 vertex pt4(1) pt5(1)", "run g3", "show ext2");
        // The plane goes through z = 1, so pt4 at z = 3 lies 2 above it and pt5 at z = -0.5 lies
        // 1.5 below it; the expected list is [-1.5, 2.0], with reverse not negating them.
        assertTrue(Script.after(out, "show ext2").contains("distance=[[-1.5, 2.0]], scale=[[1.0], [1.0]]"), out);
    }

    @Test
    void workPlaneMatricesComeFromThePlanesValues() {
        // Worked for wp4: its columns are the point (1,2,3), then (1,2.7071,2.2929), which is that
        // point plus the in-plane direction (0,0.7071,-0.7071) orthogonal to the normal (0,1,1),
        // and then (0,2,3), the point plus the horizontal direction (-1,0,0). wp6 projects an axis
        // vertex at the origin, and wp7 lacks a face.
        String out = Script.run("geom g3 3", "create g3 wp4 WorkPlane", "set wp4 planetype normalvector",
                "set wp4 normalvector 0 1 1", "set wp4 normalcoord 1 2 3", "set wp4 normalvector 0 0 0", "create g3 wp5 WorkPlane",
                "set wp5 planetype coordinates", "set wp5 genpoints 0 0 1; 1 0 1; 0 1 1", "create g3 pt1 Point",
                "create g3 wp6 WorkPlane", "set wp6 quickaxis vertexproj", "select wp6 axisvertex pt1(1)", "run g3", "show wp4",
                "show wp5", "geom g5 3", "create g5 wp7 WorkPlane", "set wp7 planetype faceparallel", "run g5");
        // A zero normal gives no direction and is refused, so (0,1,1) stays.
        assertTrue(Script.after(out, "set wp4 normalvector 0 0 0").startsWith(
                "error: Invalid_value_X_for_property_Y#[0, 0, 0]#normalvector"));
        // the point on the plane, then the points one along the in-plane and the horizontal directions that the plug-in
        // derives from the normal
        assertEquals("1 1 0; 2 2.7071067811865475 2; 3 2.2928932188134525 3",
                value(Script.after(out, "show wp4"), "buildwpmatrix"));
        // the points are given as rows and the matrix holds them as columns
        assertEquals("0 1 0; 0 0 1; 1 1 1", value(Script.after(out, "show wp5"), "buildwpmatrix"));
        // an axis vertex at the plane's origin gives no direction; a face plane needs its face
        assertTrue(Script.after(out, "run g3").startsWith("error: Axis_vertex_too_close_to_origin"));
        // A face-parallel plane with no face selected stops the run of its sequence.
        assertTrue(Script.after(out, "run g5").startsWith("error: You_must_specify_the_face"));
    }

    @Test
    void aTransformedWorkPlaneTurnsAboutTheAxisItsTypeNames() {
        // Only the rotation about x is set, by 90 degrees, so the plane's origin stays at (0,0,0).
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "set wp1 planetype transformed",
                "set wp1 transaxistype x", "set wp1 transrot 90", "run g3", "show wp1");
        // a quarter turn about x: the x-axis stays, the y-axis becomes z
        double[] m = Arrays.stream(value(Script.after(out, "show wp1"), "buildwpmatrix").split(";? "))
                .mapToDouble(Double::parseDouble).toArray();
        // The regular expression splits on "; " and on spaces, giving nine numbers row by row; the
        // columns are the origin (0,0,0), (1,0,0) and (0,0,1), the rotated y point. The tolerance
        // allows for cos 90 degrees not being exactly zero in floating point.
        assertArrayEquals(new double[] {0, 1, 0, 0, 0, 0, 0, 0, 1}, m, 1e-12);
    }

    @Test
    void aPartsWorkPlaneSketchTakesThePartsArguments() {
        // The part argument rad is used as the expression for the radius of a circle in the part's
        // work plane.
        String out = Script.run("part p1 3", "arg p1 rad 0.3", "create p1 wp1 WorkPlane", "create wp1 c1 Circle",
                "set c1 r rad", "run p1", "show c1");
        // Empty output means the set was accepted, since rad is known in the part's scope.
        assertEquals("", Script.after(out, "set c1 r rad"));
        // At build time rad is evaluated to 0.3.
        assertTrue(Script.after(out, "show c1").contains(", r=0.3, "), out);
    }

    @Test
    void revolveAnglesAndAxes() {
        // rev1 sets angle2 to 90, then switches to a full revolution about a 3D axis through
        // (1,2,3) along z; "half" must be refused. rev2 revolves from a work plane but is given a
        // cylinder and no plane.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "create wp1 c1 Circle", "create g3 rev1 Revolve",
                "select rev1 input wp1", "set rev1 angle2 90", "set rev1 angtype full",
                "set rev1 axistype 3d", "set rev1 pos3 1 2 3", "set rev1 axis3 0 0 1", "set rev1 angtype half", "run g3",
                "show rev1", "geom g4 3", "create g4 cyl1 Cylinder", "create g4 rev2 Revolve", "set rev2 revolvefrom workplane",
                "select rev2 input cyl1", "run g4");
        // Only the listed angle types are accepted, so the revolution stays full.
        assertTrue(Script.after(out, "set rev1 angtype half").startsWith("error: Invalid_value_X_for_property_Y#half#angtype"));
        String rev1 = Script.after(out, "show rev1");
        // a full revolution takes no angles from the values; a 3D axis goes as point and direction columns
        assertTrue(rev1.contains("revaxis=[[1.0, 0.0], [2.0, 0.0], [3.0, 1.0]], angles=[0.0, 6.283185307179586]"), rev1);
        // The record of a full revolution does not carry origfaces=1.
        assertFalse(rev1.contains("origfaces=1"), rev1);
        // revolving objects from a work plane needs the work plane
        assertTrue(Script.after(out, "run g4").startsWith("error: No_work_plane_selected"));
    }

    @Test
    void sweepNeedsAParameterRangeAlongTheSpine() {
        // The first run uses the default arc-length parameterization and fails; after switching to
        // internal, the same sequence builds.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "create wp1 c1 Circle", "create g3 ls1 LineSegment",
                "set ls1 specify1 coord", "set ls1 specify2 coord", "set ls1 coord2 0 0 3", "create g3 swe1 Sweep",
                "select swe1 face wp1(1)", "select swe1 edge ls1(1)", "set swe1 align moveface", "run g3",
                "set swe1 parameterization internal", "run g3");
        // arc length: the kernel's edge lengths (none here) make the range; internal: the spine's parameter range (0..1
        // over its one edge)
        assertTrue(Script.after(out, "run g3").startsWith("error: Parameter_minimum_must_be_less_than_parameter_maximum"));
        // The transcript ends with the second run's success and then the stop line that Script.run
        // adds.
        assertTrue(out.endsWith("> run g3\nbuilt g3\nstopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    @Test
    void fillet3DAndChamfer3DShareOneOperationWithAFilletOnlyOption() {
        // Both features are made and the same setting is tried on each; cha1 is then shown to
        // check its properties.
        String out = Script.run("geom g3 3", "create g3 fil1 Fillet3D", "set fil1 filletsharp on", "create g3 cha1 Chamfer3D",
                "set cha1 filletsharp on", "show cha1");
        // Empty output means the fillet accepted filletsharp.
        assertEquals("", Script.after(out, "set fil1 filletsharp on"));
        // The chamfer does not have filletsharp at all, so the same set is refused as an unknown
        // property.
        assertTrue(Script.after(out, "set cha1 filletsharp on").startsWith("error: Unknown_property_X#filletsharp"));
        // The chamfer shows yshaped, off unless it is set.
        assertTrue(Script.after(out, "show cha1").contains("  yshaped = off\n"));
        // The registry makes a Chamfer3D with the same class that handles fillets.
        assertTrue(GeomOperationID.ID.createOperation("Chamfer3D") instanceof FilletChamfer3D);
        // Both bounds of the range are 3, so the operation is offered only in 3D sequences.
        assertArrayEquals(new int[] {3, 3}, GeomOperationID.ID.sdimRange("Fillet3D"));
        // The description of Chamfer3D drops the "3D" of its id.
        assertEquals("Chamfer", GeomOperationID.ID.description("Chamfer3D"));
    }
}
