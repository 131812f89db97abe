/*
 * Runs the virtual operations and RemoveDetails on a finalized cylinder and cone, through scripts
 * like the host. The main test chains every 3D operation, each taking entities of the previous
 * feature's object. Each record therefore wraps one more createVirtualGeom around the union, and
 * its kernel options are checked at the record's end. Other tests cover the 2D list of operations,
 * RemoveDetails' automatic detail search, and its rule of holding only virtual operations as
 * sub-features, built in order before it.
 */
package com.zentaria.geommesh.geomvirtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

/** Virtual operations and Remove details after a Finalize, built from the plug-in's start through the example host. */
class VirtualOperationsTest {
    /**
     * Every test starts from fin(1), the finalized union of the two solids.
     */
    private static final String[] SOLIDS = {"geom g3 3", "create g3 cyl1 Cylinder", "create g3 cone1 Cone", "create g3 fin Finalize"};

    /** The kernel record of a feature's one object in what "show FEATURE" printed. */
    private static String object(String out, String tag) {
        // Searches only the block printed by show for that feature, then returns the line of its
        // first object.
        return Script.shown(Script.after(out, "show " + tag), "object " + tag + "(1) ");
    }

    /** The output of a script that makes the solids of SOLIDS and finalizes them, then carries out the lines. */
    private static String finalized(String... lines) {
        // The setup lines and the test's lines are passed as separate arrays.
        return Script.run(SOLIDS, lines);
    }

