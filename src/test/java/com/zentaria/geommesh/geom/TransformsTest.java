/*
 * Drives the transform features through text scripts and checks two things: the settings that
 * "show" prints for each feature, and the kernel call that each built object records. A shared
 * two-dimensional head makes a 2-by-1 rectangle, a square, a circle and a Move mov1 of the first
 * two, so later lines can select mov1's outputs. Each test appends its own lines and reads the
 * output that follows a chosen echoed command. It matches only the start or end of a kernel
 * record, so only the parameters under test are pinned. A refused value shows as the error line
 * after its set command, and the records built later show that the earlier valid value stayed.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

/** Move, Copy, Rotate, Scale, Mirror and Array built from the plug-in's start through the example host. */
class TransformsTest {
    /**
     * Leading text of the kernel records for r1 (sized 2 by 1), sq1 and c1. The text is cut before
     * the remaining arguments, so a check on which object was transformed does not pin its
     * position or other parameters.
     */
    private static final String RECT21 = "createRectangle(2, {size=[2.0, 1.0]";
    private static final String SQUARE = "createRectangle(2, {size=[1.0, 1.0]";
    private static final String CIRCLE = "createCircle(2, {a=1.0";

    /** The kernel record of one object in what "show FEATURE" printed. */
    private static String object(String shown, String tag) {
        // Returns the line that begins with "object TAG " inside one show block. Tests pass tags
        // such as mov1(1) or arr1(2,3,1) to pick one output object of a feature.
        return Script.shown(shown, "object " + tag + " ");
    }

    /**
     * Move mov1 takes two inputs and two displacements: displx 1 2 with disply 3 gives (1,3) and
     * (2,3), the single y value serving both. Outputs run per input, then per displacement:
     * mov1(1) and mov1(2) are r1 moved by index [0] and [1], mov1(3) and mov1(4) are sq1 moved by
     * [0] and [1]. With keep off, r1 and sq1 leave the sequence while c1 stays free for later
     * features. Parameter a = 30 is read as an angle by the rotate test.
     */
    private static String twoDimensionalScript(String... more) {
        String[] head = {"param a 30", "geom g2 2", "create g2 r1 Rectangle", "set r1 size 2 1", "create g2 sq1 Square",
            "create g2 c1 Circle", "create g2 mov1 Move", "select mov1 input r1 sq1", "set mov1 displx 1 2", "set mov1 disply 3"};
        return Script.run(head, more);
    }

    @Test
    void moveAndCopyMakeOneCopyPerDisplacementAndRemoveOrKeepTheirInputs() {
        // 1e400 is beyond the range of a double and is refused as not finite, so displx keeps 1 2,
        // as the mov1(1) record below shows. cp1 copies c1 once, by (5, -2).
        String out = twoDimensionalScript("set mov1 displx 1e400", "create g2 cp1 Copy", "select cp1 input c1",
                "set cp1 displx 5", "set cp1 disply -2", "run g2", "show mov1", "show cp1", "show g2");
        assertTrue(Script.after(out, "set mov1 displx 1e400").startsWith(
                "error: Invalid_value_X_for_property_Y#1e400#displx [property=displx] [value=1e400] [expected=A_finite_number]"));
        String mov1 = Script.after(out, "show mov1");
        assertTrue(mov1.startsWith("mov1 (Move): BUILT\n") && mov1.contains("  keep = off\n"), mov1);
        // A Move record ends with the whole displacement list and the index of the one this object
        // used; [[1.0, 3.0], [2.0, 3.0]] is the pair built in the head.
        assertTrue(object(mov1, "mov1(1)").startsWith("move(" + RECT21), mov1);
        assertTrue(object(mov1, "mov1(1)").endsWith(", [[1.0, 3.0], [2.0, 3.0]], null)[0]"), mov1);
        assertTrue(object(mov1, "mov1(2)").endsWith("[1]"), mov1);
        // mov1(4) is the square at the second displacement, which confirms the per-input, then
        // per-displacement order.
        assertTrue(object(mov1, "mov1(4)").startsWith("move(" + SQUARE) && object(mov1, "mov1(4)").endsWith("[1]"), mov1);
        String cp1 = Script.after(out, "show cp1");
        // Copy shows keep on without it being set, so its input stays.
        assertTrue(cp1.contains("  keep = on\n"), cp1);
        assertTrue(object(cp1, "cp1(1)").matches("move\\(createCircle.*, \\[\\[5\\.0, -2\\.0\\]\\], null\\)\\[0\\]"), cp1);
        // r1 and sq1 were removed by mov1; c1 survives because cp1 keeps its input. Objects are
        // listed in feature order.
        assertTrue(Script.after(out, "show g2").startsWith("g2: objects c1(1) mov1(1) mov1(2) mov1(3) mov1(4) cp1(1)\n"));
    }

