/*
 * Drives mesh size settings, distributions, corner refinement, scaling and mesh-modifying
 * operations through Script.run, which takes command lines and returns one transcript in which
 * each command is echoed after "> " and followed by its output. Assertions cut that transcript up
 * with Script.after, Script.shown and the local helpers each and recorded. One test instead builds
 * a Model through its API and runs the sequence twice, comparing the problems each build leaves.
 * The last test calls PredefinedDistribution.compute directly.
 */
package com.zentaria.geommesh.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/** Mesh size attributes and mesh modification, run from the plug-in's start the way the host runs them. */
class MeshSizeTest {
    /**
     * Commands that build a 2D geometry g2 holding Square sq1 and create mesh sequence m1 on it;
     * tests pass them to Script.run ahead of their own lines.
     */
    private static final String[] SQUARE = {"geom g2 2", "create g2 sq1 Square", "run g2", "mesh m1 g2"};
    /**
     * The same setup in one dimension: geometry g1 with Interval i1, meshed by m1.
     */
    private static final String[] INTERVAL = {"geom g1 1", "create g1 i1 Interval", "run g1", "mesh m1 g1"};

    /** The output of each time the line was run, in order. */
    private static List<String> each(String out, String line) {
        // Each echo "> line\n" opens a block that ends just before the next echo, or before the
        // "\nstopped " line if no echo follows.
        List<String> all = new ArrayList<>();
        for (int i = out.indexOf("> " + line + "\n"); i >= 0; i = out.indexOf("> " + line + "\n", i + 1)) {
            // The start skips the 2 characters of "> " and the trailing newline. The search for
            // the next "\n> " begins at start - 1 so that an empty output is still found. For ">
            // set a\n> run m1" the end is start - 1 and the slice is "".
            int start = i + line.length() + 3, end = out.indexOf("\n> ", start - 1);
            // end + 1 keeps the output's own final newline. For "> run m1\nbuilt m1\n> show ..."
            // this yields "built m1\n".
            all.add(out.substring(start, (end < 0 ? out.indexOf("\nstopped ", start - 1) : end) + 1));
        }
        return all;
    }

    /** The values that the kernel record of the shown feature holds under a key, e.g. "hmaxsub=[0.5]". */
    private static boolean recorded(String shown, String entry) {
        // The entry must have a brace or ", " on both sides, so a longer key that ends in the same
        // text does not count.
        return shown.contains("{" + entry + ", ") || shown.contains(", " + entry + ", ") || shown.contains(", " + entry + "})");
    }

    @Test
    void sizeKeepsPredefinedAndCustomValuesInStepAndASelectedSizeOverridesTheGlobalOne() {
        // Custom values are set before hauto changes, so the first show tests whether they survive
        // a change of predefined size. size1 gives domain 1 its own maximum and switches its
        // growth rate off.
        String out = Script.run(SQUARE, "create m1 size Size", "set size hauto 12", "set size custom on", "set size hgrad 1.3",
                "set size hauto 2", "show size", "set size custom off", "show size",
                "set size custom on", "set size hmax 0.2", "set size hgrad 1.3",
                "create m1 ftri1 FreeTri", "create ftri1 size1 Size", "select size1 selection sq1(1)", "set size1 custom on",
                "set size1 hmax 0.05", "set size1 hgradactive off", "run m1", "show ftri1");
        // An out-of-range predefined size is refused, and the error carries the value and the
        // property after '#'.
        assertTrue(Script.after(out, "set size hauto 12").startsWith("error: Invalid_value_X_for_property_Y#12#hauto"));
        // with custom values a predefined size leaves them; switched back, the predefined size's values return
        String custom = each(out, "show size").get(0), predefined = each(out, "show size").get(1);
        // hgrad is still 1.3 although hauto changed to 2 after it was set.
        assertTrue(custom.contains("  hgrad = 1.3\n") && custom.contains("  hauto = 2\n"), custom);
        // With custom off, hgrad reads 1.5 rather than the 1.3 set earlier.
        assertTrue(predefined.contains("  hgrad = 1.5\n") && predefined.contains("  custom = off\n"), predefined);
        // a predefined maximum size follows the geometry: Extra fine (2) is 2/75 of the unit square's diagonal
        assertTrue(predefined.contains("  hmax = 0.0377\n"), predefined);
        String tri = Script.after(out, "show ftri1");
        // The mesher must have built before its recorded kernel call is inspected.
        assertTrue(tri.startsWith("ftri1 (FreeTri): BUILT"), tri);
        // the domain takes the selected size's maximum; its inactive growth rate leaves the global one
        assertTrue(recorded(tri, "hmaxsub=[0.05]") && recorded(tri, "hgradsub=[1.3]") && recorded(tri, "subdomain=[1]"), tri);
    }

