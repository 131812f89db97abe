/*
 * Builds geometry primitives and curves through Script.run and checks their show records with the
 * built helper, which requires state BUILT and a set of text fragments. Several tests give a
 * feature bad values or counts and check the exact error line that run prints. The last tests
 * follow a composite curve whose components are joined, so that moving one end point after a build
 * moves its neighbour as well.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

/** Geometry primitives and curves built through the plug-in's start, the way the host runs them. */
class PrimitivesTest {
    /**
     * The record starts with "TAG (Type): BUILT", and each expected fragment must occur somewhere
     * in it, in any order.
     */
    private static void built(String out, String tag, String... record) {
        String show = Script.after(out, "show " + tag);
        // (?s) lets ".*" run over the lines after the first, and the type pattern allows digits so
        // that alias ids such as tetrahedron2 match.
        assertTrue(show.matches("(?s)" + tag + " \\([A-Za-z0-9]+\\): BUILT\n.*"), show);
        for (String r : record) {
            assertTrue(show.contains(r), r + " not in\n" + show);
        }
    }

    @Test
    void solidPrimitivesBuildFromTheirValues() {
        // The cone sets radius, height, an angle of 20 degrees, a position and two side layers
        // with a top layer. The cylinder is turned to x and made a surface, and the other
        // primitives are left mostly at defaults.
        String out = Script.run("geom g3 3", "create g3 cone1 Cone", "set cone1 r 2", "set cone1 h 4",
                "set cone1 specifytop angle", "set cone1 ang 20", "set cone1 pos 1 2 3", "set cone1 layer 0.1 0.2",
                "set cone1 layertop on", "create g3 cyl1 Cylinder", "set cyl1 ax3 1 0 0", "set cyl1 type surface",
                "create g3 ec1 ECone", "set ec1 semiaxes 2 1", "set ec1 displ 0.5 0", "create g3 pyr1 Pyramid",
                "set pyr1 rot 90", "create g3 tet1 Tetrahedron", "create g3 tet2 tetrahedron2", "create g3 hex1 Hexahedron",
                "create g3 tor1 Torus", "run g3", "show cone1", "show cyl1", "show ec1", "show pyr1", "show tet1",
                "show tet2", "show hex1", "show tor1", "show g3");
        // Worked: 20 degrees is passed as Math.toRadians(20); the layer thicknesses 0.1 and 0.2
        // yield the names Layer 1 and Layer 2.
        built(out, "cone1", "createCone(3, {pos=[1.0, 2.0, 3.0]", "r=2.0, h=4.0, ang=" + Math.toRadians(20),
                "LayerOptions([0.1, 0.2], side=true, top=true, bottom=false)", "layername = Layer 1 Layer 2");
        // A surface cylinder is made as a 2D cone with a zero angle, along the x axis it was
        // given.
        built(out, "cyl1", "createCone(2, {pos=[0.0, 0.0, 0.0], axis=[1.0, 0.0, 0.0]", "r=1.0, h=1.0, ang=0.0");
        // The semiaxes 2 and 1 become a and b, and the displacement is passed unchanged.
        built(out, "ec1", "createEccentricCone(3,", "a=2.0, b=1.0, h=1.0, rat=0.5, displ=[0.5, 0.0]");
        // A rotation of 90 degrees is passed as pi/2.
        built(out, "pyr1", "createPrimitive(3,", "rot=" + Math.PI / 2, "a=1.0, b=1.0, h=1.0, rat=0.5");
        // the alias makes a surface by default; the feature keeps the id it was made with
        built(out, "tet1", "createTetrahedron(3, {p=[[0.0, 0.0, 1.0, 0.0]");
        // tet2 was made under the alias and becomes a 2D tetrahedron.
        assertTrue(Script.after(out, "show tet2").contains("createTetrahedron(2,"));
        assertTrue(Script.after(out, "show tet2").startsWith("tet2 (tetrahedron2): BUILT"));
        built(out, "hex1", "createHexahedron(3,");
        built(out, "tor1", "createTorus(3,");
        // The sequence lists its objects in the order the features were created.
        assertTrue(Script.after(out, "show g3").startsWith("g3: objects cone1(1) cyl1(1) ec1(1) pyr1(1) tet1(1) tet2(1) hex1(1) tor1(1)\n"));
    }

