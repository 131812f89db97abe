/*
 * Runs model scripts through the example host and checks the printed kernel record of each object,
 * the objects a sequence keeps and the error that ends a run. Most tests build on SOLIDS, a 3D
 * sequence g3 with four solids, and read output with Script.after, which returns what the first
 * echo of a script line printed, and object, which cuts one object's record out of a show listing.
 * Tests that need a later echo of the same line split the output on it or search from its last
 * occurrence. A script whose last run fails ends with the host stopping the plug-in. One test
 * instead loads the plug-in with ServiceLoader and drives a Model directly, stopping the plug-in
 * in finally.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.util.classes.CsAbstractPlugin;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ServiceLoader;

/** Booleans, partitions, conversions, Finalize and sequence control built from the plug-in's start through the example host. */
class BooleansTest {
    /**
     * Head lines shared by most tests: a 3D sequence g3 with a cylinder, a cone and two tori at
     * their default settings.
     */
    private static final String[] SOLIDS = {"geom g3 3", "create g3 cyl1 Cylinder", "create g3 cone1 Cone", "create g3 tor1 Torus",
        "create g3 tor2 Torus"};

    /** The kernel record of one object in what "show FEATURE" printed. */
    private static String object(String shown, String tag) {
        // The record follows the object's tag and a space on its indented object line;
        // Script.shown fails the test if no such line exists.
        return Script.shown(shown, "object " + tag + " ");
    }

    /** The output of a script that makes the four solids of SOLIDS, then carries out the lines. */
    private static String solids(String... lines) {
        // The SOLIDS lines run first, so the given lines can select cyl1, cone1, tor1 and tor2.
        return Script.run(SOLIDS, lines);
    }