    @Test
    void predefinedSizesFollowTheGeometryAsItIsWhenTheMeshBuilds() {
        // The radius changes to 10 after the Size exists but before the mesh runs. With r = 1 the
        // box diagonal would be 2.83 and hmax would be 0.189, so the expected 1.89 shows the later
        // geometry was used.
        String out = Script.run("geom g2 2", "create g2 c1 Circle", "set c1 r 1", "run g2", "mesh m2 g2", "create m2 sz Size",
                "set sz hauto 5", "create m2 ftri1 FreeTri", "set c1 r 10", "run m2", "show sz");
        // Normal (5) is a fifteenth of the diagonal of the box around a circle of radius 10
        assertTrue(Script.after(out, "show sz").contains("  hmax = 1.89\n"), out);
    }

    @Test
    void defaultSizeAppliesEverywhereAndWarnsOfAMinimumAboveTheMaximum() {
        // Both sequences set a minimum of 0.5 above a maximum of 0.1. m2 has no mesher, and size2
        // has its minimum switched off.
        String out = Script.run(SQUARE, "create m1 def MeshSizeDefault", "set def custom on", "set def hmax 0.1", "set def hmin 0.5",
                "create m1 ftri1 FreeTri", "run m1", "show def", "show ftri1",
                "mesh m2 g2", "create m2 size Size", "set size custom on", "set size hmax 0.1", "set size hmin 0.5",
                "create m2 size2 Size", "set size2 custom on", "set size2 hmax 0.1", "set size2 hmin 0.5", "set size2 hminactive off",
                "run m2", "show size", "show size2");
        String def = Script.after(out, "show def");
        // A warning alone still lets the feature count as built, but marks its state WARNING.
        assertTrue(def.startsWith("def (MeshSizeDefault): WARNING"), def);
        // There is exactly one problem: the size conflict, and no second warning.
        assertTrue(def.contains("problem warning1: A_minimum_element_size_larger_than_the_maximum_element_size_has_no_effect\n")
                && !def.contains("warning2"), def);
        // A default size has no selection, so its display shows none.
        assertFalse(def.contains("selection"), def);
        String tri = Script.after(out, "show ftri1");
        // The minimum of 0.5 reaches the mesher as 0.1, capped at the maximum.
        assertTrue(recorded(tri, "hmaxsub=[0.1]") && recorded(tri, "hminsub=[0.1]"), tri);
        // a Size used by no mesher says so; with an inactive minimum the two sizes are not compared
        String size = Script.after(out, "show size"), size2 = Script.after(out, "show size2");
        // In m2 no FreeTri exists, so the unused-settings warning comes first and the size
        // conflict is numbered second.
        assertTrue(size.contains("problem warning1: There_is_no_feature_using_these_settings\n")
                && size.contains("problem warning2: A_minimum_element_size_larger"), size);
        assertTrue(size2.contains("problem warning1: There_is_no_feature_using_these_settings\n") && !size2.contains("warning2"), size2);
    }