    @Test
    void coneTopSizeChecksAndSemiangleLimit() {
        // cone1 must refuse h = -1 and an angle of 100, then take its top from rtop; cone2 sets an
        // angle of 60, which the run refuses.
        String out = Script.run("geom g3 3", "create g3 cone1 Cone", "set cone1 h -1", "set cone1 ang 100",
                "set cone1 specifytop radius", "set cone1 r 2", "set cone1 rtop 1.5", "create g3 cone2 Cone",
                "set cone2 specifytop angle", "set cone2 ang 60", "run g3", "show cone1", "show cone2");
        assertTrue(Script.after(out, "set cone1 h -1").startsWith("error: Invalid_value_X_for_property_Y#-1#h"));
        assertTrue(Script.after(out, "set cone1 ang 100").startsWith("error: Invalid_value_X_for_property_Y#100#ang"));
        // a top radius gives the semiangle atan((r - rtop) / h)
        built(out, "cone1", "r=2.0, h=1.0, ang=" + Math.atan2(0.5, 1.0));
        // the top would pass the apex: refused with the largest angle, in the sequence's angular unit
        assertEquals("error: Semiangle_too_large [Maximum_angle=45]\n", Script.after(out, "run g3"));
        // cone2 is in state ERROR.
        assertTrue(Script.after(out, "show cone2").startsWith("cone2 (Cone): ERROR"));
    }

    @Test
    void planarAndIntervalPrimitivesBuild() {
        // The 2D sequence sets the basic planar shapes, a solid polygon, a closed rational Bezier
        // polygon and two points; the 1D sequence sets intervals by coordinates, by lengths and by
        // defaults, plus a point.
        String out = Script.run("geom g2 2", "create g2 c1 Circle", "set c1 r 2", "set c1 angle 90", "create g2 sq1 Square",
                "set sq1 size 3", "set sq1 base center", "create g2 r1 Rectangle", "set r1 size 2 1", "set r1 rot 45",
                "create g2 e1 Ellipse", "set e1 semiaxes 3 1", "create g2 pol1 Polygon", "set pol1 table 0 0; 1 0; 1 1",
                "set pol1 type solid", "create g2 bp1 BezierPolygon", "set bp1 p 0 1 2 2; 0 1 0 1", "set bp1 w 1 0.7 1 1",
                "set bp1 degree 2 1", "set bp1 type closed", "create g2 pt1 Point", "set pt1 p 1 3; 2 4", "run g2",
                "show c1", "show sq1", "show r1", "show e1", "show pol1", "show bp1", "show pt1",
                "geom g1 1", "create g1 i1 Interval", "set i1 coord 0 1 3", "create g1 i2 Interval", "set i2 specify len",
                "set i2 left -1", "set i2 len 1 2", "create g1 i3 Interval", "create g1 pt2 Point", "set pt2 p 5",
                "run g1", "show i1", "show i2", "show i3", "show pt2");
        // A circle of radius 2 gives a = b = 2, and 90 degrees becomes pi/2.
        built(out, "c1", "createCircle(2, {a=2.0, b=2.0, angle=" + Math.PI / 2);
        built(out, "sq1", "createRectangle(2, {size=[3.0, 3.0], base=center");
        // A rotation of 45 degrees becomes pi/4.
        built(out, "r1", "createRectangle(2, {size=[2.0, 1.0], base=corner, pos=[0.0, 0.0], rot=" + Math.PI / 4);
        // An ellipse is made with the circle call, using its semiaxes and a full angle of 2 pi.
        built(out, "e1", "createCircle(2, {a=3.0, b=1.0, angle=" + 2 * Math.PI);
        // a closed or solid polygon gets a closing segment back to its first point; solid composes a domain
        built(out, "pol1", "createCurve([[1.0, 1.0, 1.0], [0.0, 0.0, 1.0]])], 2, 2, {})");
        // segments of degrees 2 and 1 take the control points in turn, with their weights; closed adds a straight one
        built(out, "bp1", "compose([createBezierCurve([[0.0, 0.0, 1.0], [1.0, 1.0, 0.7], [2.0, 0.0, 1.0]]), "
                + "createBezierCurve([[2.0, 0.0, 1.0], [2.0, 1.0, 1.0]]), createBezierCurve([[2.0, 1.0, 1.0], [0.0, 0.0, 1.0]])], 2, 1, {})");
        // The rows of p hold x and y, so each column is a point: (1,2) and (3,4).
        built(out, "pt1", "object pt1(1) createPoint(1.0, 2.0)", "object pt1(2) createPoint(3.0, 4.0)");
        // The coordinates 0 1 3 make an interval object of dimension 1.
        built(out, "i1", "Geom1(1, [0.0, 1.0, 3.0])");
        // lengths are laid out from the left end point
        built(out, "i2", "Geom1(1, [-1.0, 0.0, 2.0])");
        // Worked for i2 above: from the left end -1, the lengths 1 and 2 give -1, 0 and 2. An
        // Interval left at its defaults spans 0 to 1.
        built(out, "i3", "Geom1(1, [0.0, 1.0])");
        // A point in a 1D sequence becomes an object of dimension 0 at its coordinate.
        built(out, "pt2", "Geom1(0, [5.0])");
    }