    @Test
    void booleansUniteIntersectSubtractAndComposeKeepingTheirInputsOrNot() {
        // run g3 uni1 builds only up to uni1, so the first show g3 lists all four inputs plus
        // uni1. int1, without keep, then consumes cyl1 and tor1; the full run lets dif1 consume
        // uni1 and int1 and co1 consume dif1, cone1 and tor2, leaving only co1; uni2 with no input
        // stops the run.
        String out = solids("create g3 uni1 Union", "select uni1 input cyl1 cone1", "set uni1 keep on",
                "create g3 int1 Intersection", "select int1 input cyl1 tor1", "create g3 dif1 Difference",
                "select dif1 input uni1", "select dif1 input2 int1", "create g3 co1 Compose", "select co1 input dif1 cone1 tor2",
                "set co1 formula dif1+cone1*tor2", "set co1 intbnd off", "run g3 uni1", "show g3", "run g3 int1", "show g3",
                "run g3", "show uni1", "show int1", "show dif1", "show co1", "show g3", "create g3 uni2 Union", "run g3");
        assertEquals("g3: objects cyl1(1) cone1(1) tor1(1) tor2(1) uni1(1)\n", Script.after(out, "show g3"));
        String uni1 = object(Script.after(out, "show uni1"), "uni1(1)");
        // Union is recorded as a compose of its inputs; only both ends of the record are compared.
        assertTrue(uni1.startsWith("compose([createCone(") && uni1.endsWith("], 3, {face=none, edge=none, point=none, regularize=1, geomrep=zentaria})"), uni1);
        assertTrue(object(Script.after(out, "show int1"), "int1(1)").endsWith("], 3, {ns=[in1, in2], sf=in1*in2, face=none, edge=none, point=none, regularize=1, geomrep=zentaria})"));
        String dif1 = object(Script.after(out, "show dif1"), "dif1(1)");
        assertTrue(dif1.startsWith("compose([compose([createCone(") && dif1.endsWith(
                "], 3, {ns=[in1, in2], sf=in1-in2, sfop=difference, nrobjtoadd=1, face=none, edge=none, point=none, regularize=1, geomrep=zentaria})"), dif1);
        // The formula's names become a0, a1, a2 in input order, so dif1+cone1*tor2 is recorded as
        // a0+a1*a2, and with intbnd off the record carries face=all where the others carry
        // face=none.
        assertTrue(object(Script.after(out, "show co1"), "co1(1)").endsWith(
                "], 3, {sf=a0+a1*a2, ns=[a0, a1, a2], face=all, edge=none, point=none, regularize=1, geomrep=zentaria})"));
        // After the partial run up to int1, cyl1 and tor1 are gone while cone1 stays, as uni1
        // keeps its inputs.
        assertTrue(out.contains("> show g3\ng3: objects cone1(1) tor2(1) uni1(1) int1(1)\n"), out);
        assertTrue(out.endsWith("> show g3\ng3: objects co1(1)\n> create g3 uni2 Union\ncreated uni2\n> run g3\n"
                + "error: You_need_to_provide_input_objects [Property=input]\nstopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    @Test
    void aConsumedInputIsReportedMissingAndTheDifferenceNeedsObjectsToSubtract() {
        // int1 consumes tor1, so the first full run fails when uni1 looks for it; once uni1 takes
        // tor2 instead, dif1 has a first input but nothing to subtract.
        String out = solids("create g3 int1 Intersection", "select int1 input tor1 cone1", "create g3 uni1 Union",
                "select uni1 input tor1", "run g3", "select uni1 input tor2", "create g3 dif1 Difference", "select dif1 input uni1",
                "run g3");
        // Script.after reads the first run g3, the one that fails on tor1.
        assertEquals("error: This_feature_has_no_object_with_this_name [Feature=Union] [Missing_object=tor1(1)]\n",
                Script.after(out, "run g3"));
        assertTrue(out.endsWith("error: You_need_to_provide_input_objects [Property=input2]\nstopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    @Test
    void composeFormulaSelectsTheObjectsItNamesAndRefusesOthers() {
        // displx 1 2 gives cp1 two copies, cp1(1) and cp1(2); the four runs of co1 fail for a
        // missing formula, for two objects of cp1 in one selection, for a formula naming the
        // unselected cp1(2), and then succeed.
        String out = solids("create g3 cp1 Copy", "select cp1 input tor1", "set cp1 displx 1 2", "create g3 co1 Compose",
                "select co1 input cp1(1) cone1", "run g3 co1", "select co1 input cp1(1) cp1(2)", "set co1 formula cp1(1)+cp1(2)",
                "run g3 co1", "select co1 input cp1(1) cone1", "run g3 co1", "set co1 formula (cp1(1)+cone1)*tor2", "run g3 co1",
                "show co1");
        // The first run has no formula set.
        assertEquals("error: Error_in_geometry_compose_operation_no_set_formula_found\n", Script.after(out, "run g3 co1"));
        assertTrue(out.contains("> run g3 co1\nerror: More_than_one_object_of_feature_X_selected#cp1 [feature=cp1]\n"), out);
        assertTrue(out.contains("> run g3 co1\nerror: Geometry_object_not_selected_X#cp1(2)\n"), out);
        String co1 = Script.after(out, "show co1");
        // Setting the formula selects the objects it names, so tor2 joins the input; the listing
        // is sorted, cone1 before cp1(1).
        assertTrue(co1.contains("  selection input = objects cone1 cp1(1) tor2\n"), co1);
        // Names are numbered in selection order, cone1 as a0, cp1(1) as a1 and tor2 as a2, so
        // (cp1(1)+cone1)*tor2 is recorded as (a1+a0)*a2.
        assertTrue(object(co1, "co1(1)").endsWith("], 3, {sf=(a1+a0)*a2, ns=[a0, a1, a2], face=none, edge=none, point=none, regularize=1, geomrep=zentaria})"), co1);
    }

    @Test
    void partitionsSplitAndDeleteWorkOnTheSelectedEntitiesAndObjects() {
        // pard1 cuts domain 2 of uni1 with work plane wp1, pard2 cuts tor1 with tor2, parf1 cuts
        // faces 1 and 2 of pard1 with wp1, pare1 splits edge 3 of parf1 at two arc-length
        // parameters, spl1 splits pard2, del1 removes face 2 of pare1 and del2 removes all of
        // spl1.
        String out = solids("create g3 uni1 Union", "select uni1 input cyl1 cone1", "create g3 wp1 WorkPlane",
                "create g3 pard1 PartitionDomains", "select pard1 domain uni1(2)", "set pard1 workplane wp1",
                "create g3 pard2 PartitionDomains", "set pard2 partitionwith objects", "select pard2 domain tor1(1)",
                "select pard2 object tor2", "create g3 parf1 PartitionFaces", "set parf1 partitionwith workplane",
                "select parf1 face pard1(1,2)", "set parf1 workplane wp1", "create g3 pare1 PartitionEdges",
                "select pare1 edge parf1(3)", "set pare1 param 0.25 0.5", "create g3 spl1 Split", "select spl1 input pard2",
                "create g3 del1 Delete", "select del1 input pare1(2)", "create g3 del2 Delete", "select del2 input spl1", "run g3",
                "show pard1", "show pard2", "show parf1", "show pare1", "show spl1", "show del1", "show del2", "show g3");
        String pard1 = object(Script.after(out, "show pard1"), "pard1(1)");
        // The work plane reaches the kernel as a createBox tool; the selected domain number is
        // passed unchanged as [2].
        assertTrue(pard1.startsWith("partitionSolids(compose(") && pard1.endsWith("), [2], [createBox([[0.0, 0.0], [0.0, 0.0], [0.0, 0.0]], "
                + "[[0.0, 1.0, 0.0], [0.0, 0.0, 1.0], [0.0, 0.0, 0.0]])], "
                + "{geomrep=zentaria, norunlog=1, toolsassoc=0, toolshistory=0, checkignore=0})"), pard1);
        String pard2 = object(Script.after(out, "show pard2"), "pard2(1)");
        // Partitioning with objects passes the tool object itself and records toolsassoc=1 instead
        // of 0.
        assertTrue(pard2.matches("partition\\(createTorus\\(.*\\), \\[1\\], \\[createTorus\\(.*\\)\\], \\{geomrep=zentaria, norunlog=1, "
                + "toolsassoc=1, toolshistory=0, checkignore=0\\}\\)"), pard2);
        // Face numbers 1 and 2 are passed as [0, 1], one less than selected.
        assertTrue(object(Script.after(out, "show parf1"), "parf1(1)").matches("partitionFaces\\(partitionSolids\\(.*\\), \\[0, 1\\], "
                + "\\[\\[createBox.*\\], \\[createBox.*\\]\\], \\{geomrep=zentaria, .*\\}\\)"));
        // Edge 3 becomes [2] the same way; the parameters 0.25 and 0.5 pass as arclenparam.
        assertTrue(object(Script.after(out, "show pare1"), "pare1(1)").endsWith(", [2], {arclenparam=[0.25, 0.5]})"));
        assertTrue(object(Script.after(out, "show spl1"), "spl1(1)").matches("split\\(partition\\(.*\\), \\{\\}\\)"));
        // Face 2 becomes face=[1].
        assertTrue(object(Script.after(out, "show del1"), "del1(1)").endsWith("), {face=[1], compat=4.3})"));
        String del2 = Script.after(out, "show del2");
        // Deleting a whole object leaves del2 built but with no object line.
        assertTrue(del2.startsWith("del2 (Delete): BUILT\n") && del2.contains("  selection input = objects spl1\n")
                && !del2.contains("  object "), del2);
        // The tool object tor2 of pard2 remains beside del1.
        assertTrue(Script.after(out, "show g3").startsWith("g3: objects tor2(1) del1(1)\n"));
    }

    @Test
    void tangentsAndConversionsBuildFromTheirEdgesAndObjects() {
        // tan1 is tangent to edge 2 of sq1 and edge 1 of c1, tan2 runs from edge 2 of c1 to the
        // point (5, 5); csol1 turns tan1 into a solid, ccur1 turns sq1 into a curve while keeping
        // it, and cpt1 turns both conversions into points.
        String out = Script.run("geom g2 2", "ops g2", "create g2 sq1 Square", "create g2 c1 Circle", "set c1 pos 3 0",
                "create g2 tan1 Tangent", "select tan1 edge sq1(2)", "select tan1 edge2 c1(1)", "create g2 tan2 Tangent",
                "set tan2 type coord", "select tan2 edge c1(2)", "set tan2 coord 5 5", "create g2 csol1 ConvertToSolid",
                "select csol1 input tan1", "create g2 ccur1 ConvertToCurve", "select ccur1 input sq1", "set ccur1 keep on",
                "create g2 cpt1 ConvertToPoint", "select cpt1 input csol1 ccur1", "run g2", "show tan1", "show tan2",
                "show csol1", "show cpt1", "show g2", "geom g3 3", "ops g3");
        String ops2 = Script.after(out, "ops g2");
        // The 2D operation list offers Tangent but not ConvertToSurface or PartitionFaces; the 3D
        // list checked next is the reverse.
        assertTrue(ops2.contains(" Union ") && ops2.contains(" ConvertToCurve ") && ops2.contains(" Tangent ")
                && !ops2.contains("ConvertToSurface") && !ops2.contains("PartitionFaces"), ops2);
        String ops3 = Script.after(out, "ops g3");
        assertTrue(ops3.contains(" ConvertToSurface ") && ops3.contains(" PartitionFaces ") && !ops3.contains(" Tangent "), ops3);
        // Edge numbers pass unchanged here as dom1=2 and dom2=1, each starting from parameter 0.5.
        assertTrue(object(Script.after(out, "show tan1"), "tan1(1)").matches(
                "tangent\\(createRectangle\\(.*\\), createCircle\\(.*\\), null, \\{dom1=2, start1=0.5, dom2=1, start2=0.5\\}\\)"));
        assertTrue(object(Script.after(out, "show tan2"), "tan2(1)").endsWith("), null, [5.0, 5.0], {dom1=2, start1=0.5})"));
        // The last number of convert is 2 for the solid conversion and 0 for cpt1's point
        // conversion below.
        assertTrue(object(Script.after(out, "show csol1"), "csol1(1)").matches("convert\\(\\[tangent\\(.*\\)\\], 2, 2, \\{geomrep=zentaria\\}\\)"));
        String cpt1 = object(Script.after(out, "show cpt1"), "cpt1(1)");
        assertTrue(cpt1.startsWith("convert([convert([tangent(") && cpt1.contains("}), convert([createRectangle(")
                && cpt1.endsWith("], 2, 0, {geomrep=zentaria})"), cpt1);
        // c1 stays because a tangent leaves its edges' objects in place and sq1 because ccur1
        // keeps it; tan1, csol1 and ccur1 were consumed.
        assertEquals("g2: objects sq1(1) c1(1) tan2(1) cpt1(1)\n", Script.after(out, "show g2"));
    }

    @Test
    void finalizeFormsAUnionOrAnAssemblyOfTheObjectsLeftAndTheMeshMeshesIt() {
        // Finalize by default unites what is left, tor1, tor2 and uni1; switched to assembly it
        // rebuilds, and the FreeTet mesh m1 on g3 then meshes that assembly.
        String out = solids("create g3 uni1 Union", "select uni1 input cyl1 cone1", "create g3 fin Finalize", "run g3", "show fin",
                "show g3", "set fin action assembly", "run g3", "show fin", "mesh m1 g3",
                "create m1 ftet1 FreeTet", "run m1", "show m1");
        String union = Script.after(out, "show fin");
        assertTrue(union.contains("  message: Formed_union_of_X#3 domains\n"), union);
        String fin = object(union, "fin(1)");
        assertTrue(fin.startsWith("union([createTorus(") && fin.contains("), compose([createCone(")
                && fin.endsWith("], 3, {geomrep=zentaria})"), fin);
        assertEquals("g3: objects fin(1)\n", Script.after(out, "show g3"));
        // lastIndexOf reaches the second show fin, printed after the switch to assembly.
        String assembly = out.substring(out.lastIndexOf("> show fin"));
        assertTrue(assembly.contains("  message: Formed_assembly_of_X#3 domains\n"), assembly);
        String asm = object(assembly, "fin(1)");
        assertTrue(asm.startsWith("assembly([createTorus(") && asm.endsWith("], 3, {geomrep=zentaria, imprint=off, createpairs=4, splitpairs=off})"), asm);
        // The mesh record embeds the assembly record unchanged.
        assertTrue(Script.after(out, "show m1").startsWith("m1: mesh MeshLibRunner(DEFAULT, Mesh(" + asm), out);
    }

    @Test
    void resultsMadeFromSeveralObjectsCountTheirInputsEntitiesTogether() throws Exception {
        // Loads the first plug-in the service loader finds and starts it; stop runs in finally so
        // a failing assertion still stops it.
        CsAbstractPlugin plugin = ServiceLoader.load(CsAbstractPlugin.class).findFirst().orElseThrow();
        plugin.start();
        try {
            GeomSequence g = new Model("model").geom().create("g3", 3);
            g.feature().create("cyl1", "Cylinder");
            g.feature().create("cone1", "Cone");
            g.feature().create("tor1", "Torus");
            g.feature().create("uni1", "Union").selection("input").set("cyl1", "cone1");
            g.run();
            // A torus counts 1 in the fourth entry and the union of cylinder and cone 2; Finalize
            // of tor1 and uni1 then counts 3.
            assertArrayEquals(new int[] {0, 0, 0, 1}, g.obj("tor1(1)").getNEntities());
            assertArrayEquals(new int[] {0, 0, 0, 2}, g.obj("uni1(1)").getNEntities());
            g.feature().create("fin", "Finalize");
            g.run();
            assertArrayEquals(new int[] {0, 0, 0, 3}, g.getNEntities());
        } finally {
            plugin.stop();
        }
    }

    @Test
    void onlyTheBranchWhoseConditionHoldsBuilds() {
        // With w=2, if1's condition w-2 is 0 and false, elseif1's w holds, if2's 0 keeps tor1
        // unbuilt and cone1 builds; with w=0 if1 holds and the cylinder builds; with w=2 and
        // elseif1's condition 0 the else branch builds tor2.
        String out = Script.run("param w 2", "geom g3 3", "create g3 if1 If", "set if1 condition w-2", "create g3 cyl1 Cylinder",
                "create g3 elseif1 ElseIf", "set elseif1 condition w", "create g3 if2 If", "set if2 condition 0",
                "create g3 tor1 Torus", "create g3 endif2 EndIf", "create g3 cone1 Cone", "create g3 else1 Else",
                "create g3 tor2 Torus", "create g3 endif1 EndIf", "create g3 fin Finalize", "run g3", "show if1", "show elseif1",
                "show cyl1", "show fin", "param w 0", "run g3", "show fin", "param w 2", "set elseif1 condition 0", "run g3", "show fin");
        // The skipped If is EDITED and inactive, and lists all its branches.
        assertTrue(Script.after(out, "show if1").startsWith("if1 (If): EDITED\n  active = off\n  condition = w-2\n"
                + "  branches = if1 elseif1 else1\n  if = if1\n"), out);
        assertTrue(Script.after(out, "show elseif1").startsWith("elseif1 (ElseIf): BUILT\n  active = on\n  condition = w\n  if = if1\n"));
        String cyl1 = Script.after(out, "show cyl1");
        // cyl1, in the false branch, stays EDITED with no object.
        assertTrue(cyl1.startsWith("cyl1 (Cylinder): EDITED\n") && !cyl1.contains("  object "), cyl1);
        // Splitting on the echo puts the output after each of the three show fin lines in fin[1]
        // to fin[3].
        String[] fin = out.split("> show fin\n");
        assertTrue(object(fin[1], "fin(1)").matches("union\\(\\[createCone\\(3, \\{.* ang=0.4636.*\\)\\], 3, \\{geomrep=zentaria\\}\\)"), fin[1]);
        // The cylinder of the If branch is recorded as a createCone with ang=0.0.
        assertTrue(object(fin[2], "fin(1)").matches("union\\(\\[createCone\\(3, \\{.* ang=0.0, .*\\)\\], 3, \\{geomrep=zentaria\\}\\)"), fin[2]);
        assertTrue(object(fin[3], "fin(1)").matches("union\\(\\[createTorus\\(.*\\)\\], 3, \\{geomrep=zentaria\\}\\)"), fin[3]);
    }

    @Test
    void aBranchTakenAgainHasItsObjects() {
        // n==1 builds the If branch's circle and n==2 the ElseIf branch's square; switching back
        // checks that the circle returns.
        String out = Script.run("param n 1", "geom g2 2", "create g2 if1 If", "set if1 condition n==1", "create g2 c1 Circle",
                "create g2 elseif1 ElseIf", "set elseif1 condition n==2", "create g2 sq1 Square", "create g2 else1 Else",
                "create g2 r1 Rectangle", "create g2 endif1 EndIf", "run g2", "param n 2", "run g2", "show g2", "param n 1",
                "run g2", "show g2");
        String[] shown = out.split("> show g2\n");
        assertTrue(shown[1].startsWith("g2: objects sq1(1)\n"), shown[1]);
        // the If branch's circle, rebuilt, is active again
        assertTrue(shown[2].startsWith("g2: objects c1(1)\n"), shown[2]);
    }

    @Test
    void aParameterCheckStopsTheBuildWithItsMessageWhileItsConditionHolds() {
        // While w is 2, w-1 is nonzero and the check stops the first run with its message; at w=1
        // the condition is 0 and cyl1 builds.
        String out = Script.run("param w 2", "geom g3 3", "create g3 pchk1 ParameterCheck", "set pchk1 condition w-1",
                "set pchk1 message Too_wide", "create g3 cyl1 Cylinder", "run g3", "show pchk1", "param w 1", "run g3", "show cyl1");
        assertEquals("error: #Too_wide\n", Script.after(out, "run g3"));
        assertTrue(Script.after(out, "show pchk1").startsWith("pchk1 (ParameterCheck): ERROR\n"));
        assertTrue(Script.after(out, "show cyl1").startsWith("cyl1 (Cylinder): BUILT\n"));
    }

    @Test
    void editObjectKeepsItsEdits() {
        // A triangle polygon is edited: edge 1 is chosen, its x control values set to 0 and 2,
        // vertex 2 moved to x 3, and the New vertex action pressed.
        String out = Script.run("geom g2 2", "create g2 pol1 Polygon", "set pol1 table 0 0; 1 0; 1 1",
                "create g2 edit1 EditObject", "select edit1 input pol1", "run g2", "set edit1 edge 1", "show edit1",
                "set edit1 x 0 2", "set edit1 vertex 2", "set edit1 xvertex 3", "set edit1 vtxactions New", "run g2", "show edit1");
        // the edge's end vertices and control points come from the input object's record
        String edge = Script.after(out, "show edit1");
        // Edge 1 of the table 0 0; 1 0; 1 1 runs from (0, 0) to (1, 0) between vertices 1 and 2,
        // both weighted 1.
        assertTrue(edge.contains("  x = 0 1\n  y = 0 0\n  weights = 1 1\n") && edge.contains("  start = 1\n") && edge.contains("  end = 2\n"), edge);
        assertEquals("", Script.after(out, "set edit1 x 0 2"));
        // of the vertex buttons New, Delete and Snap to closest, only the one named is pressed
        assertEquals("action New\n", Script.after(out, "set edit1 vtxactions New"));
        // the edits land in the edited object's record
        String edited = out.substring(out.lastIndexOf("> show edit1\n"));
        // Each edit becomes one call on the copied object: control points (0, 0) and (2, 0) with
        // weight 1 for edge 1, vertex 2 at (3, 0), then vertexNew.
        assertTrue(object(edited, "edit1(1)").endsWith("], 2, 1, {}).setEdgeMfdCtrl(1, 1, [[0.0, 0.0, 1.0], [2.0, 0.0, 1.0]])"
                + ".setVtxCoord(2, 3.0, 0.0).vertexNew())"), edited);
    }

    @Test
    void editObjectCompositeAndPartInstanceBuildTheirObjects() throws Exception {
        // A temporary file with some content gives the Composite an existing file name; it is
        // deleted when the JVM exits.
        File file = File.createTempFile("composite", ".mphbin");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "geometry");
        // part1 takes argument r and builds a cylinder of radius 2*r; pi1 calls it with 5, so the
        // record shows r=10.0, and the last lines point comp1 at a file that does not exist.
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "create g2 edit1 EditObject", "select edit1 input sq1",
                "run g2", "show edit1", "part part1 3", "arg part1 r 2", "create part1 cyl1 Cylinder", "set cyl1 r 2*r",
                "geom g3 3", "create g3 pi1 SubsequenceCall", "set pi1 part part1", "set pi1 inputexpr 5",
                "create g3 comp1 Composite", "set comp1 filename " + file.getAbsolutePath(), "run g3", "show pi1", "show comp1",
                "set comp1 filename " + file.getAbsolutePath() + ".none", "run g3");
        // EditObject records its input as a copy of that input's record.
        assertTrue(object(Script.after(out, "show edit1"), "edit1(1)").startsWith("copy(createRectangle(2, {size=[1.0, 1.0]"));
        String pi1 = Script.after(out, "show pi1");
        assertTrue(pi1.contains("  inputname = r\n  inputexpr = 5\n  inputvalue = 5.0\n"), pi1);
        assertTrue(object(pi1, "pi1(1)").matches("copy\\(createCone\\(3, \\{.*, r=10.0, h=1.0, ang=0.0, .*\\)\\.transform\\(.*\\)"), pi1);
        assertEquals("GeomFileReadTask(" + file.getAbsolutePath() + ")", object(Script.after(out, "show comp1"), "comp1(1)"));
        assertTrue(out.endsWith("error: File_not_found [Filename=" + file.getAbsolutePath() + ".none]\nstopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }
}
