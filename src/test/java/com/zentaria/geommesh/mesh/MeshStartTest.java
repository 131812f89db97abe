/*
 * Drives the mesh plug-in through text scripts run by Script.run and reads each command's reply
 * with Script.after, then checks the operation registry directly through MeshOperationID and
 * MeshOperationProvider. The script tests list the operations offered for meshes on 1D, 2D and 3D
 * geometries and create every listed one. They also trace size settings into the shown kernel call
 * and refuse a circular sequence reference. The direct tests cover case-sensitive lookup by name,
 * icons, creation, and which dimensions and sequence kinds each ID allows.
 */
package com.zentaria.geommesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The mesh operation registry and a first mesh, the way the host runs them from the plug-in's start. */
class MeshStartTest {
    @Test
    void operationsAreOfferedPerSpaceDimensionAndEachIsMade() {
        // One geometry and one mesh per dimension, then the three operation lists, then a create
        // with an unknown name that must fail.
        String out = Script.run("geom g1 1", "geom g2 2", "geom g3 3", "mesh m1 g1", "mesh m2 g2", "mesh m3 g3",
                "ops m1", "ops m2", "ops m3", "create m3 x1 NoSuchOp");
        // The reply after "ops m1" is split on single spaces into operation names; trim drops
        // surrounding whitespace such as the closing line break.
        List<String> ops1 = Arrays.asList(Script.after(out, "ops m1").trim().split(" "));
        List<String> ops2 = Arrays.asList(Script.after(out, "ops m2").trim().split(" "));
        List<String> ops3 = Arrays.asList(Script.after(out, "ops m3").trim().split(" "));
        assertTrue(ops1.contains("Edge") && !ops1.contains("FreeTri") && !ops1.contains("FreeTet"), ops1.toString());
        assertTrue(ops2.contains("FreeTri") && ops2.contains("Map") && !ops2.contains("FreeTet") && !ops2.contains("Sweep"), ops2.toString());
        assertTrue(ops3.contains("FreeTet") && ops3.contains("Sweep") && ops3.contains("FacePair"), ops3.toString());
        // leaf operations are children only; import-sequence operations are not offered for a generating sequence
        assertFalse(ops3.contains("EdgeGroup") || ops3.contains("BndLayerProp") || ops3.contains("Import"), ops3.toString());
        // An unknown operation name reaches the host as a RuntimeException whose message is the
        // reply's first line.
        assertTrue(Script.after(out, "create m3 x1 NoSuchOp").startsWith("error: java.lang.RuntimeException: Mesh feature does not exist.\n"));

        // A new run repeats the six setup commands, because the creates below need these meshes to
        // exist.
        List<String> script = new ArrayList<>(Arrays.asList("geom g1 1", "geom g2 2", "geom g3 3", "mesh m1 g1", "mesh m2 g2", "mesh m3 g3"));
        List<List<String>> all = Arrays.asList(ops1, ops2, ops3);
        for (int d = 1; d <= 3; d++) {
            for (String op : all.get(d - 1)) {
                // The tag is the lower-cased name plus the dimension, so FreeTet listed for m3
                // gives "create m3 freetet3 FreeTet" and tags stay unique across meshes.
                script.add("create m" + d + " " + op.toLowerCase() + d + " " + op);
            }
        }
        String made = Script.run(script.toArray(new String[0]));
        for (int d = 1; d <= 3; d++) {
            for (String op : all.get(d - 1)) {
                String line = "create m" + d + " " + op.toLowerCase() + d + " " + op;
                // BoundarySimilarityMap, if listed for the 1D mesh, must fail with Unsupported
                // dimension; every other listed operation must be created.
                String expected = d == 1 && op.equals("BoundarySimilarityMap")
                        ? "error: java.lang.RuntimeException: Unsupported dimension\n" : "created " + op.toLowerCase() + d + "\n";
                // The command itself is the failure message, so a failed check names the operation
                // that broke.
                assertTrue(Script.after(made, line).startsWith(expected), line);
            }
        }
    }

    @Test
    void firstMeshPassesTheSizesComputedFromTheScriptToTheKernel() {
        // A torus of major radius 2 and minor radius 0.25, then a circle of radius 2, each meshed
        // with a custom size. The second hmax of -1 is refused, so the 3D hmax stays 0.3.
        String out = Script.run("geom g3 3", "create g3 tor1 Torus", "set tor1 rmaj 2", "set tor1 rmin 0.25", "run g3",
                "mesh m3 g3", "create m3 ftet1 FreeTet", "create ftet1 size1 Size", "set size1 custom on", "set size1 hmax 0.3",
                "set size1 hmax -1", "set size1 hgrad 1.3", "run m3", "show ftet1",
                "geom g2 2", "create g2 c1 Circle", "set c1 r 2", "run g2",
                "mesh m2 g2", "create m2 ftri1 FreeTri", "create ftri1 size2 Size", "set size2 custom on", "set size2 hmax 0.1",
                "set size2 hmin 0.02", "set size2 hminactive off", "run m2", "show ftri1");
        // The refusal carries a message key with the value and property name after '#', then both
        // again in brackets.
        assertTrue(Script.after(out, "set size1 hmax -1").startsWith("error: Invalid_value_X_for_property_Y#-1#hmax [property=hmax] [value=-1]"));
        String tet = Script.after(out, "show ftet1");
        assertTrue(tet.startsWith("ftet1 (FreeTet): BUILT"), tet);
        // The kernel call text names the runner mode, DEFAULT here for FreeTet and FREE_TRI below
        // for FreeTri, and the geometry call it meshes.
        assertTrue(tet.contains("mesh MeshLibRunner(DEFAULT, Mesh(createTorus(3,"), tet);
        // hminsub is 0.0 although this size never sets hmin.
        assertTrue(tet.contains("hmaxsub=[0.3], ") && tet.contains("hgradsub=[1.3], ") && tet.contains("hminsub=[0.0], "), tet);
        // The selection holds four lists, and only the last holds the single domain 1.
        assertTrue(tet.contains("selection=[[], [], [], [1]]"), tet);
        String tri = Script.after(out, "show ftri1");
        assertTrue(tri.contains("mesh MeshLibRunner(FREE_TRI, Mesh(createCircle(2,"), tri);
        // an inactive size leaves the value unlimited from below
        assertTrue(tri.contains("hmaxsub=[0.1], ") && tri.contains("hminsub=[0.0], ") && tri.contains("subdomain=[1], "), tri);
    }