    @Test
    void intervalAndBezierPolygonCountChecks() {
        // Worked: three control points but a single degree of 1, which uses only 1 + 1 = 2 of
        // them.
        String out = Script.run("geom g1 1", "create g1 i1 Interval", "set i1 coord 2", "run g1",
                "geom h1 1", "create h1 i2 Interval", "set i2 specify len", "set i2 len", "run h1",
                "geom g2 2", "create g2 bp1 BezierPolygon", "set bp1 p 0 1 2; 0 1 0", "set bp1 w 1 1 1", "set bp1 degree 1",
                "run g2");
        // One coordinate cannot bound an interval.
        assertEquals("error: At_least_two_points_must_be_specified\n", Script.after(out, "run g1"));
        // An empty length list leaves no interval.
        assertEquals("error: At_least_one_interval_must_be_specified\n", Script.after(out, "run h1"));
        // degrees must use up all control points (1 + sum of degrees)
        assertTrue(Script.after(out, "run g2").startsWith("error: Incorrect_number_of_control_points\n"));
    }

    @Test
    void curvesBuild() {
        // The parameter a = 2 is used inside the parametric curve's expression; the 3D sequence
        // adds a parametric surface and tries a Helix.
        String out = Script.run("param a 2", "geom g2 2", "create g2 ls1 LineSegment", "set ls1 specify1 coord",
                "set ls1 specify2 coord", "set ls1 coord2 1 1", "create g2 ca1 CircularArc", "set ca1 r 2",
                "create g2 qb1 QuadraticBezier", "set qb1 p 0 1 2; 0 1 0", "create g2 cb1 CubicBezier",
                "set cb1 p 0 1 2 3; 0 1 1 0", "set cb1 w 1 0.5 0.5 1", "create g2 ic1 InterpolationCurve",
                "set ic1 table 0 0; 1 1; 2 0", "set ic1 type closed", "create g2 sp1 Spline",
                "set sp1 control 0 0; 1 1; 2 1; 3 0; 4 -1; 5 -1; 6 0", "set sp1 smooth off off off on off off off",
                "create g2 pc1 ParametricCurve", "set pc1 coord s a*cos(s)", "set pc1 parmax pi", "run g2",
                "show ls1", "show ca1", "show qb1", "show cb1", "show ic1", "show sp1", "show pc1",
                "geom g3 3", "create g3 ps1 ParametricSurface", "set ps1 coord s1 s2 s1*s2", "create g3 hx1 Helix",
                "run g3", "show ps1");
        // Left at its default, the start point is the origin, and each point carries a weight of
        // 1.0 after its coordinates.
        built(out, "ls1", "createCurve([[0.0, 0.0, 1.0], [1.0, 1.0, 1.0]])");
        // the arc's end points follow its radius
        built(out, "ca1", "point1 = 2 0", "point2 = 1.2246467991473532E-16 2", "createCircularArc(2.0, 0.0, 1.2246467991473532E-16, 2.0, 2.0,");
        // The prefix and the suffix leave the middle weight's last digits unmatched, so the check
        // does not rest on their rounding.
        built(out, "qb1", "createBezierCurve([[0.0, 0.0, 1.0], [1.0, 1.0, 0.70710678118654", "], [2.0, 0.0, 1.0]])");
        // The weights 0.5 of the inner points follow the coordinates of each point.
        built(out, "cb1", "createBezierCurve([[0.0, 0.0, 1.0], [1.0, 1.0, 0.5], [2.0, 1.0, 0.5], [3.0, 0.0, 1.0]])");
        // The table and the closed type are passed in the options map with a relative tolerance of
        // 0.
        built(out, "ic1", "interpolationCurve({rtol=0.0, type=closed, source=table", "table=[[0.0, 0.0], [1.0, 1.0], [2.0, 0.0]]");
        // a cubic Bezier segment per three rows
        built(out, "sp1", "compose([rationalBezier([[0.0, 0.0, 1.0], [1.0, 1.0, 1.0], [2.0, 1.0, 1.0], [3.0, 0.0, 1.0]]), "
                + "rationalBezier([[3.0, 0.0, 1.0], [4.0, -1.0, 1.0], [5.0, -1.0, 1.0], [6.0, 0.0, 1.0]])], 2, 1, {})");
        // the stand-in evaluates the expressions (model parameters known) at the parameter's ends
        built(out, "pc1", "createParametricCurve(3, [0.0, " + Math.PI + "], [[0.0, 2.0], [" + Math.PI + ", -2.0]]");
        // Worked for pc1 above: s runs from 0 to pi, and 2*cos(s) gives 2 and -2. For ps1, s1*s2
        // over the default range 0 to 1 gives 1 only at the corner (1,1).
        built(out, "ps1", "createParametricSurface(3, [0.0, 1.0], [0.0, 1.0], [[[0.0, 0.0, 0.0], [0.0, 1.0, 0.0]], "
                + "[[1.0, 0.0, 0.0], [1.0, 1.0, 1.0]]]");
        // no helix operation is registered
        assertTrue(Script.after(out, "create g3 hx1 Helix").startsWith("error: Unknown_operation_ID [Operation=Helix]"));
    }