    @Test
    void moveAndRotateRelativeToAWorkPlaneTakeTheirValuesInThePlanesFrame() {
        // Both features name wp1 through their workplane property, so their values are read in
        // that plane's axes.
        String out = Script.run("geom g3 3", "create g3 wp1 WorkPlane", "set wp1 quickplane yz", "set wp1 quickx 2",
                "create g3 cyl1 Cylinder", "create g3 mov1 Move", "select mov1 input cyl1", "set mov1 workplane wp1",
                "set mov1 displx 1", "set mov1 disply 0.5", "create g3 rot1 Rotate", "select rot1 input mov1",
                "set rot1 workplane wp1", "set rot1 axistype spherical", "set rot1 ax2 90 0", "set rot1 rot 90", "run g3",
                "show mov1", "show rot1");
        // the yz-plane at x = 2: its local x-, y- and z-axis are the global y-, z- and x-axis
        String mov1 = object(Script.after(out, "show mov1"), "mov1(1)");
        // The local displacement (1, 0.5) becomes the global (0, 1, 0.5): local x feeds global y
        // and local y feeds global z. The cylinder's record begins with createCone.
        assertTrue(mov1.startsWith("move(createCone(") && mov1.endsWith(", [[0.0, 1.0, 0.5]], null)[0]"), mov1);
        // the axis from its spherical angles, and the plane's frame as the rotation's work plane
        String rot1 = object(Script.after(out, "show rot1"), "rot1(1)");
        // 1.5707963267948966 is 90 degrees in radians. The spherical angles (90, 0) give the local
        // axis (sin 90° cos 0°, sin 90° sin 0°, cos 90°) = (1, 0, 6.123233995736766E-17), the last
        // being a double's cos(π/2). In the 4×4 frame, the first three columns send local x to
        // global y, y to z and z to x, and the last column is the plane's offset (2, 0, 0).
        assertTrue(rot1.startsWith("rotate(move(createCone(") && rot1.endsWith(", 1.5707963267948966, [1.0, 0.0, "
                + "6.123233995736766E-17], [0.0, 0.0, 0.0], [[0.0, 0.0, 1.0, 2.0], [1.0, 0.0, 0.0, 0.0], [0.0, 1.0, 0.0, 0.0], "
                + "[0.0, 0.0, 0.0, 1.0]])"), rot1);
    }

