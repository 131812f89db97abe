/*
 * Runs defeaturing and CAD-repair operations through the script harness on a built cylinder,
 * checking the messages each step prints and the state left on the feature and the sequence.
 * model() puts a 3D sequence g3 with a built cylinder cyl1 in front of the test's lines, and
 * Script.after cuts out each command's output. Most of these builds end with the exact LICENCE
 * text, so the tests check that the feature is in ERROR and the sequence objects are unchanged.
 * ConvertToZENTARIA builds normally, and the last two tests use the model API to check operation
 * classes and what a failed find leaves on the sequence.
 */
package com.zentaria.geommesh.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.GeomDefeature;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.util.exceptions.CadKernelException;

import org.junit.jupiter.api.Test;

/**
 * Defeaturing (find and delete small details, delete and detach faces) and CAD repair (cap faces, knit to a solid, repair,
 * conversions), run the way the host runs them. Each needs the CAD kernel and, in 3D, the CAD licence, which the
 * stand-in refuses: that refusal is the result of their builds.
 */
class DefeaturingTest {
    /**
     * Full output of a build that prints only the licence refusal, newline included. It is
     * compared with assertEquals, so any extra output fails.
     */
    private static final String LICENCE = "error: Could_not_obtain_license_for#CAD Import Module [license=CADIMPORT]\n";

    private static String model(String... lines) {
        // Each scenario starts from a built cylinder cyl1 in g3, so selections such as cyl1(1,2)
        // refer to entities that exist.
        return Script.run(new String[] {"geom g3 3", "create g3 cyl1 Cylinder", "run g3"}, lines);
    }

    @Test
    void findAndDeleteSmallDetails() {
        // Pairs of operation id and the find action that setting entsize triggers for it.
        String[][] ops = {{"DeleteFillets", "Find_fillets"}, {"DeleteHoles", "Find_holes"}, {"DeleteShortEdges", "Find_short_edges"},
                {"DeleteSliverFaces", "Find_sliver_faces"}, {"DeleteSmallFaces", "Find_small_faces"}, {"DeleteSpikes", "Find_spikes"}};
        for (String[] op : ops) {
            String out = model("create g3 d1 " + op[0], "select d1 input cyl1", "set d1 entsize 2[mm]", "set d1 entsize -1[mm]",
                    "run g3 d1", "show d1", "show g3");
            // the find step is the size's action; the plug-in lets no find switch the sequence to the CAD kernel
            assertEquals("action " + op[1] + "\nerror: Feature_X_requires_the_CAD_kernel_in_Y#d1#g3\n",
                    Script.after(out, "set d1 entsize 2[mm]"), op[0]);
            // a refused size runs no search
            assertEquals("error: Invalid_value_X_for_property_Y#-1[mm]#entsize [property=entsize] [value=-1[mm]] [expected=x >= 0]\n",
                    Script.after(out, "set d1 entsize -1[mm]"), op[0]);
            // the delete step (the build) is refused by the licence and consumes nothing
            assertEquals(LICENCE, Script.after(out, "run g3 d1"), op[0]);
            // After the refused build the feature keeps entsize 2[mm], since -1[mm] was rejected,
            // and stores the licence message without its bracketed detail.
            String d1 = Script.after(out, "show d1");
            assertTrue(d1.startsWith("d1 (" + op[0] + "): ERROR\n") && d1.contains("  entsize = 2[mm]\n")
                    && d1.contains("  delete = selected\n") && d1.contains("  message: Could_not_obtain_license_for#CAD Import Module\n"), d1);
            // cyl1(1) is still the only object, so the failed delete removed nothing.
            assertTrue(Script.after(out, "show g3").startsWith("g3: objects cyl1(1)\n"));
        }
    }

