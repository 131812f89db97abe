/*
 * Checks, through text scripts run by Script, how selection features choose geometry entities and
 * how the results of a geometry build are reported. Each test runs one script and cuts the printed
 * transcript with Script.after. It then reads single output selections from a feature's "show"
 * text with the output helper. Expected strings use the form "dim D obj(n)(entities)" or "objects
 * obj(n) ...". Most tests share the four-point setup in POINTS through the points helper.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;


/** Geometry selections (explicit, by position, adjacent, set operations) and result selections through the example host. */
class SelectionsTest {
    /** Four points, each an object: pt1(1) at (0,0), pt1(2) at (1,0), pt1(3) at (5,0), pt1(4) at (0,1). */
    private static final String[] POINTS = {"geom g2 2", "create g2 pt1 Point", "set pt1 p 0 1 5 0 ; 0 0 0 1"};

    /**
     * Passes the shared point setup and the extra commands to Script.run, so a test can name pt1
     * and its four points.
     */
    private static String points(String... more) {
        return Script.run(POINTS, more);
    }

    /** What "show FEATURE" printed for one of the feature's output selections. */
    private static String output(String shown, String tag) {
        // The show text is read line by line, and the first line whose prefix matches gives the
        // answer.
        for (String line : shown.split("\n")) {
            // The prefix ends in " = ", so asking for tag "sel1" never matches the "sel1_pnt" or
            // "sel1_dom" lines that follow it.
            if (line.startsWith("  output " + tag + " = ")) {
                return line.substring(("  output " + tag + " = ").length());
            }
        }
        // Failing here puts the whole show text in the failure message, so a missing output
        // selection can be diagnosed from the report alone.
        throw new AssertionError("no output selection " + tag + " in\n" + shown);
    }