    @Test
    void rotateTakesAnglesInTheSequencesAngularUnitAboutAPointOrAnAxis() {
        // Two angles on two inputs give four objects, per input and then per angle. a resolves to
        // 30 degrees, while 1[rad] keeps its own unit. pos 1 2 3 has three elements in 2D, so it
        // is refused and pos stays (1, 1).
        String out = twoDimensionalScript("create g2 rot1 Rotate", "select rot1 input mov1(4) c1", "set rot1 rot a 1[rad]",
                "set rot1 pos 1 1", "set rot1 pos 1 2 3", "run g2", "show rot1", "show g2");
        assertTrue(Script.after(out, "set rot1 pos 1 2 3").startsWith(
                "error: Invalid_value_X_for_property_Y#[1, 2, 3]#pos [property=pos] [value=[1, 2, 3]] [expected=2 element(s)"));
        String rot1 = Script.after(out, "show rot1");
        // 30 degrees is π/6 = 0.5235987755982988. It is followed by a null axis in 2D, the centre
        // [1.0, 1.0] and no frame.
        assertTrue(object(rot1, "rot1(1)").endsWith(", 0.5235987755982988, null, [1.0, 1.0], null)"), rot1);
        // The angle given in radians reaches the kernel unchanged as 1.0.
        assertTrue(object(rot1, "rot1(2)").endsWith(", 1.0, null, [1.0, 1.0], null)"), rot1);
        // rot1(3) is c1 at the first angle, so both objects from mov1(4) come first.
        assertTrue(object(rot1, "rot1(3)").startsWith("rotate(" + CIRCLE), rot1);
        // mov1(4) and c1 were consumed by rot1, while mov1(1) to mov1(3) remain.
        assertTrue(Script.after(out, "show g2").startsWith("g2: objects mov1(1) mov1(2) mov1(3) rot1(1) rot1(2) rot1(3) rot1(4)\n"));

        // rot1 turns both inputs 90 degrees about the x axis through (0, 0, 1), and rot 1e400 is
        // refused, leaving 90. rot2 takes only rot1(2) and uses the Euler angles (90, 0, 0) about
        // (1, 2, 3).
        String out3 = Script.run("geom g3 3", "create g3 cyl1 Cylinder", "create g3 tor1 Torus", "create g3 rot1 Rotate",
                "select rot1 input cyl1 tor1", "set rot1 ax3 1 0 0", "set rot1 rot 90", "set rot1 pos 0 0 1",
                "set rot1 rot 1e400", "create g3 rot2 Rotate", "select rot2 input rot1(2)", "set rot2 specify eulerang",
                "set rot2 eulerang 90 0 0", "set rot2 pos 1 2 3", "run g3", "show rot1", "show rot2");
        assertTrue(Script.after(out3, "set rot1 rot 1e400").startsWith("error: Invalid_value_X_for_property_Y#1e400#rot"));
        String rot3 = Script.after(out3, "show rot1");
        // With one angle, each input gives one object, so rot1(2) is the torus.
        assertTrue(object(rot3, "rot1(2)").startsWith("rotate(createTorus(3, "), rot3);
        // Without a work plane, the frame is the identity matrix.
        assertTrue(object(rot3, "rot1(2)").endsWith(", 1.5707963267948966, [1.0, 0.0, 0.0], [0.0, 0.0, 1.0], "
                + "[[1.0, 0.0, 0.0, 0.0], [0.0, 1.0, 0.0, 0.0], [0.0, 0.0, 1.0, 0.0], [0.0, 0.0, 0.0, 1.0]])"), rot3);
        // Euler angles: the work plane's frame moved to the centre, and that frame times the rotation
        String rot2 = object(Script.after(out3, "show rot2"), "rot2(1)");
        assertTrue(rot2.startsWith("transform(rotate(createTorus"), rot2);
        // The first matrix translates to (1, 2, 3). The second is that translation times a
        // 90-degree turn about z: its upper block [[cos, −sin], [sin, cos]] appears as [[6.12E-17,
        // −1], [1, 6.12E-17]].
        assertTrue(rot2.endsWith(", [[1.0, 0.0, 0.0, 1.0], [0.0, 1.0, 0.0, 2.0], [0.0, 0.0, 1.0, 3.0], [0.0, 0.0, 0.0, 1.0]], "
                + "[[6.123233995736766E-17, -1.0, 0.0, 1.0], [1.0, 6.123233995736766E-17, 0.0, 2.0], [0.0, 0.0, 1.0, 3.0], "
                + "[0.0, 0.0, 0.0, 1.0]])"), rot2);
    }

    @Test
    void scaleIsotropicOrAnisotropicAboutABasePoint() {
        // sca1 scales mov1(1) (r1 at [0]) and mov1(3) (sq1 at [0]) by 2 about (1, 2), and a 2D
        // factor takes one or two values, so 1 2 3 is refused. sca2 gives c1 the factors −1 and 2.
        String out = twoDimensionalScript("create g2 sca1 Scale", "select sca1 input mov1(1) mov1(3)", "set sca1 factor 2",
                "set sca1 pos 1 2", "set sca1 factor 1 2 3", "create g2 sca2 Scale", "select sca2 input c1",
                "set sca2 factor -1 2", "run g2", "show sca1", "show sca2");
        assertTrue(Script.after(out, "set sca1 factor 1 2 3").startsWith(
                "error: Invalid_value_X_for_property_Y#[1, 2, 3]#factor [property=factor] [value=[1, 2, 3]] [expected=1 to 2 element(s)"));
        String sca1 = Script.after(out, "show sca1");
        // A single factor value selects the isotropic type.
        assertTrue(sca1.contains("  type = isotropic\n  isotropic = 2\n"), sca1);
        assertTrue(object(sca1, "sca1(1)").startsWith("scale(move(" + RECT21), sca1);
        assertTrue(object(sca1, "sca1(2)").startsWith("scale(move(" + SQUARE), sca1);
        // The isotropic 2 reaches the kernel as one value per axis, [2.0, 2.0], then the base
        // point (1, 2); the leading [0] closes the inner Move record.
        assertTrue(object(sca1, "sca1(2)").endsWith("[0], [2.0, 2.0], [1.0, 2.0], null)"), sca1);
        // a negative product of the factors mirrors the object: its orientation is reversed
        String sca2 = Script.after(out, "show sca2");
        // Two values select the anisotropic type, and the unused isotropic value stays 1.
        assertTrue(sca2.contains("  type = anisotropic\n  isotropic = 1\n  anisotropic = -1 2\n"), sca2);
        // (−1) × 2 = −2 is negative, so reverseOrientation is appended; the base point here is the
        // origin.
        assertTrue(object(sca2, "sca2(1)").endsWith(", [-1.0, 2.0], [0.0, 0.0], null).reverseOrientation()"), sca2);
    }