    @Test
    void deleteAndDetachFaces() {
        // heal none and healchild patch are refused, so the later shows reflect the other
        // settings: heal is fill, and healchild keeps patchparent.
        String out = model("create g3 dfa1 DeleteFaces", "select dfa1 input cyl1(1,2)", "set dfa1 heal none", "set dfa1 heal fill",
                "run g3 dfa1", "show dfa1", "geom g4 3", "create g4 cyl2 Cylinder", "create g4 detf1 DetachFaces",
                "select detf1 input cyl2(3)", "set detf1 healchild patch", "run g4", "show detf1");
        assertTrue(Script.after(out, "set dfa1 heal none").startsWith("error: Invalid_value_X_for_property_Y#none#heal"));
        assertEquals(LICENCE, Script.after(out, "run g3 dfa1"));
        String dfa1 = Script.after(out, "show dfa1");
        assertTrue(dfa1.startsWith("dfa1 (DeleteFaces): ERROR\n") && dfa1.contains("  heal = fill\n")
                && dfa1.contains("  selection input = dim 2 cyl1(1,2)\n"), dfa1);
        assertTrue(Script.after(out, "set detf1 healchild patch").startsWith("error: Invalid_value_X_for_property_Y#patch#healchild"));
        assertEquals(LICENCE, Script.after(out, "run g4"));
        String detf1 = Script.after(out, "show detf1");
        assertTrue(detf1.contains("  healparent = patch\n  healchild = patchparent\n") && detf1.contains("  selection input = dim 2 cyl2(3)\n"), detf1);
    }

    @Test
    void cadRepair() {
        // Sequences g3 to g7 each get their own fresh cylinder, so each operation runs on separate
        // input.
        String out = model("create g3 cap1 CapFaces", "select cap1 input cyl1(1)", "run g3 cap1", "show cap1",
                "geom g4 3", "create g4 cyl2 Cylinder", "create g4 knit1 Knit", "select knit1 input cyl2", "set knit1 repairtol -1e-3",
                "set knit1 repairtol 1e-4", "run g4", "show knit1",
                "geom g5 3", "create g5 cyl3 Cylinder", "create g5 rep1 Repair", "select rep1 input cyl3", "set rep1 repairtol -1",
                "run g5", "show rep1",
                "geom g6 3", "create g6 cyl4 Cylinder", "create g6 ccad1 ConvertToCAD", "select ccad1 input cyl4", "run g6",
                "geom g7 3", "create g7 cyl5 Cylinder", "create g7 conv1 ConvertToZENTARIA", "select conv1 input cyl5", "run g7",
                "show conv1", "show g7");
        assertEquals(LICENCE, Script.after(out, "run g3 cap1"));
        assertTrue(Script.after(out, "show cap1").contains("  selection input = dim 1 cyl1(1)\n"));
        assertTrue(Script.after(out, "set knit1 repairtol -1e-3").startsWith("error: Invalid_value_X_for_property_Y#-1e-3#repairtol"));
        assertEquals(LICENCE, Script.after(out, "run g4"));
        // The valid 1e-4 took effect after -1e-3 was refused.
        assertTrue(Script.after(out, "show knit1").contains("  repairtol = 1e-4\n  fillholes = off\n"));
        assertTrue(Script.after(out, "set rep1 repairtol -1").startsWith("error: Invalid_value_X_for_property_Y#-1#repairtol"));
        assertEquals(LICENCE, Script.after(out, "run g5"));
        // No valid tolerance was ever set on rep1, so the initial 1.0E-5 is still shown.
        assertTrue(Script.after(out, "show rep1").contains("  repairtol = 1.0E-5\n  simplify = off\n"));
        assertEquals(LICENCE, Script.after(out, "run g6"));
        // the conversion back from the CAD kernel's form needs no licence: the kernel converts each input object
        assertEquals("built g7\n", Script.after(out, "run g7"));
        String conv1 = Script.after(out, "show conv1");
        // The cylinder's geometry, shown as createCone, is wrapped in a convertToZentaria call.
        assertTrue(conv1.startsWith("conv1 (ConvertToZENTARIA): BUILT\n") && conv1.contains("  object conv1(1) convertToZentaria(createCone(3, "), conv1);
        assertTrue(Script.after(out, "show g7").startsWith("g7: objects conv1(1)\n"));
    }