    @Test
    void eachVirtualOperationMakesAVirtualGeometryOfTheEntitiesItIsGiven() {
        // Most features select entities 1 and 2 of the previous feature's object, while mv1 and
        // me1 split theirs into entities to keep and to remove. The settings that differ are
        // keepformesh on for igv1, ignoreadj off for igf1 and a manual collapse tolerance for
        // clf1. ige2 at the end has no input.
        String out = finalized("create g3 igv1 IgnoreVertices", "select igv1 input fin(1,2)", "set igv1 keepformesh on",
                "create g3 ige1 IgnoreEdges", "select ige1 input igv1(1,2)", "create g3 igf1 IgnoreFaces",
                "select igf1 input ige1(1,2)", "set igf1 ignoreadj off", "create g3 cle1 CollapseEdges", "select cle1 input igf1(1,2)",
                "create g3 clf1 CollapseFaces", "select clf1 input cle1(1,2)", "set clf1 collvtxtol manual",
                "set clf1 maxfaceperimeter 0.002", "create g3 clfr1 CollapseFaceRegions", "select clfr1 input clf1(1,2)",
                "create g3 cme1 CompositeEdges", "select cme1 input clfr1(1,2)", "create g3 cmf1 CompositeFaces",
                "select cmf1 input cme1(1,2)", "create g3 cmd1 CompositeDomains", "select cmd1 input cmf1(1,2)",
                "create g3 mv1 MergeVertices", "select mv1 keepvtx cmd1(1,2)", "select mv1 removevtx cmd1(3,4)",
                "create g3 me1 MergeEdges", "select me1 keepedg mv1(1,2)", "select me1 removeedg mv1(3,4)",
                "create g3 mcv1 MeshControlVertices", "select mcv1 input me1(1,2)", "create g3 mce1 MeshControlEdges",
                "select mce1 input mcv1(1,2)", "create g3 mcf1 MeshControlFaces", "select mcf1 input mce1(1,2)",
                "create g3 mcd1 MeshControlDomains", "select mcd1 input mcf1(1,2)", "run g3", "show igv1", "show ige1", "show igf1",
                "show cle1", "show clf1", "show clfr1", "show cme1", "show cmf1", "show cmd1", "show mv1", "show me1", "show mcv1",
                "show mce1", "show mcf1", "show mcd1", "show g3", "create g3 ige2 IgnoreEdges", "run g3");
        // The selected entities go to the kernel as native (0-based) numbers under each operation's key.
        String[][] expected = {{"igv1", "{ignovtx=[0, 1], keepformesh=1})"}, {"ige1", "{ignoedg=[0, 1], ignoadj=on, keepformesh=0})"},
            {"igf1", "{ignofac=[0, 1], ignoadj=off, keepformesh=0})"}, {"cle1", "{colledg=[0, 1], ignomerged=on})"},
            {"clf1", "{collfac=[0, 1], ignomerged=off, collfactovtxtol=0.002, forcecollapse=1})"},
            {"clfr1", "{collfacregions=[0, 1], render=null, meshrender=Mesh(3), collfacnarrowtol=-1.0, forcecollapse=1})"},
            {"cme1", "{compedg=[0, 1], keepformesh=0})"}, {"cmf1", "{compfac=[0, 1], ignoadj=on, keepformesh=0})"},
            {"cmd1", "{compdom=[0, 1], ignoadj=on, keepformesh=0})"}, {"mv1", "{mergvtx=[0, 2]})"},
            {"me1", "{mergedgkeep=[0, 1], mergedgremove=[2, 3], forcecollapse=1})"}, {"mcv1", "{ignovtx=[0, 1], keepformesh=1})"},
            {"mce1", "{ignoedg=[0, 1], ignoadj=on, keepformesh=1})"}, {"mcf1", "{ignofac=[0, 1], ignoadj=on, keepformesh=1})"},
            {"mcd1", "{ignofac=[], ignoadj=on, keepformesh=1})"}};
        // Entry i sits i+1 operations deep, so the table order must follow the chain.
        for (int i = 0; i < expected.length; i++) {
            String record = object(out, expected[i][0]);
            // Entities 1 and 2 become native 0 and 1. For mv1, the first kept vertex 1 and the
            // first removed vertex 3 become [0, 2], while me1 passes both lists, [0, 1] and [2,
            // 3].
            assertTrue(record.startsWith("createVirtualGeom(".repeat(i + 1) + "union([createCone(") && record.endsWith(expected[i][1]),
                    expected[i][0] + ": " + record);
        }
        // A tolerance left to the kernel (-1) is taken back from its result (a thousandth of the solids' size, 2); a manual one is kept.
        assertTrue(Script.after(out, "show clf1").contains("  collvtxtol = manual\n  maxfaceperimeter = 0.002\n"));
        assertTrue(Script.after(out, "show clfr1").contains("  narrowtol = auto\n  maxwidth = 0.002\n"));
        // Each operation consumes its input, so only the last object is left.
        assertEquals("g3: objects mcd1(1)\n", Script.after(out, "show g3"));
        // ige2 has no input, and its run stops the script with the input error.
        assertTrue(out.endsWith("> run g3\nerror: You_need_to_provide_input_entities [Property=input]\n"
                + "stopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    @Test
    void inTwoDimensionsTheOperationsOfPlaneGeometryWorkOnItsVerticesEdgesAndDomains() {
        // A square and a circle are finalized and the list of operations is read. IgnoreFaces is
        // refused, mv1 keeps vertices 1 and 2 and removes 3, and mv2 names no vertex to remove.
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "create g2 c1 Circle", "create g2 fin Finalize", "ops g2",
                "create g2 igf1 IgnoreFaces", "create g2 mv1 MergeVertices", "select mv1 keepvtx fin(1,2)", "select mv1 removevtx fin(3)",
                "create g2 mcd1 MeshControlDomains", "select mcd1 input mv1(1,2)", "run g2", "show mv1", "show mcd1",
                "create g2 mv2 MergeVertices", "select mv2 keepvtx mcd1(1)", "run g2");
        String ops = Script.after(out, "ops g2");
        // The vertex, edge and domain operations are offered in 2D.
        for (String op : new String[] {"IgnoreVertices", "IgnoreEdges", "CollapseEdges", "CompositeEdges", "CompositeDomains",
            "MergeVertices", "MeshControlVertices", "MeshControlEdges", "MeshControlDomains", "RemoveDetails"}) {
            assertTrue(ops.contains(" " + op + " "), op + " in " + ops);
        }
        // The face operations, and MergeEdges, are not offered.
        for (String op : new String[] {"IgnoreFaces", "CollapseFaces", "CollapseFaceRegions", "CompositeFaces", "MergeEdges",
            "MeshControlFaces"}) {
            assertTrue(!ops.contains(" " + op + " "), op + " in " + ops);
        }
        // Creating a face operation in 2D fails, with the operation's name and the dimension.
        assertEquals("error: X_is_not_defined_in_sdim_eq_Y#Ignore_faces#2\n", Script.after(out, "create g2 igf1 IgnoreFaces"));
        // The first vertex to keep and the first to remove; a domain's edges are what 2D mesh control ignores.
        assertTrue(object(out, "mv1").matches("createVirtualGeom\\(union\\(\\[createRectangle\\(2, .*\\], 2, \\{geomrep=zentaria\\}\\), \\{mergvtx=\\[0, 2\\]\\}\\)"));
        // mcd1 wraps mv1's record and passes ignoedg, here with an empty list.
        assertTrue(object(out, "mcd1").endsWith("), {mergvtx=[0, 2]}), {ignoedg=[], ignoadj=on, keepformesh=1})"));
        // mv2 names only a vertex to keep, so the run fails on removevtx.
        assertTrue(out.endsWith("> run g2\nerror: You_need_to_provide_input_entities [Property=removevtx]\n"
                + "stopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    @Test
    void removeDetailsSearchesWithItsDetailSizeAndKeepsTheGeometryWhereItFindsNothing() {
        // rmd1 runs its search three times: with a relative size of 0.01 and no selection, then
        // with selection entities but no input, then with fin(1,2) as input.
        String out = finalized("create g3 rmd1 RemoveDetails", "set rmd1 maxrelsize 0.01", "run g3", "show rmd1", "show g3",
                "set rmd1 selection entities", "run g3", "show rmd1", "select rmd1 input fin(1,2)", "run g3", "show rmd1");
        String first = Script.after(out, "show rmd1");
        // The search reports the other size (the one it was given: the solids' size is not known) without switching the kind
        // of detail size.
        assertTrue(first.startsWith("rmd1 (RemoveDetails): BUILT\n  cumselkey = 0\n  automatic = on\n"), first);
        assertTrue(first.contains("  detailsizetype = relative\n  maxrelsize = 0.01\n  maxabssize = 0.001\n"), first);
        assertTrue(first.contains("  nodetail = No_details_were_found\n  removeddetails = \n"), first);
        // Nothing was found, so the geometry is still fin(1).
        assertEquals("g3: objects fin(1)\n", Script.after(out, "show g3"));
        // Block 0 is the text before the first show, and blocks 1 to 3 follow each show.
        String[] shown = out.split("> show rmd1\n");
        assertTrue(out.contains("> run g3\nerror: You_need_to_provide_input_entities [Property=input]\n"), out);
        // An entity selection without input leaves the feature in error.
        assertTrue(shown[2].startsWith("rmd1 (RemoveDetails): ERROR\n"), shown[2]);
        assertTrue(shown[3].startsWith("rmd1 (RemoveDetails): BUILT\n") && shown[3].contains("  selection input = dim 1 fin(1,2)\n")
                && shown[3].contains("  nodetail = No_details_were_found\n"), shown[3]);
    }

    @Test
    void removeDetailsTakesExactlyTheVirtualOperationsAsSubFeatures() {
        // ops rmd1 lists what rmd1 may hold. IgnoreEdges is then created inside it, while a
        // Cylinder and a nested RemoveDetails are refused.
        String out = finalized("create g3 rmd1 RemoveDetails", "ops rmd1", "create rmd1 ige1 IgnoreEdges", "create rmd1 cyl2 Cylinder",
                "create rmd1 rmd2 RemoveDetails");
        // Besides the virtual operations, the error and warning features are allowed.
        assertEquals("GeomError GeomWarning GeomWarningCrd GeomWarningSel GeomWarningSel2 GeomWarningObjSel IgnoreVertices IgnoreEdges "
                + "IgnoreFaces CollapseEdges CollapseFaces CollapseFaceRegions CompositeEdges CompositeFaces CompositeDomains "
                + "MergeVertices MergeEdges MeshControlVertices MeshControlEdges MeshControlFaces MeshControlDomains\n",
                Script.after(out, "ops rmd1"));
        assertEquals("error: Operation_X_is_not_allowed_in_Y#Cylinder#rmd1 [operation=Cylinder] [feature=rmd1]\n",
                Script.after(out, "create rmd1 cyl2 Cylinder"));
        assertTrue(Script.after(out, "create rmd1 rmd2 RemoveDetails").startsWith("error: Operation_X_is_not_allowed_in_Y#RemoveDetails#rmd1"));
        assertEquals("created ige1\n", Script.after(out, "create rmd1 ige1 IgnoreEdges"));
    }

    @Test
    void manualSubFeaturesBuildInOrderBeforeTheGroupAndTheAutomaticSearchReplacesThem() {
        // With the search off, ige1 ignores edges 1 and 2 of fin, and cmf1 composes faces 3 and 4
        // of ige1's object. Changing contangletol then turns the search on, and the second run
        // removes both sub-features.
        String out = finalized("create g3 rmd1 RemoveDetails", "set rmd1 automatic off", "create rmd1 ige1 IgnoreEdges",
                "select ige1 input fin(1,2)", "create rmd1 cmf1 CompositeFaces", "select cmf1 input ige1(3,4)", "run g3", "show cmf1",
                "show fin", "show g3", "set rmd1 contangletol 10", "show rmd1", "run g3", "show g3", "show ige1");
        // cmf1 wraps ige1's record, and faces 3 and 4 become [2, 3].
        assertTrue(object(out, "cmf1").matches("createVirtualGeom\\(createVirtualGeom\\(union\\(.*\\{ignoedg=\\[0, 1\\], .*\\), "
                + "\\{compfac=\\[2, 3\\], ignoadj=on, keepformesh=0\\}\\)"));
        // fin stays built beneath the group.
        assertTrue(Script.after(out, "show fin").startsWith("fin (Finalize): BUILT\n"));
        assertEquals("g3: objects cmf1(1)\n", Script.after(out, "show g3"));
        // A changed detail setting switches back to the automatic search, which removes the sub-features it did not make.
        assertTrue(Script.after(out, "show rmd1").contains("  automatic = on\n"));
        assertTrue(out.contains("> show g3\ng3: objects fin(1)\n"), out);
        // ige1 no longer exists, so showing it gives the error that ends the script.
        assertTrue(out.endsWith("> show ige1\nerror: Unknown_feature_X#ige1 [feature=ige1]\nstopped com.zentaria.geommesh.internal.CsPlugin\n"));
    }
}