    @Test
    void mirrorReflectsInAPointAndNormalAndKeepsItsInputsWhenAsked() {
        // mir1 reflects mov1(2) and c1 in the line through (1, 0) with normal (1, 1). The
        // three-element axis is refused in 2D, which leaves (1, 1).
        String out = twoDimensionalScript("create g2 mir1 Mirror", "select mir1 input mov1(2) c1", "set mir1 keep on",
                "set mir1 pos 1 0", "set mir1 axis 1 1", "set mir1 axis 1 0 0", "run g2", "show mir1", "show g2");
        assertTrue(Script.after(out, "set mir1 axis 1 0 0").startsWith("error: Invalid_value_X_for_property_Y#[1, 0, 0]#axis"));
        String mir1 = Script.after(out, "show mir1");
        assertTrue(object(mir1, "mir1(1)").startsWith("mirror(move(" + RECT21), mir1);
        // [1] closes the Move record of mov1(2), and the reflection record ends with
        // flipOrientation.
        assertTrue(object(mir1, "mir1(1)").endsWith("[1], [1.0, 0.0], [1.0, 1.0], null).flipOrientation()"), mir1);
        assertTrue(object(mir1, "mir1(2)").startsWith("mirror(" + CIRCLE), mir1);
        // With keep on, mov1(2) and c1 stay and the two mirrored objects follow them.
        assertTrue(Script.after(out, "show g2").startsWith("g2: objects c1(1) mov1(1) mov1(2) mov1(3) mov1(4) mir1(1) mir1(2)\n"));
    }