    @Test
    void sizeExpressionIsEvaluatedAsFarAsTheHostAllows() {
        // se1 first builds with its default evaluation type and is shown before evaltype changes
        // to solution. m2 holds two SizeExpression features.
        String out = Script.run(SQUARE, "create m1 se1 SizeExpression", "set se1 evaltype bad", "create m1 ftri1 FreeTri", "run m1",
                "show se1", "show ftri1", "set se1 evaltype solution", "run m1",
                "mesh m2 g2", "create m2 se2 SizeExpression", "create m2 se3 SizeExpression", "create m2 ftri2 FreeTri", "run m2", "show se3");
        assertTrue(Script.after(out, "set se1 evaltype bad").startsWith("error: Invalid_value_X_for_property_Y#bad#evaltype"));
        // the grid is evaluated in a copy of the model; a solution is needed from a solver, which has none
        assertEquals(List.of("built m1\n", "error: Failed_to_compute_the_size_expression / No_solution_data_available\n"),
                each(out, "run m1"));
        // The shows come before the failing rerun, so they reflect the successful build.
        assertTrue(Script.after(out, "show se1").startsWith("se1 (SizeExpression): BUILT"));
        assertTrue(Script.after(out, "show ftri1").startsWith("ftri1 (FreeTri): BUILT"));
        // A second size expression in one sequence stops the build before any mesh is made.
        assertEquals("error: Only_one_Size_Expression_operation_per_meshing_sequence_is_supported\n", Script.after(out, "run m2"));
        // The failure is charged to se3, the later of the two.
        assertTrue(Script.after(out, "show se3").startsWith("se3 (SizeExpression): ERROR"));
    }

    @Test
    void sizeExpressionOverSpaceIsEvaluatedAndReachesTheMesher() {
        // The parameter s is defined before the expressions so that x/s resolves. The expression
        // naming an unknown q is refused, and the one after it replaces nothing refused.
        String out = Script.run(SQUARE, "param s 4", "create m1 se1 SizeExpression", "set se1 sizeexpr 0.25+x/s+q",
                "set se1 sizeexpr 0.25+x/s", "set se1 numcell 2", "create m1 ftri1 FreeTri", "run m1", "show ftri1");
        // An expression with an undefined name is rejected when it is set, not when the mesh runs.
        assertTrue(Script.after(out, "set se1 sizeexpr 0.25+x/s+q").startsWith("error: Invalid_value_X_for_property_Y#0.25+x/s+q"));
        // Accepting a setting prints nothing.
        assertEquals("", Script.after(out, "set se1 sizeexpr 0.25+x/s"));
        // The grid holds 3 x 3 nodes for numcell 2, at x = 0, 0.5 and 1. Each row gives 0.25 + x/4
        // = 0.25, 0.375 and 0.5, and it repeats for every y.
        assertEquals("built m1\n", Script.after(out, "run m1"));
        // the values at the nodes of a 2 x 2 grid over the unit square, x running fastest
        assertTrue(Script.after(out, "show ftri1").contains(
                "interpolationmatrix=InterpolationMatrix([[0.25, 0.375, 0.5, 0.25, 0.375, 0.5, 0.25, 0.375, 0.5]])"), out);
    }

    @Test
    void distributionsGiveTheEdgeMesherElementCountsAndVertexPositions() {
        // numelem must be a whole number. Each later block switches the distribution type and
        // reruns m1, and the final element ratio of 0 makes the fourth run fail.
        String out = Script.run(INTERVAL, "create m1 edg1 Edge", "create edg1 dis1 Distribution", "set dis1 numelem 2.5",
                "set dis1 numelem 7", "run m1", "show edg1",
                "set dis1 type explicit", "set dis1 explicit 0 0.25 1", "set dis1 reverse on", "run m1", "show edg1",
                "set dis1 type predefined", "set dis1 reverse off", "set dis1 elemcount 4", "set dis1 elemratio 3",
                "set dis1 method geometric", "set dis1 symmetric on", "run m1", "show edg1",
                "set dis1 elemratio 0", "run m1");
        assertTrue(Script.after(out, "set dis1 numelem 2.5").startsWith("error: Invalid_value_X_for_property_Y#2.5#numelem"));
        List<String> shown = each(out, "show edg1");
        // A plain element count reaches the mesher as hnumsub, with no explicit vertex list.
        assertTrue(recorded(shown.get(0), "hnumsub=[7]") && !shown.get(0).contains("edgelem"), shown.get(0));
        // Reversing 0, 0.25, 1 maps each t to 1 - t and reorders, giving 0, 0.75, 1.
        assertTrue(recorded(shown.get(1), "edgelem=[[0.0, 0.75, 1.0]]"), shown.get(1));
        // Four symmetric geometric elements with ratio 3 have sizes 1, 3, 3, 1 out of 8, so the
        // vertices fall at 0, 0.125, 0.5, 0.875, 1.
        assertTrue(recorded(shown.get(2), "edgelem=[[0.0, 0.125, 0.5, 0.875, 1.0]]"), shown.get(2));
        // an element ratio of 0 leaves one vertex: not a distribution
        assertEquals("error: Bad_distribution\n", each(out, "run m1").get(3));
    }