    /**
     * sel1 names whole objects with no dimension, which gives an object-level output plus derived
     * point and domain outputs that cover all entities. sel4 is created with nothing selected and
     * so builds with a warning.
     */
    @Test
    void explicitSelectionsOfObjectsAndOfEntitiesAtEachDimension() {
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "create g2 c1 Circle", "create g2 sel1 ExplicitSelection",
                "select sel1 selection sq1 c1", "create g2 sel0 ExplicitSelection", "select sel0 selection 0 sq1(1,2)",
                "create g2 sel2 ExplicitSelection", "select sel2 selection 1 sq1(3) c1(1)", "create g2 sel3 ExplicitSelection",
                "select sel3 selection 2 sq1", "create g2 sel4 ExplicitSelection", "run g2", "show sel1", "show sel0", "show sel2",
                "show sel3", "show sel4");
        // Script.after gives the printed text that follows each "show" command, so each block can
        // be checked on its own.
        String sel1 = Script.after(out, "show sel1");
        assertTrue(sel1.startsWith("sel1 (ExplicitSelection): BUILT\n") && sel1.contains("  selshow = all\n"), sel1);
        assertEquals("objects sq1(1) c1(1)", output(sel1, "sel1"));
        assertEquals("dim 0 sq1(1)(all) c1(1)(all)", output(sel1, "sel1_pnt"));
        assertEquals("dim 2 sq1(1)(all) c1(1)(all)", output(sel1, "sel1_dom"));
        String sel0 = Script.after(out, "show sel0");
        assertEquals("dim 0 sq1(1)(1,2)", output(sel0, "sel0"));
        assertTrue(sel0.contains("  selshow = on\n") && sel0.contains("  showcontang = off\n"), sel0);
        String sel2 = Script.after(out, "show sel2");
        assertEquals("dim 1 sq1(1)(3) c1(1)(1)", output(sel2, "sel2"));
        assertTrue(sel2.contains("  showcontang = on\n"), sel2); // boundaries of a 2D geometry can group by tangency
        // all domains of sq1: the stand-in's square is one domain
        assertEquals("dim 2 sq1(1)(1)", output(Script.after(out, "show sel3"), "sel3"));
        String sel4 = Script.after(out, "show sel4");
        assertTrue(sel4.startsWith("sel4 (ExplicitSelection): WARNING\n") && sel4.contains("  problem warning: Empty_selection\n"), sel4);
    }

    /**
     * Ball, box, disk and cylinder selections are measured against known point coordinates;
     * rejected property values must leave the earlier value in place.
     */
    @Test
    void selectionsByPositionTakeTheirCentersSizesAndConditions() {
        // The ball sits at the origin with radius 1.5, so (0,0), (1,0) and (0,1) lie inside it and
        // (5,0) does not. The disk is centred at (4,0), so only (5,0), at distance 1, is inside.
        String out = points("create g2 sq1 Square", "create g2 ball1 BallSelection", "set ball1 entitydim 0", "set ball1 r 1.5",
                "set ball1 r -1", "create g2 box1 BoxSelection", "set box1 entitydim -1", "set box1 xmin 0.5",
                "set box1 condition inside", "create g2 disk1 DiskSelection", "set disk1 entitydim 0", "set disk1 posx 4",
                "set disk1 r 1.5", "set disk1 rin -1", "run g2", "show ball1", "show box1", "show disk1",
                "geom g3 3", "create g3 p3 Point", "set p3 p 0 0 3 ; 0 2 0 ; 0 0 0", "create g3 cyl1 CylinderSelection",
                "set cyl1 entitydim 0", "set cyl1 r 1", "set cyl1 top 1", "set cyl1 bottom -1", "run g3", "show cyl1");
        // The message lists the property, the rejected value and the allowed range; because r = -1
        // is refused, the show output below still reports r = 1.5.
        assertTrue(Script.after(out, "set ball1 r -1").startsWith(
                "error: Invalid_value_X_for_property_Y#-1#r [property=r] [value=-1] [expected=[0, Infinity)]"));
        assertTrue(Script.after(out, "set disk1 rin -1").startsWith("error: Invalid_value_X_for_property_Y#-1#rin"));
        String ball1 = Script.after(out, "show ball1");
        // posx = 0 and condition = intersects were never set here, so the show output reports
        // their values as set by the feature.
        assertTrue(ball1.contains("  posx = 0\n") && ball1.contains("  r = 1.5\n") && ball1.contains("  condition = intersects\n"), ball1);
        assertEquals("dim 0 pt1(1)(1) pt1(2)(1) pt1(3)() pt1(4)(1) sq1(1)()", output(ball1, "ball1"));
        // With objects chosen (entitydim -1), the box has xmin 0.5 and condition inside. It keeps
        // only the points at x >= 0.5: pt1(2) at (1,0) and pt1(3) at (5,0).
        assertEquals("objects pt1(2) pt1(3)", output(Script.after(out, "show box1"), "box1"));
        assertEquals("dim 0 pt1(1)() pt1(2)() pt1(3)(1) pt1(4)() sq1(1)()", output(Script.after(out, "show disk1"), "disk1"));
        // about the z axis through the origin, between z = -1 and 1
        assertEquals("dim 0 p3(1)(1) p3(2)() p3(3)()", output(Script.after(out, "show cyl1"), "cyl1"));
    }

    /**
     * adj1 keeps the feature's starting entity and output levels, a domain in and boundaries out.
     * adj2 asks for domains again, and the show output then turns showextint off.
     */
    @Test
    void adjacentEntitiesOfASelection() {
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "create g2 sel1 ExplicitSelection",
                "select sel1 selection 2 sq1(1)", "create g2 adj1 AdjacentSelection", "set adj1 input sel1", "set adj1 interior on",
                "create g2 adj2 AdjacentSelection", "set adj2 input sel1", "set adj2 outputdim 2", "run g2", "show adj1", "show adj2");
        String adj1 = Script.after(out, "show adj1");
        assertTrue(adj1.startsWith("adj1 (AdjacentSelection): BUILT\n"), adj1);
        // The properties are compared as one joined block, so this also checks the order in which
        // show prints them.
        assertTrue(adj1.contains("  entitydim = 2\n  input = sel1\n  outputdim = 1\n  showextint = on\n  exterior = on\n  interior = on\n"),
                adj1);
        // the boundaries of the domain: the stand-in's objects know no adjacency, so there are none
        assertEquals("dim 1 sq1(1)()", output(adj1, "adj1"));
        String adj2 = Script.after(out, "show adj2");
        assertTrue(adj2.contains("  outputdim = 2\n  showextint = off\n"), adj2);
        assertEquals("dim 2 sq1(1)()", output(adj2, "adj2"));
    }

    /**
     * Going from an edge down to dimension 0 yields both of the segment's end vertices.
     */
    @Test
    void adjacentVerticesOfAnEdge() {
        String out = Script.run("geom g3 3", "create g3 ls1 LineSegment", "set ls1 specify1 coord", "set ls1 specify2 coord",
                "set ls1 coord1 2 0 0", "set ls1 coord2 5 0 0", "create g3 sel1 ExplicitSelection", "select sel1 selection 1 ls1(1)",
                "create g3 adj1 AdjacentSelection", "set adj1 entitydim 1", "set adj1 input sel1", "set adj1 outputdim 0", "run g3",
                "show adj1");
        // the segment's end vertices, (2,0,0) and (5,0,0)
        assertEquals("dim 0 ls1(1)(1,2)", output(Script.after(out, "show adj1"), "adj1"));
    }

    /**
     * The polygon is the triangle (1,0), (2,0), (2,1). With keep on, the original is kept next to
     * its mirror image, and a ball of radius 0.01 at (-2,1) finds only the mirrored vertex.
     */
    @Test
    void aBallFindsTheVertexOfAMirroredObject() {
        String out = Script.run("geom g2 2", "create g2 pol1 Polygon", "set pol1 table 1 0; 2 0; 2 1", "create g2 mir1 Mirror",
                "select mir1 input pol1", "set mir1 keep on", "create g2 ball1 BallSelection", "set ball1 entitydim 0",
                "set ball1 posx -2", "set ball1 posy 1", "set ball1 r 0.01", "run g2", "show ball1");
        // (2,1), mirrored in the line through the origin with normal (1,0)
        assertEquals("dim 0 pol1(1)() mir1(1)(4)", output(Script.after(out, "show ball1"), "ball1"));
    }

    /**
     * Objects built in a work plane are named in the 3D geometry with a dotted prefix, wp2.ls2.
     * Selecting the work plane's vertices and taking the vertices next to its one edge both give
     * the same two points.
     */
    @Test
    void entitiesOfAnObjectEmbeddedFromAWorkPlane() {
        String out = Script.run("geom g3 3", "create g3 wp2 WorkPlane", "set wp2 quickplane yz", "create wp2 ls2 LineSegment",
                "set ls2 specify1 coord", "set ls2 specify2 coord", "set ls2 coord2 4 1", "run g3", "create g3 a0 ExplicitSelection",
                "select a0 selection 0 wp2", "create g3 e1 ExplicitSelection", "select e1 selection 1 wp2.ls2(1)(1)",
                "create g3 adj AdjacentSelection", "set adj entitydim 1", "set adj input e1", "set adj outputdim 0", "run g3",
                "show a0", "show adj");
        assertEquals("dim 0 wp2.ls2(1)(1,2)", output(Script.after(out, "show a0"), "a0"));
        assertEquals("dim 0 wp2.ls2(1)(1,2)", output(Script.after(out, "show adj"), "adj"));
    }

    @Test
    void selectionsOfAFinalizedGeometry() {
        // The second run follows selections added after the geometry was already finalized.
        String out = Script.run("geom r3 3", "create r3 cylr Cylinder", "create r3 finr Finalize", "run r3",
                "create r3 dsel ExplicitSelection", "select dsel selection 3 finr(1)", "create r3 bsel BallSelection", "run r3",
                "show dsel");
        // Creating the ball selection after a run only prints a confirmation, with no error text
        // after it.
        assertEquals("created bsel\n", Script.after(out, "create r3 bsel BallSelection"));
        assertEquals("dim 3 finr(1)(1)", output(Script.after(out, "show dsel"), "dsel"));
    }

    /**
     * After the build, vertex 2 is the only valid vertex left in e2, so the adjacency result is
     * the segment's single edge.
     */
    @Test
    void onlyEntitiesThatTheObjectHasAreSelected() {
        // the segment has vertices 1 and 2: vertex 5, selected before the build, is not held; once built, select refuses it
        String out = Script.run("geom g2 2", "create g2 ls1 LineSegment", "set ls1 specify1 coord", "set ls1 specify2 coord",
                "set ls1 coord2 1 0", "create g2 e2 ExplicitSelection", "select e2 selection 0 ls1(2,5)",
                "create g2 adj1 AdjacentSelection", "set adj1 entitydim 0", "set adj1 input e2", "run g2", "show adj1",
                "select e2 selection 0 ls1(5)");
        assertEquals("dim 1 ls1(1)(1)", output(Script.after(out, "show adj1"), "adj1"));
        assertTrue(Script.after(out, "select e2 selection 0 ls1(5)").startsWith("error: Invalid_value_X_for_property_Y#5#selection"));
    }

    /**
     * A Move takes a selection feature as its input instead of listing objects directly. The moved
     * object's stored expression starts from the point created at (1,2,3).
     */
    @Test
    void aNamedSelectionAsAFeaturesInput() {
        // The ball selection is centred at x = 9 with no radius set here, and by the warning
        // checked below it holds no object.
        String out = Script.run("geom m3 3", "create m3 ptm Point", "set ptm p 1; 2; 3", "run m3", "create m3 msel1 ExplicitSelection",
                "select msel1 selection ptm", "create m3 mov1 Move", "set mov1 input msel1", "set mov1 displx 1",
                "create m3 ball1 BallSelection", "set ball1 entitydim -1", "set ball1 posx 9", "create m3 mov2 Move",
                "set mov2 input ball1", "run m3", "show mov1", "show mov2", "show m3");
        String mov1 = Script.after(out, "show mov1");
        // The show text spells out the named selection's content, so the input's objects can be
        // checked without opening the selection itself.
        assertTrue(mov1.startsWith("mov1 (Move): BUILT\n") && mov1.contains("  selection input = objects ptm(1)\n"), mov1);
        assertTrue(Script.shown(mov1, "object mov1(1) ").startsWith("move(createPoint(1.0, 2.0, 3.0)"), mov1);
        // a named selection that holds nothing is a warning, not a missing input
        String mov2 = Script.after(out, "show mov2");
        assertTrue(mov2.startsWith("mov2 (Move): WARNING\n") && mov2.contains("  problem warning: Empty_selection\n"), mov2);
        // After the build, the geometry lists only mov1(1) as an object.
        assertTrue(Script.after(out, "show m3").startsWith("m3: objects mov1(1)\n"));
    }

    /**
     * The same two selections feed every set operation. The ball of radius 1.2 at the origin holds
     * points 1, 2 and 4, and the box x >= 0.5 holds points 2 and 3.
     */
    @Test
    void setOperationsOnSelections() {
        String out = points("create g2 ball1 BallSelection", "set ball1 entitydim 0", "set ball1 r 1.2", "create g2 box1 BoxSelection",
                "set box1 entitydim 0", "set box1 xmin 0.5", "create g2 uni1 UnionSelection", "set uni1 entitydim 0",
                "set uni1 input ball1 box1", "create g2 int1 IntersectionSelection", "set int1 entitydim 0",
                "set int1 input ball1 box1", "create g2 dif1 DifferenceSelection", "set dif1 entitydim 0", "set dif1 add ball1",
                "set dif1 subtract box1", "create g2 com1 ComplementSelection", "set com1 entitydim 0", "set com1 input ball1",
                "create g2 ball2 BallSelection", "set ball2 entitydim -1", "set ball2 r 1.2", "create g2 com2 ComplementSelection",
                "set com2 entitydim -1", "set com2 input ball2", "run g2", "show uni1", "show int1", "show dif1", "show com1", "show com2");
        // Union: {1,2,4} joined with {2,3} gives all four points.
        assertEquals("dim 0 pt1(1)(1) pt1(2)(1) pt1(3)(1) pt1(4)(1)", output(Script.after(out, "show uni1"), "uni1"));
        // Intersection: only point 2, at (1,0), is in both.
        assertEquals("dim 0 pt1(1)() pt1(2)(1) pt1(3)() pt1(4)()", output(Script.after(out, "show int1"), "int1"));
        // Difference: {1,2,4} minus {2,3} leaves points 1 and 4.
        assertEquals("dim 0 pt1(1)(1) pt1(2)() pt1(3)() pt1(4)(1)", output(Script.after(out, "show dif1"), "dif1"));
        // Complement of {1,2,4} among the four points leaves point 3, at (5,0).
        assertEquals("dim 0 pt1(1)() pt1(2)() pt1(3)(1) pt1(4)()", output(Script.after(out, "show com1"), "com1"));
        String com2 = Script.after(out, "show com2");
        // At object level, the ball of radius 1.2 takes objects pt1(1), pt1(2) and pt1(4), so the
        // complement is pt1(3). Like an explicit object selection, it also shows all of that
        // object's points.
        assertEquals("objects pt1(3)", output(com2, "com2"));
        assertEquals("dim 0 pt1(3)(all)", output(com2, "com2_pnt"));
    }

    /**
     * Covers result selections made by selresult, contributions to a cumulative selection and
     * display colors. A contribution to an unknown selection name is rejected.
     */
    @Test
    void resultSelectionsContributionsAndColors() {
        // The ball of radius 0.5 at the origin holds only the object pt1(1), which sits at (0,0).
        String out = points("cumulative g2 csel1", "create g2 sq1 Square", "set sq1 selresult on", "create g2 c1 Circle",
                "set c1 contributeto csel1", "set c1 contributeto nosuch", "create g2 ball1 BallSelection", "set ball1 entitydim -1",
                "set ball1 r 0.5", "set ball1 contributeto csel1", "set ball1 color 3", "create g2 sel1 ExplicitSelection",
                "select sel1 selection 2 sq1(1)", "set sel1 color custom", "set sel1 customcolor 1,0,0",
                "create g2 sel2 ExplicitSelection", "select sel2 selection 1 sq1(1)", "set sel2 color 3", "run g2", "show sq1",
                "show c1", "show csel1", "show ball1", "show sel1", "show sel2");
        assertTrue(Script.after(out, "set c1 contributeto nosuch").startsWith(
                "error: Invalid_value_X_for_property_Y#nosuch#contributeto"));
        String sq1 = Script.after(out, "show sq1");
        assertEquals("objects sq1(1)", output(sq1, "sq1"));
        // With selresult on, the square also gets a boundary output that covers all of its edges.
        assertEquals("dim 1 sq1(1)(all)", output(sq1, "sq1_bnd"));
        // contributing to a cumulative selection makes the result selections though selresult is off
        assertTrue(Script.after(out, "show c1").contains("  selresult = off\n"));
        assertEquals("objects c1(1)", output(Script.after(out, "show c1"), "c1"));
        // The cumulative selection gathers every contribution: the circle from c1 and the point
        // object from ball1.
        assertEquals("csel1: objects c1(1) pt1(1)\n", Script.after(out, "show csel1"));
        assertEquals("objects pt1(1) (color 3)", output(Script.after(out, "show ball1"), "ball1"));
        // A custom color prints as its three components, and a numbered color prints as the
        // number.
        assertEquals("dim 2 sq1(1)(1) (color 1,0,0)", output(Script.after(out, "show sel1"), "sel1"));
        // boundaries of a 2D geometry have no color
        assertEquals("dim 1 sq1(1)(1)", output(Script.after(out, "show sel2"), "sel2"));
    }

    /**
     * Checks the vertex conditions of a box, selections restricted to an input selection, a disk
     * sector and an inner radius larger than the outer one. After the union, the geometry holds
     * pt1(1), pt1(4) and uni1(1).
     */
    @Test
    void regionRulesInnerRadiusVertexConditionsInputRestrictionAndSectors() {
        String out = points("create g2 sq1 Square", "create g2 uni1 Union", "select uni1 input pt1(2) pt1(3) sq1",
                "create g2 ball1 BallSelection", "set ball1 entitydim 0", "set ball1 r 1.2", "create g2 box1 BoxSelection",
                "set box1 entitydim -1", "set box1 xmax 2", "create g2 box2 BoxSelection", "set box2 entitydim -1",
                "set box2 xmax 2", "set box2 condition allvertices", "create g2 box3 BoxSelection", "set box3 entitydim -1",
                "set box3 xmax 6", "set box3 condition allvertices", "create g2 box4 BoxSelection", "set box4 entitydim 0",
                "set box4 inputent selections", "set box4 input ball1", "set box4 ymax 0.5", "create g2 ball2 BallSelection",
                "set ball2 entitydim -1", "set ball2 r 0.5", "create g2 box5 BoxSelection", "set box5 entitydim -1",
                "set box5 inputent selections", "set box5 input ball2", "create g2 disk1 DiskSelection",
                "set disk1 entitydim 0", "set disk1 r 2", "set disk1 angle1 -10", "set disk1 angle2 45",
                "create g2 disk2 DiskSelection", "set disk2 r 1", "set disk2 rin 2", "run g2", "show box1", "show box2", "show box3",
                "show box4", "show box5", "show disk1", "show disk2");
        // the union of two points and the square: a mixed object whose vertices are the points (1,0) and (5,0)
        assertEquals("objects pt1(1) pt1(4) uni1(1)", output(Script.after(out, "show box1"), "box1"));
        // With allvertices, uni1(1) fails because its vertex (5,0) lies beyond xmax 2. The
        // separate points at (0,0) and (0,1) still pass.
        assertEquals("objects pt1(1) pt1(4)", output(Script.after(out, "show box2"), "box2"));
        // Raising xmax to 6 brings (5,0) inside the box, so uni1(1) passes the allvertices test
        // again.
        assertEquals("objects pt1(1) pt1(4) uni1(1)", output(Script.after(out, "show box3"), "box3"));
        // only the vertices of the input selection, the ball's (0,0), (0,1) and (1,0); of these the box holds (0,0) and (1,0)
        assertEquals("dim 0 pt1(1)(1) pt1(4)() uni1(1)(1)", output(Script.after(out, "show box4"), "box4"));
        // The input selection ball2 (radius 0.5) holds only pt1(1), so box5 can return nothing
        // else.
        assertEquals("objects pt1(1)", output(Script.after(out, "show box5"), "box5"));
        // the sector from -10 to 45 degrees about the origin holds the center and (1,0), not (0,1) nor (5,0)
        assertEquals("dim 0 pt1(1)(1) pt1(4)() uni1(1)(1)", output(Script.after(out, "show disk1"), "disk1"));
        String disk2 = Script.after(out, "show disk2");
        // Outer radius 1 is below inner radius 2. The build fails with an error message, and the
        // geometry still runs the other features.
        assertTrue(disk2.startsWith("disk2 (DiskSelection): ERROR\n")
                && disk2.contains("  message: Inner radius must be smaller than or equal to outer radius.\n"), disk2);
    }

    /**
     * Bad input names and levels are refused. A union follows its input through a rebuild, and
     * changing the level clears the inputs.
     */
    @Test
    void levelAndInputRulesAndRebuilds() {
        String out = points("create g2 ball1 BallSelection", "set ball1 entitydim 0", "set ball1 r 1.2",
                "create g2 uni1 UnionSelection", "set uni1 entitydim 0", "set uni1 input ball1", "set uni1 input nosuch",
                "set uni1 entitydim 5", "run g2", "show uni1", "set ball1 r 0.5", "run g2", "show ball1", "show uni1",
                "set uni1 entitydim -1", "show uni1");
        assertTrue(Script.after(out, "set uni1 input nosuch").startsWith(
                "error: Invalid_value_X_for_property_Y#nosuch#input [property=input] [value=nosuch] [expected=A_reference_to_a_selection]"));
        // Only four levels are accepted, listed in the message by name, so 5 is refused and
        // entitydim stays 0.
        assertTrue(Script.after(out, "set uni1 entitydim 5").startsWith(
                "error: Invalid_value_X_for_property_Y#5#entitydim [property=entitydim] [value=5] [expected=Object, Domain, Boundary, Point]"));
        // With the ball at radius 1.2, the union of that single input is points 1, 2 and 4.
        assertEquals("dim 0 pt1(1)(1) pt1(2)(1) pt1(3)() pt1(4)(1)", output(Script.after(out, "show uni1"), "uni1"));
        // a smaller ball, rebuilt: the union follows its input
        assertEquals("dim 0 pt1(1)(1) pt1(2)() pt1(3)() pt1(4)()", output(Script.after(out, "show ball1"), "ball1"));
        // Script.after matches the first "show uni1", so the transcript is cut at the radius
        // change to reach the second showing, after the rebuild.
        String rebuilt = out.substring(out.indexOf("> set ball1 r 0.5"));
        assertEquals("dim 0 pt1(1)(1) pt1(2)() pt1(3)() pt1(4)()", output(Script.after(rebuilt, "show uni1"), "uni1"));
        // another level empties the input selections and makes the output a selection of objects
        String objects = Script.after(out.substring(out.indexOf("> set uni1 entitydim -1")), "show uni1");
        // Changing entitydim marks the feature as edited and empties its input list. Until the
        // next run, its output is an object selection that holds nothing.
        assertTrue(objects.startsWith("uni1 (UnionSelection): EDITED\n") && objects.contains("  input = \n"), objects);
        assertEquals("objects", output(objects, "uni1"));
    }
}