    @Test
    void arrayPlacesCopiesOnALinearRectangularOrThreeDimensionalGrid() {
        // A 2 by 3 grid spaced 4 in x and 5 in y is made for two inputs. fullsize 2 3 4 is refused
        // in 2D, so the size stays 2 3.
        String out = twoDimensionalScript("create g2 arr1 Array", "select arr1 input mov1(1) c1", "set arr1 fullsize 2 3",
                "set arr1 displ 4 5", "set arr1 fullsize 2 3 4", "run g2", "show arr1", "show g2");
        assertTrue(Script.after(out, "set arr1 fullsize 2 3 4").startsWith(
                "error: Invalid_value_X_for_property_Y#[2, 3, 4]#fullsize [property=fullsize] [value=[2, 3, 4]] [expected=2 element(s)"));
        String arr1 = Script.after(out, "show arr1");
        assertTrue(arr1.contains("  size = 2 3\n  type = rectangular\n"), arr1);
        // Offsets run with x fastest, index (i−1) + 2(j−1): arr1(2,3,1) is (4, 10) at 1 + 4 = 5,
        // and arr1(1,2,2) is (0, 5) at 0 + 2 = 2.
        String grid = ", [[0.0, 0.0], [4.0, 0.0], [0.0, 5.0], [4.0, 5.0], [0.0, 10.0], [4.0, 10.0]], null)";
        assertTrue(object(arr1, "arr1(1,1,1)").startsWith("createArrayCopies(move(" + RECT21), arr1);
        assertTrue(object(arr1, "arr1(1,1,1)").endsWith(grid + "[0]"), arr1);
        assertTrue(object(arr1, "arr1(2,3,1)").endsWith(grid + "[5]"), arr1);
        // The circle's copies carry 2 as their last index, while r1's copies carry 1.
        assertTrue(object(arr1, "arr1(1,2,2)").startsWith("createArrayCopies(" + CIRCLE), arr1);
        assertTrue(object(arr1, "arr1(1,2,2)").endsWith(grid + "[2]"), arr1);
        // mov1(1) and c1 were consumed, and the array objects follow the remaining Move outputs.
        assertTrue(Script.after(out, "show g2").startsWith("g2: objects mov1(2) mov1(3) mov1(4) arr1(1,1,1) arr1(2,1,1) "));

        // In 3D, a 2×1×2 grid spaced (4, 5, 6) copies the torus, and linearsize −1 is refused.
        // arr2 stacks three copies of arr1(2,1,2) along z; its linearsize is set before its type
        // and still applies.
        String out3 = Script.run("geom g3 3", "create g3 tor1 Torus", "create g3 arr1 Array", "select arr1 input tor1",
                "set arr1 size 2 1 2", "set arr1 displ 4 5 6", "set arr1 linearsize -1", "create g3 arr2 Array",
                "select arr2 input arr1(2,1,2)", "set arr2 linearsize 3", "set arr2 type linear", "set arr2 displ 0 0 1",
                "run g3", "show arr1", "show arr2", "show g3");
        assertTrue(Script.after(out3, "set arr1 linearsize -1").startsWith(
                "error: Invalid_value_X_for_property_Y#-1#linearsize [property=linearsize] [value=-1] [expected=x >= 0]"));
        String arr3 = Script.after(out3, "show arr1");
        // Index (i−1) + 2(j−1) + 2(k−1) makes arr1(2,1,2) the offset (4, 0, 6) at 1 + 0 + 2 = 3.
        // The y spacing 5 is absent because there is a single row, and the identity matrix is the
        // frame.
        assertTrue(object(arr3, "arr1(2,1,2)").endsWith(", [[0.0, 0.0, 0.0], [4.0, 0.0, 0.0], [0.0, 0.0, 6.0], [4.0, 0.0, 6.0]], "
                + "[[1.0, 0.0, 0.0, 0.0], [0.0, 1.0, 0.0, 0.0], [0.0, 0.0, 1.0, 0.0], [0.0, 0.0, 0.0, 1.0]])[3]"), arr3);
        String arr2 = Script.after(out3, "show arr2");
        assertTrue(object(arr2, "arr2(3)").startsWith("createArrayCopies(createArrayCopies(createTorus"), arr2);
        // arr2's offsets 0, 1 and 2 along z follow the inner record, which ends in [3].
        assertTrue(object(arr2, "arr2(3)").contains(")[3], [[0.0, 0.0, 0.0], [0.0, 0.0, 1.0], [0.0, 0.0, 2.0]], "), arr2);
        // arr1(2,1,2) was taken by arr2, so three arr1 objects remain.
        assertTrue(Script.after(out3, "show g3").startsWith("g3: objects arr1(1,1,1) arr1(2,1,1) arr1(1,1,2) arr2(1) arr2(2) arr2(3)\n"));
    }

    @Test
    void arraySizeFollowsItsTypeAndTheSizeOfThatType() {
        String out = Script.run("geom g3 3", "create g3 arr1 Array", "show arr1", "set arr1 size 3", "show arr1",
                "set arr1 fullsize 1 2 2", "show arr1", "set arr1 type three-dimensional", "show arr1",
                "set arr1 linearsize 5", "show arr1", "set arr1 size 2 2 1", "show arr1", "set arr1 type linear", "show arr1");
        // size shows the value of the current type. A one-value size switches to linear and sets
        // linearsize, and a three-value size switches to three-dimensional and sets fullsize.
        // Setting fullsize or linearsize alone keeps the type, and switching type makes size show
        // the value stored for the new type.
        String[] expected = {
            "size = 1 1 1\n  type = three-dimensional\n  fullsize = 1 1 1\n  linearsize = 1\n",
            "size = 3\n  type = linear\n  fullsize = 1 1 1\n  linearsize = 3\n",
            "size = 3\n  type = linear\n  fullsize = 1 2 2\n  linearsize = 3\n",
            "size = 1 2 2\n  type = three-dimensional\n  fullsize = 1 2 2\n  linearsize = 3\n",
            "size = 1 2 2\n  type = three-dimensional\n  fullsize = 1 2 2\n  linearsize = 5\n",
            "size = 2 2 1\n  type = three-dimensional\n  fullsize = 2 2 1\n  linearsize = 5\n",
            "size = 5\n  type = linear\n  fullsize = 2 2 1\n  linearsize = 5\n"};
        // Splitting on the echoed command leaves the text before the first show at index 0, so
        // block i+1 answers expected[i]. The length check confirms exactly seven blocks.
        String[] shown = out.split("> show arr1\n");
        assertEquals(expected.length + 1, shown.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(shown[i + 1].contains("  " + expected[i]), i + ": " + shown[i + 1]);
        }
    }