    @Test
    void findNeedsBuiltInputObjects() {
        // g3 is never run here, so cyl1 has no built object and the find reports missing input
        // objects.
        String out = Script.run("geom g3 3", "create g3 cyl1 Cylinder", "create g3 dfil1 DeleteFillets", "select dfil1 input cyl1",
                "set dfil1 entsize 1[mm]");
        assertTrue(Script.after(out, "set dfil1 entsize 1[mm]")
                .startsWith("action Find_fillets\nerror: You_need_to_provide_input_objects [Property=input]\n"));
    }

    @Test
    void operationsAreThreeDimensionalAndDetailOnesAreDefeaturingFeatures() {
        // Lists the operations of a 2D and a 3D sequence, and tries to create DeleteFillets in 2D,
        // which is refused.
        String out = Script.run("geom g2 2", "ops g2", "create g2 dfil1 DeleteFillets", "geom g3 3", "ops g3",
                "create g3 dho1 DeleteHoles", "create g3 dfa1 DeleteFaces", "show dho1", "show dfa1");
        String ops2 = Script.after(out, "ops g2"), ops3 = Script.after(out, "ops g3");
        for (String id : new String[] {"DeleteFaces", "DeleteFillets", "DeleteHoles", "DeleteShortEdges", "DeleteSliverFaces",
                "DeleteSmallFaces", "DeleteSpikes", "DetachFaces", "CapFaces", "Knit", "Repair", "ConvertToCAD", "ConvertToZENTARIA"}) {
            // Surrounding the id with spaces makes the check match whole entries only, so no id is
            // found as part of a longer name.
            assertTrue(ops3.contains(" " + id + " "), id);
            assertFalse(ops2.contains(" " + id + " "), id);
        }
        assertEquals("error: X_is_not_defined_in_sdim_eq_Y#Delete_fillets#2\n", Script.after(out, "create g2 dfil1 DeleteFillets"));
        // a search operation chooses between all and the selected details it found; face deletion has no search
        String dho1 = Script.after(out, "show dho1"), dfa1 = Script.after(out, "show dfa1");
        // A new DeleteHoles starts with delete selected, an empty detail, entsizegroup on and
        // entsize 0.001.
        assertTrue(dho1.contains("  delete = selected\n  detail = \n  entsizegroup = on\n  entsize = 0.001\n"), dho1);
        assertFalse(dfa1.contains("delete =") || dfa1.contains("detail =") || dfa1.contains("entsize"), dfa1);

        GeomSequence g = new Model("m").geom().create("g3", 3);
        // Detail deletions and face detaching create GeomDefeature features, while CapFaces
        // creates a plain feature whose operation is CadOpCapFaces.
        assertTrue(g.feature().create("dsp1", "DeleteSpikes") instanceof GeomDefeature);
        assertTrue(g.feature().create("detf1", "DetachFaces") instanceof GeomDefeature);
        assertFalse(g.feature().create("cap1", "CapFaces") instanceof GeomDefeature);
        assertTrue(g.feature().get("cap1").getOperation() instanceof CadOpCapFaces);
    }

    @Test
    void aRefusedFindLeavesTheSequenceFreeToSwitchToTheCadKernel() {
        GeomSequence g = new Model("m").geom().create("g3", 3);
        g.feature().create("cyl1", "Cylinder");
        g.run();
        GeomFeature f = g.feature().create("dse1", "DeleteShortEdges");
        f.selection("input").set(new String[] {"cyl1"});
        GeomDefeatureOp op = (GeomDefeatureOp) f.getOperation();
        // Calls the entsize action directly, the same step the script triggers by setting entsize,
        // and expects it to throw CadKernelException.
        assertThrows(CadKernelException.class, () -> op.action(new PropValueContext(f.getPropValueInternal("entsize").getProperty())));
        // After the throw, the sequence still allows switching to the CAD kernel, and its
        // representation stays zentaria.
        assertTrue(g.isAllowAutoSwitchToCad());
        assertEquals("zentaria", g.geomRep());
    }
}