    @Test
    void aReferenceBackToASequenceThatDependsOnThisOneIsRefused() {
        // m2b's reference rf1 points to m2, and then rf2 in m2 tries to point back to m2b.
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "run g2", "mesh m2 g2", "create m2 ftri1 FreeTri",
                "mesh m2b g2", "create m2b rf1 Reference", "set rf1 sequence m2", "create m2 rf2 Reference",
                "set rf2 sequence m2b", "show rf1");
        // An accepted set prints nothing.
        assertEquals("", Script.after(out, "set rf1 sequence m2"));
        // m2b refers to m2: a reference from m2 to m2b would close a circle
        assertTrue(Script.after(out, "set rf2 sequence m2b").startsWith("error: Invalid_value_X_for_property_Y#m2b#sequence"));
        // rf1 still names m2, and Script.shown reads the value that follows "sequence = " in the
        // show text.
        assertEquals("m2", Script.shown(Script.after(out, "show rf1"), "sequence = "));
    }

    @Test
    void idsAreFoundByNameAndMakeTheirOperations() {
        // findId matches exact names only: "Box" is found and "box" is not.
        assertSame(MeshOperationID.ID.FREETET, MeshOperationID.findId("FreeTet"));
        assertSame(MeshOperationID.ID.BOX, MeshOperationID.findId("Box"));
        assertNull(MeshOperationID.findId("box"));
        assertSame(MeshOperationID.ID.WARNINGMSG, MeshOperationProvider.getOperationID("MeshWarningMsg"));
        // the second name of Free is its icon, not a name it is found by
        assertNull(MeshOperationID.findId("init"));
        assertEquals("mesh_init.png", MeshOperationID.ID.FREE.getIconName());
        // createOperation builds the operation class for a name, so "MeshErrorCoord" gives a
        // MeshError, and an unknown name throws.
        assertTrue(MeshOperationID.createOperation("FreeTri") instanceof MeshFreeTri);
        assertTrue(MeshOperationID.createOperation("MeshErrorCoord") instanceof MeshError);
        assertThrows(RuntimeException.class, () -> MeshOperationID.createOperation("Nope"));
    }

    @Test
    void dimensionsAndSequenceKinds() {
        // FreeTet allows only 3D, FreeTri allows 2D and 3D but not 1D, and Edge allows 1D.
        assertTrue(MeshOperationID.ID.FREETET.supportsDim(3));
        assertFalse(MeshOperationID.ID.FREETET.supportsDim(2));
        assertTrue(MeshOperationID.ID.FREETRI.supportsDim(2) && MeshOperationID.ID.FREETRI.supportsDim(3));
        assertFalse(MeshOperationID.ID.FREETRI.supportsDim(1));
        assertTrue(MeshOperationID.ID.EDGE.supportsDim(1));
        // an operation without a selection spec of its own is allowed in every dimension
        assertTrue(MeshOperationID.ID.BSIMILARITYMAP.supportsDim(1));

        // The flag picks the sequence kind. false is the kind whose name list holds Import, as the
        // last block shows, so Import, Size and Map each allow just one kind.
        assertTrue(MeshOperationID.ID.FREETRI.supportsSequence(false) && MeshOperationID.ID.FREETRI.supportsSequence(true));
        assertTrue(MeshOperationID.ID.REFINE.supportsSequence(false) && MeshOperationID.ID.MESHOBJECT.supportsSequence(false));
        assertTrue(MeshOperationID.ID.IMPORT.supportsSequence(false));
        assertFalse(MeshOperationID.ID.IMPORT.supportsSequence(true));
        assertTrue(MeshOperationID.ID.SIZEPROP.supportsSequence(true) && MeshOperationID.ID.EDGEGROUP.supportsSequence(true));
        assertFalse(MeshOperationID.ID.SIZEPROP.supportsSequence(false));
        assertFalse(MeshOperationID.ID.MAP.supportsSequence(false));
        // Error allows neither kind, so it is never offered.
        assertFalse(MeshOperationID.ID.ERROR.supportsSequence(true) || MeshOperationID.ID.ERROR.supportsSequence(false));

        // The 3D list for the false kind holds Import, FreeTet and Refine but leaves out Map and
        // Size, matching the per-ID checks above.
        List<String> imported = Arrays.asList(MeshOperationID.getOperationNames(3, false));
        assertTrue(imported.contains("Import") && imported.contains("FreeTet") && imported.contains("Refine"), imported.toString());
        assertFalse(imported.contains("Map") || imported.contains("Size"), imported.toString());
    }
}