    @Test
    void cornerRefinementAndScaleReachTheMesher() {
        // The scale 0.5 on the sequence and 4 on ftri1 combine to 2. The second run sets 4 to 1,
        // so the combined scale becomes 0.5. The corner angle of 200 degrees reaches the mesher in
        // radians.
        String out = Script.run(SQUARE, "create m1 size Size", "set size custom on", "set size hmax 0.25", "set size hmin 0.125",
                "create m1 cr1 CornerRefinement", "set cr1 refinement 1.5", "set cr1 minangle 200", "select cr1 boundary sq1(2)",
                "create m1 sca1 Scale", "set sca1 scale -1", "set sca1 scale 0.5", "create m1 ftri1 FreeTri",
                "create ftri1 sca2 Scale", "set sca2 scale 4", "run m1", "show ftri1", "set sca2 scale 1", "run m1", "show ftri1");
        // A fractional refinement count is refused.
        assertTrue(Script.after(out, "set cr1 refinement 1.5").startsWith("error: Invalid_value_X_for_property_Y#1.5#refinement"));
        // A negative scale is refused; the later 0.5 takes its place.
        assertTrue(Script.after(out, "set sca1 scale -1").startsWith("error: Invalid_value_X_for_property_Y#-1#scale"));
        // The first show comes after the run with sca2 at 4, and the second after the run with it
        // at 1.
        String up = each(out, "show ftri1").get(0), down = each(out, "show ftri1").get(1);
        // 200 degrees times pi/180 gives 3.490658503988659.
        assertTrue(recorded(up, "cornerrefdom=[[-1]]") && recorded(up, "cornerrefbnd=[[2]]")
                && recorded(up, "cornerrefminangle=[3.490658503988659]") && recorded(up, "cornerrefscale=[0.25]"), up);
        // scales multiply (0.5 * 4): sizes grow, the growth rate's excess grows, the narrow-region resolution shrinks,
        // the minimum size only ever shrinks
        assertTrue(recorded(up, "hmaxsub=[0.5]") && recorded(up, "hminsub=[0.125]") && recorded(up, "hgradsub=[2.0]")
                && recorded(up, "hnarrowsub=[0.25]"), up);
        // With factor 0.5, hmax 0.25 becomes 0.125 and hmin 0.125 becomes 0.0625. Against factor
        // 2, hmax doubles to 0.5 while hmin stays at 0.125.
        assertTrue(recorded(down, "hmaxsub=[0.125]") && recorded(down, "hminsub=[0.0625]") && recorded(down, "hgradsub=[1.25]")
                && recorded(down, "hnarrowsub=[1.0]"), down);
    }