    @Test
    void curveChecksAndBranches() {
        // Each step has a single fault: a line segment with equal ends, the wrong number of smooth
        // flags, a default quadratic Bezier, an unknown parameter b, a parameter range that does
        // not increase, and a repeated parameter name.
        String out = Script.run("geom g2 2", "create g2 ls1 LineSegment", "set ls1 specify1 coord", "set ls1 specify2 coord",
                "create g2 sp1 Spline", "set sp1 control 0 0; 1 1; 2 1; 3 0", "run g2 sp1", "show ls1",
                "set sp1 smooth off off off off off", "run g2", "set sp1 smooth off off off off", "run g2 sp1",
                "geom h2 2", "create h2 qb1 QuadraticBezier", "run h2",
                "geom k2 2", "create k2 ic1 InterpolationCurve", "set ic1 table 0 0; 1 1; 2 0", "run k2",
                "geom g3 3", "create g3 pc1 ParametricCurve", "set pc1 coord s b*s 0", "run g3",
                "set pc1 coord s s 0", "set pc1 parmin 1", "run g3 pc1",
                "geom h3 3", "create h3 ps1 ParametricSurface", "set ps1 coord s1 s2 0", "set ps1 parname2 s1", "run h3");
        // coinciding end points make a point
        built(out, "ls1", "createPoint(0.0, 0.0)");
        // one smooth flag per control row, and 3n+1 rows
        assertTrue(Script.after(out, "run g2 sp1").startsWith("error: Incorrect_number_of_smooth_points"));
        // A full run meets the same smooth-count error as the run up to sp1.
        assertTrue(Script.after(out, "run g2").startsWith("error: Incorrect_number_of_smooth_points"));
        // Four flags for the four control rows let the run up to sp1 build.
        assertTrue(out.contains("> set sp1 smooth off off off off\n> run g2 sp1\nbuilt g2 up to sp1\n"), out);
        // A quadratic Bezier left at its defaults is refused for coinciding control points.
        assertEquals("error: Coinciding_control_points\n", Script.after(out, "run h2"));
        // an open interpolation curve asks the kernel for its end tangents (the stand-in's: those of the polyline through its points)
        assertEquals("built k2\n", Script.after(out, "run k2"));
        // b is not a model parameter, so the run names it in its error.
        assertEquals("error: Unknown_model_parameter [name=b]\n", Script.after(out, "run g3"));
        // With parmin set to 1, the range no longer increases.
        assertEquals("error: Parameter_minimum_must_be_less_than_parameter_maximum\n", Script.after(out, "run g3 pc1"));
        // A repeated name is accepted by set and caught only when the sequence runs.
        assertEquals("", Script.after(out, "set ps1 parname2 s1"));
        // The surface then fails on the name that both parameters share.
        assertTrue(Script.after(out, "run h3").startsWith("error: Parameter_names_must_be_unique\n"));
    }

    @Test
    void splineSmoothingTakesTheNeighboursDistanceFromTheJoint() {
        // Only the joint at (1,0) is smoothed, and its neighbours are (0,0) and (2,-1).
        String out = Script.run("geom g2 2", "create g2 spl2 Spline", "set spl2 control -3 0; -2 1; 0 0; 1 0; 2 -1; 3 -1; 4 0",
                "set spl2 smooth off off off on off off off", "run g2", "show spl2");
        // the neighbours of the joint 1 0 are 1 apart from it (one of them at the origin): they are put on one line through it
        assertEquals("", Script.after(out, "set spl2 smooth off off off on off off off"));
        // Worked: the neighbours keep their x distance of 1 from the joint and are put on the line
        // through it along (2,-1), the direction from one old neighbour to the other, giving
        // (0,0.5) and (2,-0.5).
        built(out, "spl2", "control = -3 0; -2 1; 0 0.5; 1 0; 2 -0.5; 3 -1; 4 0");
    }