    @Test
    void scaleFactorFollowsItsTypeAndTheFactorOfThatType() {
        // factor sets the value of the current type and picks the type by its length, isotropic
        // sets only its own value, and type chooses which value factor shows.
        String out = Script.run("geom g2 2", "create g2 sca1 Scale", "set sca1 factor 2 3", "show sca1",
                "set sca1 isotropic 4", "show sca1", "set sca1 type isotropic", "show sca1", "set sca1 factor 7", "show sca1");
        String[] expected = {
            "type = anisotropic\n  isotropic = 1\n  anisotropic = 2 3\n  factor = 2 3\n",
            "type = anisotropic\n  isotropic = 4\n  anisotropic = 2 3\n  factor = 2 3\n",
            "type = isotropic\n  isotropic = 4\n  anisotropic = 2 3\n  factor = 4\n",
            "type = isotropic\n  isotropic = 7\n  anisotropic = 2 3\n  factor = 7\n"};
        // Unlike the array test, the number of blocks is not checked.
        String[] shown = out.split("> show sca1\n");
        for (int i = 0; i < expected.length; i++) {
            assertTrue(shown[i + 1].contains("  " + expected[i]), i + ": " + shown[i + 1]);
        }
    }

    @Test
    void displacementsComeFromRepeatedComponentsOrFromOldAndNewPositions() {
        // mov1 now gets four x values and two y values, while mov2 gets three and two.
        String out = twoDimensionalScript("set mov1 displx 1 2 3 4", "set mov1 disply 5 6", "create g2 mov2 Move",
                "select mov2 input c1", "set mov2 displx 1 2 3", "set mov2 disply 1 2", "run g2", "show mov1", "show mov2");
        // a shorter component is repeated up to the longest one
        String mov1 = object(Script.after(out, "show mov1"), "mov1(1)");
        // The y values 5 and 6 repeat: (1,5), (2,6), (3,5), (4,6).
        assertTrue(mov1.endsWith(", [[1.0, 5.0], [2.0, 6.0], [3.0, 5.0], [4.0, 6.0]], null)[0]"), mov1);
        // ... unless it is longer than half of it
        String mov2 = Script.after(out, "show mov2");
        // For three and two values the feature fails: show reports ERROR with the message, and the
        // run prints the same error.
        assertTrue(mov2.startsWith("mov2 (Move): ERROR\n") && mov2.contains("  message: Incompatible_lengths_of_displacement_vectors\n"), mov2);
        assertTrue(Script.after(out, "run g2").startsWith("error: Incompatible_lengths_of_displacement_vectors"));

        // Positions replace components here: the old position is the coordinate (1, 1, 1), and the
        // new ones are (3, 2, 1) and (5, 2, 1), their single y and z values repeated. mov2 asks
        // for positions but gives no old coordinate.
        String out3 = Script.run("geom g3 3", "create g3 tor1 Torus", "create g3 mov1 Move", "select mov1 input tor1",
                "set mov1 specify pos", "set mov1 oldpos coord", "set mov1 oldposcoord 1 1 1", "set mov1 newpos coord",
                "set mov1 newposx 3 5", "set mov1 newposy 2", "set mov1 newposz 1", "create g3 mov2 Move",
                "select mov2 input mov1(2)", "set mov2 specify pos", "run g3", "show mov1", "show mov2");
        String moved = object(Script.after(out3, "show mov1"), "mov1(2)");
        // The displacement is new minus old, (3−1, 2−1, 1−1) = (2, 1, 0) and then (4, 1, 0);
        // mov1(2) uses the second one, index [1].
        assertTrue(moved.endsWith(", [[2.0, 1.0, 0.0], [4.0, 1.0, 0.0]], null)[1]"), moved);
        // Without oldpos set to coord, the feature asks for a vertex and fails.
        assertTrue(Script.after(out3, "show mov2").contains("  message: You_must_specify_a_vertex_for_the_old_position\n"));
    }
}