    @Test
    void modifyingOperationsActOnTheMeshSoFar() {
        // Each operation first gets one refused value and then a valid one, and all are appended
        // after the FreeTri mesher in sequence order.
        String out = Script.run(SQUARE, "create m1 ftri1 FreeTri", "create m1 ref1 Refine", "select ref1 selection sq1(1)",
                "set ref1 numrefine -1", "set ref1 boxcoord on", "set ref1 xmax 0.5", "create m1 conv1 Convert",
                "set conv1 splitmethod bad", "set conv1 splitmethod center", "create m1 smo1 Smooth", "set smo1 smoothmaxiter -4",
                "set smo1 smoothmaxiter 3", "create m1 del1 Delete", "select del1 selection sq1(1)", "set del1 deladj maybe", "set del1 deladj off",
                "run m1", "show ref1", "show conv1", "show smo1", "show del1");
        // A negative refinement count is rejected at set time.
        assertTrue(Script.after(out, "set ref1 numrefine -1").startsWith("error: Invalid_value_X_for_property_Y#-1#numrefine"));
        assertTrue(Script.after(out, "set conv1 splitmethod bad").startsWith("error: Invalid_value_X_for_property_Y#bad#splitmethod"));
        assertTrue(Script.after(out, "set del1 deladj maybe").startsWith("error: Invalid_value_X_for_property_Y#maybe#deladj"));
        assertTrue(Script.after(out, "set smo1 smoothmaxiter -4").startsWith("error: Invalid_value_X_for_property_Y#-4#smoothmaxiter"));
        // the stand-in's mesher makes no elements, so refining and converting find nothing to act on
        for (String f : new String[] {"ref1 (Refine)", "conv1 (Convert)"}) {
            // The tag is the text before the space, e.g. "ref1".
            String shown = Script.after(out, "show " + f.substring(0, f.indexOf(' ')));
            // Both warn with the same message because the mesh reaching them has no elements.
            assertTrue(shown.startsWith(f + ": WARNING") && shown.contains("problem warning1: None_of_the_selected_entities_has_a_mesh\n"), shown);
        }
        String smo = Script.after(out, "show smo1"), del = Script.after(out, "show del1");
        // Smoothing wraps the FreeTri run directly, so the warning refine and convert steps add no
        // call of their own. The defaults of the parameters left unset appear as well.
        assertTrue(smo.startsWith("smo1 (Smooth): BUILT") && smo.contains("  mesh smooth(MeshLibRunner(FREE_TRI,")
                && smo.contains("{smoothmaxiter=3.0, smoothmaxdepth=16.0, smoothpointiter=5.0, smoothnp0=0.0, subdomain=all, edge=all}"), smo);
        // Delete wraps the smoothing result, so the calls nest in the order the operations were
        // created.
        assertTrue(del.startsWith("del1 (Delete): BUILT") && del.contains("  mesh deleteEntities(smooth(")
                && del.contains("{deladj=off, subdomain=[1], point=[], edge=[]})"), del);
    }

    @Test
    void detectionFractionsAreRefusedOutsideZeroToOne() {
        // Face-partition fractions must lie in 0..1; the manual partition is set first.
        String out = Script.run(SQUARE, "data m1 d1 Enrich", "set d1 facepartition manual", "set d1 minareaplane 2",
                "set d1 minareaplane -3", "set d1 minareaplane 0.5", "show d1");
        assertTrue(Script.after(out, "set d1 minareaplane 2").startsWith("error: Invalid_value_X_for_property_Y#2#minareaplane"));
        assertTrue(Script.after(out, "set d1 minareaplane -3").startsWith("error: Invalid_value_X_for_property_Y#-3#minareaplane"));
        // Only the valid 0.5 was kept.
        assertEquals("0.5", Script.shown(Script.after(out, "show d1"), "minareaplane = ").trim());
    }

    @Test
    void adaptStopsWhereTheSolutionOrTheElementSizeIsMissing() {
        // Four runs in turn: the default expression needs a solution; a size of 0 is refused; a
        // size of 0.1 builds; and a metric refers to h.
        String out = Script.run(SQUARE, "create m1 ftri1 FreeTri", "create m1 ada1 Adapt", "run m1", "set ada1 method bad",
                "set ada1 exprtype size", "set ada1 method modify", "set ada1 sizeexpr 0", "run m1",
                "set ada1 sizeexpr 0.1", "run m1", "show ada1", "set ada1 exprtype metric", "run m1");
        // a metric names h, the size of the mesh's elements, which the stand-in's meshes do not have
        assertEquals(List.of("error: No_solution_data_available\n", "error: Negative_or_zero_mesh_element_size_not_allowed [Value=0.0]\n",
                "built m1\n", "error: Failed_to_compute_the_size_expression / Unknown_model_parameter [name=h]\n"), each(out, "run m1"));
        // An unknown method is refused, and modify is set after it.
        assertTrue(Script.after(out, "set ada1 method bad").startsWith("error: Invalid_value_X_for_property_Y#bad#method"));
        // a constant size needs no solution; the mesh so far has no elements to adapt
        String ada = Script.after(out, "show ada1");
        // The build succeeds, but ada1 warns because there is nothing to adapt.
        assertTrue(ada.startsWith("ada1 (Adapt): WARNING") && ada.contains("problem warning1: None_of_the_selected_entities_has_a_mesh\n"), ada);
    }