    @Test
    void compositeCurveOfASplineBuilds() {
        // A composite curve whose only component is one Spline with four control rows and four
        // smooth flags.
        String out = Script.run("geom g2 2", "create g2 cc1 CompositeCurve", "create cc1 sp1 Spline",
                "set sp1 control 0 1; -0.5 0.8; -0.5 0.2; 0 0", "set sp1 smooth off off off off", "run g2", "show cc1");
        // a Spline has no drawing-edit data, so the composite has none
        assertEquals("built g2\n", Script.after(out, "run g2"));
        // The spline's own compose call is nested in the composite's, one level down.
        built(out, "cc1", "object cc1(1) compose([compose([rationalBezier([[0.0, 1.0, 1.0], [-0.5, 0.8, 1.0]");
        // No drawing-edit data appears in the composite's record.
        assertFalse(Script.after(out, "show cc1").contains("draw edit data"));
    }

    @Test
    void compositeCurveJoinsItsComponentsAndDragsNeighbours() {
        // The components are a polygon, an arc given by its center, a cubic Bezier and a second
        // polygon, joined into a solid. The later sets move the first polygon's end point and then
        // the Bezier's first point, so that each changes the arc.
        String out = Script.run("geom g2 2", "create g2 cc1 CompositeCurve", "create cc1 pol1 Polygon",
                "set pol1 table 0 0; 1 0", "create cc1 ca1 CircularArc", "set ca1 center 1 1", "set ca1 angle1 -90",
                "set ca1 angle2 0", "create cc1 cb1 CubicBezier", "set cb1 p 2 2 1 0; 1 2 3 2", "create cc1 pol2 Polygon",
                "set pol2 table 0 2; -1 1; 0 0", "set cc1 type solid", "show ca1", "run g2", "show cc1",
                "set pol1 table 0 0; 1.5 0", "show ca1", "set cb1 p 2.5 2 1 0; 1 2 3 2", "show ca1", "show g2");
        // before the first build the arc's end points only follow its own values
        assertTrue(Script.after(out, "show ca1").contains("  point1 = 1 0\n  point2constr = off off\n  point2 = 2 1\n"));
        // Worked: the arc around (1,1) from -90 to 0 degrees runs from (1,0) to (2,1) with radius
        // 1, so it joins the polygon's end (1,0).
        built(out, "cc1", "object cc1(1) compose([compose([createCurve([[0.0, 0.0, 1.0], [1.0, 0.0, 1.0]])], 2, 1, {}), "
                + "createCircularArc(1.0, 0.0, 2.0, 1.0, 1.0, false, true), createBezierCurve([[2.0, 1.0, 1.0]",
                "], 2, 2, {})");
        // once built, moving a component's end point moves the neighbour's joining point; the arc, given by its center,
        // takes the radius of its moved end point (the property event reaches it as the host's does)
        String moved = Script.after(out.substring(out.indexOf("> set pol1 table 0 0; 1.5 0")), "show ca1");
        // Worked: point1 moves to (1.5,0), and its distance from the center (1,1) is sqrt(0.25 +
        // 1), about 1.1180, which becomes the radius.
        assertTrue(moved.contains("  point1 = 1.5 0\n") && moved.contains("  r = 1.118033988749895\n"), moved);
        // lastIndexOf takes the final show, the one after the Bezier's first point moved to
        // (2.5,1).
        moved = out.substring(out.lastIndexOf("> show ca1\n"));
        // The distance from (1,1) to (2.5,1) is 1.5, so the radius follows point2.
        assertTrue(moved.contains("  r = 1.5\n") && moved.contains("  point2 = 2.5 1\n"), moved);
        // After these edits the arc is in state EDITED rather than BUILT.
        assertTrue(moved.startsWith("> show ca1\nca1 (CircularArc): EDITED"));
        // The composite's components yield a single object, cc1(1).
        assertTrue(Script.after(out, "show g2").startsWith("g2: objects cc1(1)\n"));
        // None of the sets or shows in this script may produce an error.
        assertFalse(out.contains("error"), out);
    }
}