    @Test
    void buildsRecordTheirProblemsAndARebuildFromTheCacheRestoresThem() {
        Model model = new Model("model");
        model.geom().create("g2", 2).feature().create("sq1", "Square");
        model.geom().get("g2").run();
        MeshSequence m = model.mesh().create("m1", "g2");
        m.feature().create("ftri1", "FreeTri");
        // Refinement is limited to domain 1 of the 2D geometry; that selection is what the
        // expected warning keeps.
        m.feature().create("ref1", "Refine").selection().geom(2).set(new int[] {1});
        m.feature().create("conv1", "Convert");
        // The distribution sits on the sequence with no edge mesher to use it, which draws the
        // unused-settings warning.
        m.feature().create("dis1", "Distribution").set("numelem", 3);
        List<String> first = new ArrayList<>(), again = new ArrayList<>();
        // The same build-and-collect step runs twice on one sequence, so the second pass rebuilds
        // what the first already built.
        for (List<String> problems : List.of(first, again)) {
            // A build that throws is recorded as a problem line rather than ending the test, so
            // the comparisons below report it.
            try {
                m.run();
            } catch (RuntimeException e) {
                problems.add("run: " + e.getMessage());
            }
            for (MeshFeature f : m.feature()) {
                for (PropFeature p : f.problem()) {
                    // The operation ID separates the warning that keeps its selection
                    // (MeshWarning) from the message-only kind (MeshWarningMsg).
                    problems.add(f.tag() + "/" + p.tag() + " " + p.getOperationID() + " " + p.getString("message") + " " + p.selection());
                }
            }
        }
        // a warning on selected entities keeps them (locked); one on the entire geometry is a message only
        assertEquals(List.of("ref1/warning1 MeshWarning None_of_the_selected_entities_has_a_mesh dim 2 geom(1) (locked)",
                "conv1/warning1 MeshWarningMsg None_of_the_selected_entities_has_a_mesh objects",
                "dis1/warning1 MeshWarningMsg There_is_no_feature_using_these_settings objects"), first);
        // The rebuild must leave the same problems, with the same selections, as the first build.
        assertEquals(first, again);
    }

    @Test
    void predefinedDistributionRules() {
        // sizes 1, 2, 4 grow by the ratio from the first to the last element; reversed they shrink
        assertArrayEquals(new double[] {0, 1 / 7.0, 3 / 7.0, 1}, PredefinedDistribution.compute("geometric", 3, 4, false, false), 1e-12);
        // Reversed sizes 4, 2 and 1 put the first inner vertex at 4/7.
        assertArrayEquals(new double[] {0, 4 / 7.0, 6 / 7.0, 1}, PredefinedDistribution.compute("geometric", 3, 4, true, false), 1e-12);
        // arithmetic sizes 1, 2.5, 4
        assertArrayEquals(new double[] {0, 1 / 7.5, 3.5 / 7.5, 1}, PredefinedDistribution.compute("arithmetic", 3, 4, false, false), 1e-12);
        // symmetric: from both ends to the middle (1, 2, 4, 2, 1), the same either way round
        double[] sym = PredefinedDistribution.compute("geometric", 5, 4, false, true);
        // The sizes 1, 2, 4, 2 and 1 sum to 10.
        assertArrayEquals(new double[] {0, 0.1, 0.3, 0.7, 0.9, 1}, sym, 1e-12);
        assertArrayEquals(sym, PredefinedDistribution.compute("geometric", 5, 4, true, true), 1e-12);
        // A single element has only the two end vertices, whatever the ratio or symmetry.
        assertArrayEquals(new double[] {0, 1}, PredefinedDistribution.compute("geometric", 1, 4, false, true), 1e-12);
    }
}
