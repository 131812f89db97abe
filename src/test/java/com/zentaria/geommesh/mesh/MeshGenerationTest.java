/*
 * Builds mesh sequences through the script host on small 1D, 2D and 3D geometries and checks the
 * options each mesh feature hands to the meshing kernel, as printed in the feature's mesh record.
 * Most tests run a script, pull the record with mesh and its last options block with options, and
 * look for pieces of that text. A refused property value is checked from the error printed right
 * after the failing set command, and the options that follow still show the earlier valid value.
 * The last two tests call the boundary-map operations and the coupling provider directly on a
 * Model instead of through scripts.
 */
package com.zentaria.geommesh.mesh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.geommesh.map.BoundarySimilarity;
import com.zentaria.geommesh.map.CplBoundaryProvider;
import com.zentaria.geommesh.map.CplBoundarySimilarity;
import com.zentaria.geommesh.map.EdgeMap;
import com.zentaria.geommesh.map.PointMap;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.operations.OperationType;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;


/** Mesh-generating operations built through the example host on geometry that the script makes. */
class MeshGenerationTest {
    /** Two squares, four segments (0,0)-(1,0) and two points: 2 domains, 4 edges, 10 vertices (each segment's ends). */
    private static final String[] GEOM2 = lines("geom g2 2", "create g2 sq1 Square", "create g2 sq2 Square", "set sq2 pos 1 0",
            segment("e1"), segment("e2"), segment("e3"), segment("e4"), "create g2 p1 Point", "create g2 p2 Point",
            "create g2 fin Finalize", "run g2", "mesh m2 g2");
    /** Two solid and three surface hexahedra: 2 domains, 3 faces. */
    private static final String[] GEOM3 = lines("geom g3 3", "create g3 hex1 Hexahedron", "create g3 hex2 Hexahedron",
            "create g3 f1 Hexahedron", "set f1 type surface", "create g3 f2 Hexahedron", "set f2 type surface",
            "create g3 f3 Hexahedron", "set f3 type surface", "create g3 fin Finalize", "run g3", "mesh m3 g3");

    /**
     * Makes the LineSegment lines for g2 with only the second end set to (1,0); the first end
     * keeps its default, which the GEOM2 description gives as (0,0). Tests that need another start
     * set coord1 afterwards, as the reversed-edge test does with e2.
     */
    private static String segment(String tag) {
        return String.join("\n", "create g2 " + tag + " LineSegment", "set " + tag + " specify1 coord",
                "set " + tag + " specify2 coord", "set " + tag + " coord2 1 0");
    }

    /**
     * Joining and re-splitting turns a segment's multi-line block into one array entry per script
     * command.
     */
    private static String[] lines(String... lines) {
        return String.join("\n", lines).split("\n");
    }

    /** The record of the mesh that the feature's build left. */
    private static String mesh(String out, String tag) {
        String shown = Script.after(out, "show " + tag);
        // The inner indexOf finds the "mesh = " property line, and searching again from one past
        // it skips that line to reach the next line starting "  mesh ", which is the record. If
        // there is no property line, the inner indexOf gives -1, so the search starts at 0.
        int mesh = shown.indexOf("\n  mesh ", shown.indexOf("\n  mesh = ") + 1);
        assertTrue(mesh >= 0, shown);
        // Adding 8 skips the length of the newline plus "  mesh ", so the result runs from the
        // record's first character to the end of its line.
        return shown.substring(mesh + 8, shown.indexOf('\n', mesh + 1));
    }

    /** The options of the last kernel call in the feature's mesh record. */
    private static String options(String out, String tag) {
        String record = mesh(out, tag);
        // The record ends with the kernel's options map and a closing parenthesis, so cutting at
        // the last ", {" and skipping two characters keeps "{...})". For pnt1 that leaves
        // "{selection=[[2], [], []]})".
        return record.substring(record.lastIndexOf(", {") + 2);
    }

    @Test
    void freeMeshesPassTheirSizesAndOptions() {
        // The global Size feature's hmax 0.2 reaches ftri1 as one value per domain, hmaxsub=[0.2,
        // 0.2], for the two squares.
        String out = Script.run(GEOM2, "create m2 size Size", "set size custom on", "set size hmax 0.2",
                "create m2 ftri1 FreeTri", "select ftri1 selection fin(2)", "set ftri1 method del",
                "create m2 fq1 FreeQuad", "set fq1 smoothmaxiter 6", "set fq1 smoothmaxiter -2", "create m2 free1 Free",
                "run m2", "show ftri1", "show fq1", "show free1");
        // The refused -2 leaves the earlier 6, which the fq1 options still show as
        // smoothmaxiter=6.0.
        assertTrue(Script.after(out, "set fq1 smoothmaxiter -2").startsWith("error: Invalid_value_X_for_property_Y#-2#smoothmaxiter"));
        String tri = options(out, "ftri1");
        // Domain numbers in subdomain stay as selected: fin(2) gives subdomain=[2].
        assertTrue(tri.contains("hmaxsub=[0.2, 0.2]") && tri.contains("subdomain=[2]") && tri.contains("methodsub=tri"), tri);
        String quad = options(out, "fq1");
        // No selection was set for fq1, so every entity of each level is listed: 10 vertices, 4
        // edges and 2 domains.
        assertTrue(quad.contains("smoothmaxiter=6.0") && quad.contains("methodsub=quad") && quad.contains("selection=[[1, 2, 3, 4, 5, 6, 7, 8, 9, 10], [1, 2, 3, 4], [1, 2]]"), quad);
        // Free's record nests two DEFAULT runs around the FREE_TRI run and the geometry's mesh, so
        // each feature builds on the result of the one before.
        assertTrue(Script.after(out, "show free1").contains("mesh MeshLibRunner(DEFAULT, MeshLibRunner(DEFAULT, MeshLibRunner(FREE_TRI, Mesh(union("));

        out = Script.run(GEOM3, "create m3 ftri1 FreeTri", "select ftri1 selection fin(1)", "create m3 fq1 FreeQuad",
                "select fq1 selection fin(2)", "create m3 ftet1 FreeTet", "set ftet1 optlevel high", "set ftet1 optlarge on",
                "create ftet1 size1 Size", "set size1 custom on", "set size1 hmax 0.3", "run m3", "show ftri1", "show fq1", "show ftet1");
        String faceTri = options(out, "ftri1");
        // Face numbers go to the kernel from 0, so face fin(1) becomes face=[0].
        assertTrue(faceTri.contains("face=[0]") && faceTri.contains("methodfac=auto"), faceTri);
        // The selection list has one slot per level from vertices to domains; face fin(2) sits in
        // the third slot under its own number, unlike the zero-based face list above.
        assertTrue(options(out, "fq1").contains("methodfac=quad, selection=[[], [], [2], []]"));
        String tet = options(out, "ftet1");
        // high optimisation (3) with the large-element flag (64)
        assertTrue(tet.contains("qualoptimlevel=67") && tet.contains("hmaxsub=[0.3, 0.3]"), tet);
        // With no selection of its own, FreeTet lists all three surface faces and both domains.
        assertTrue(tet.contains("selection=[[], [], [1, 2, 3], [1, 2]]"), tet);
    }

    @Test
    void mappedMeshesWithEdgeGroupsDistributionsAndBoundaryMaps() {
        // e2 turned round, (1,0)-(0,0): the distribution on edges 1 and 2 runs reversed on edge 2
        String out = Script.run(GEOM2, "set e2 coord1 1 0", "set e2 coord2 0 0", "run g2", "create m2 map1 Map",
                "select map1 selection fin(1)", "set map1 adjustedgdistr on",
                "create map1 eg1 EdgeGroup", "select eg1 selection fin(1)", "select eg1 edge1 fin(1)", "select eg1 edge2 fin(2)",
                "select eg1 edge3 fin(3)", "select eg1 edge4 fin(4)", "create map1 size1 Size", "set size1 custom on",
                "set size1 hmax 0.05", "create map1 dis1 Distribution", "select dis1 selection fin(1,2)", "set dis1 type predefined",
                "set dis1 elemcount 4", "set dis1 elemratio 2", "set dis1 method geometric", "create m2 map2 Map",
                "select map2 selection fin(2)", "create map2 eg2 EdgeGroup", "select eg2 selection fin(2)", "select eg2 edge1 fin(1)",
                "run m2", "show map1", "show map2");
        String map = options(out, "map1");
        // A geometric distribution of 4 elements with ratio 2 grows each element by 2^(1/3), about
        // 1.26. The first element is 1/(1+1.26+1.587+2), about 0.171, which gives nodes 0, 0.171,
        // 0.386, 0.658 and 1. Edge 2's list is the same read from the far end, so its second node
        // is 1-0.658, about 0.342. Edges 3 and 4 have no distribution and get empty lists, and the
        // group's edges are numbered from 0.
        assertTrue(map.startsWith("{edgegroups=[[[0], [1], [2], [3]], [[], [], [], []]], hmaxsub=[0.05, 0.05], edgelem=[[0.0, 0.17101845641124852, "
                + "0.3864882095643094, 0.657963087177503, 1.0], [0.0, 0.34203691282249704, 0.6135117904356906, 0.8289815435887515, 1.0], [], []]")
                && map.contains("adjustedgdistr=on") && map.contains("subdomain=[1]"), map);
        // The run stops with map2's edge-group error, and the same error is stored as map2's
        // problem.
        assertTrue(Script.after(out, "run m2").startsWith("error: An_edge_group_must_contain_at_least_one_edge"));
        assertTrue(Script.after(out, "show map2").contains("problem error: An_edge_group_must_contain_at_least_one_edge"));

        // The refused elemcount 0 leaves dis1 at 4 elements with ratio 2, so the first interval
        // gets the same node list as edge 1 in the 2D case.
        out = Script.run("geom g1 1", "create g1 i1 Interval", "create g1 i2 Interval", "create g1 fin Finalize", "run g1",
                "mesh m1 g1", "create m1 edg1 Edge", "create edg1 dis1 Distribution", "select dis1 selection fin(1)",
                "set dis1 type predefined", "set dis1 elemcount 4", "set dis1 elemratio 2", "set dis1 method geometric",
                "set dis1 elemcount 0", "create edg1 dis2 Distribution", "select dis2 selection fin(2)", "set dis2 numelem 7",
                "run m1", "show edg1");
        assertTrue(Script.after(out, "set dis1 elemcount 0").startsWith("error: Invalid_value_X_for_property_Y#0#elemcount"));
        String edge = options(out, "edg1");
        // hnumsub holds one count per entry: 0 where only predefined nodes were given and 7 from
        // dis2. dis1's nodes go to edgelem, and the second entry there is empty.
        assertTrue(edge.contains("hnumsub=[0, 7]")
                && edge.contains("edgelem=[[0.0, 0.17101845641124852, 0.3864882095643094, 0.657963087177503, 1.0], []]"), edge);

        // Only the setup of a BoundarySimilarityMap and its three child maps is checked here; m3
        // is never run.
        out = Script.run(GEOM3, "create m3 bsm1 BoundarySimilarityMap", "select bsm1 source fin(1)", "select bsm1 destination fin(2)",
                "set bsm1 usesrcmap on", "create bsm1 em1 EdgeMap", "create bsm1 pm1 OnePointMap", "create bsm1 ppm1 TwoPointMap",
                "set em1 direction sideways", "show bsm1");
        assertTrue(Script.after(out, "set em1 direction sideways").startsWith("error: Invalid_value_X_for_property_Y#sideways#direction"));
        // Source and destination take faces, which are dimension 2 in the 3D geometry.
        assertTrue(Script.after(out, "show bsm1").contains("selection source = dim 2 geom(1)\n  selection destination = dim 2 geom(2)\n"));
    }

    @Test
    void sweptMeshesFromSourceToTargetFaces() {
        String out = Script.run(GEOM3, "create m3 swe1 Sweep", "select swe1 selection fin(1)", "select swe1 sourceface fin(1)",
                "select swe1 targetface fin(2)", "set swe1 facemethod quadlegacy54", "set swe1 facemethod hex", "create swe1 dis1 Distribution",
                "set dis1 numelem 5", "create m3 ftet1 FreeTet", "create ftet1 fp1 FacePair", "select fp1 source fin(1)",
                "select fp1 destination fin(2)", "run m3", "show swe1", "show ftet1");
        assertTrue(Script.after(out, "set swe1 facemethod hex").startsWith("error: Invalid_value_X_for_property_Y#hex#facemethod"));
        // The refused hex leaves quadlegacy54. numelem 5 gives six evenly spaced layer positions
        // from 0 to 1.
        String sweep = options(out, "swe1");
        // The sweep's domain 1 sits in the last slot, and the source and target face sets keep the
        // selected face numbers 1 and 2 as they are.
        assertTrue(sweep.contains("elsweeplayers=[[0.0, 0.2, 0.4, 0.6, 0.8, 1.0], []]") && sweep.contains("methodfac=quadlegacy54")
                && sweep.contains("selection=[[], [], [], [1]], sourcefaceset=[1], targetfaceset=[2]"), sweep);
        assertTrue(Script.after(out, "show swe1").contains("mesh MeshLibRunner(SWEEP, Mesh(union("));
        // FacePair gives FreeTet its faces zero-based: faces 1 and 2 become 0 and 1.
        assertTrue(options(out, "ftet1").contains("bndpairsrc=[[0]], bndpairdst=[[1]]"));
    }

    @Test
    void edgeAndPointMeshes() {
        String out = Script.run(GEOM2, "create m2 edg1 Edge", "select edg1 selection fin(1,3)", "set edg1 smoothmaxiter 0",
                "create m2 pnt1 Point", "select pnt1 selection fin(2)", "run m2", "show edg1", "show pnt1");
        assertTrue(Script.after(out, "set edg1 smoothmaxiter 0").startsWith("error: Invalid_value_X_for_property_Y#0#smoothmaxiter"));
        assertTrue(Script.after(out, "show edg1").contains("mesh MeshLibRunner(EDGE, Mesh(union("));
        // Edges 1 and 3 go unchanged into the middle slot of the three levels of a 2D geometry.
        assertTrue(options(out, "edg1").endsWith("selection=[[], [1, 3], []]})"));
        // The point feature's record wraps the edge feature's, so the point mesh is built on the
        // mesh already made.
        assertTrue(Script.after(out, "show pnt1").contains("mesh MeshLibRunner(POINT, MeshLibRunner(EDGE, "));
        assertEquals("{selection=[[2], [], []]})", options(out, "pnt1"));
    }

    @Test
    void anEdgeMeshOnTheHighestNumberedEdge() {
        // two joined segments, (0,0)-(1,0) and (1,0)-(1,1): edge 2 is the last edge
        String out = Script.run("geom g2 2", segment("e1"), "create g2 e2 LineSegment", "set e2 specify1 coord",
                "set e2 specify2 coord", "set e2 coord1 1 0", "set e2 coord2 1 1", "create g2 fin Finalize", "run g2", "mesh m2 g2",
                "create m2 edg1 Edge", "select edg1 selection fin(1,2)", "run m2", "show edg1");
        // The run prints only the built line, so selecting the last edge raises no error.
        assertEquals("built m2\n", Script.after(out, "run m2"));
        assertTrue(Script.after(out, "show edg1").startsWith("edg1 (Edge): BUILT\n"));
        assertTrue(options(out, "edg1").endsWith("selection=[[], [1, 2], []]})"));
    }

    @Test
    void boundaryLayersIn2dAnd3d() {
        String out = Script.run(GEOM2, "create m2 ftri1 FreeTri", "create m2 bl1 BndLayer", "select bl1 selection fin(1)",
                "create bl1 blp1 BndLayerProp", "select blp1 selection fin(1,2)", "set blp1 blnlayers 4", "set blp1 blstretch 1.3",
                "set blp1 inittype blhmin", "set blp1 blhmin 0.01", "set blp1 blnlayers 0", "run m2", "show bl1");
        assertTrue(Script.after(out, "set blp1 blnlayers 0").startsWith("error: Invalid_value_X_for_property_Y#0#blnlayers"));
        String bl = options(out, "bl1");
        // The arrays hold one entry per edge of GEOM2's four. Edges 1 and 2, sent as 0 and 1 in
        // blbnd, carry stretch 1.3, 4 layers and first thickness 0.01, and the other two carry
        // zeros. The refused blnlayers 0 leaves 4.
        assertTrue(bl.contains("blbnd=[0, 1], blstretch=[1.3, 1.3, 0.0, 0.0], blnlayers=[4, 4, 0, 0], blhmin=[0.01, 0.01, 0.0, 0.0]")
                && bl.contains("selection=[[], [], [1]]"), bl);
        // The boundary-layer record wraps the FreeTri record, so the layers go into the mesh
        // FreeTri made.
        assertTrue(Script.after(out, "show bl1").contains("mesh MeshLibRunner(BNDLAYER, MeshLibRunner(FREE_TRI, "));

        // In 3D the arrays run over GEOM3's three faces. Face 3, sent as 2, gets 3 layers and a
        // stretch of 1.2, a value that no set command here gives.
        out = Script.run(GEOM3, "create m3 ftet1 FreeTet", "create m3 bl1 BndLayer", "select bl1 selection fin(1)",
                "create bl1 blp1 BndLayerProp", "select blp1 selection fin(3)", "set blp1 blnlayers 3", "run m3", "show bl1");
        // faces without a layer property get none
        assertTrue(options(out, "bl1").contains("blbnd=[2], blstretch=[0.0, 0.0, 1.2], blnlayers=[0, 0, 3]"), options(out, "bl1"));
    }

    @Test
    void copiedAndReferencedMeshes() {
        // The refused copymethod nosuch leaves arraycopy in place for cpd1.
        String out = Script.run(GEOM2, "create m2 ftri1 FreeTri", "select ftri1 selection fin(1)", "create m2 cpd1 CopyDomain",
                "select cpd1 source fin(1)", "select cpd1 destination fin(2)", "set cpd1 copymethod arraycopy",
                "set cpd1 copymethod nosuch", "create m2 edg1 Edge", "select edg1 selection fin(1)", "create m2 cpe1 CopyEdge",
                "select cpe1 source fin(1)", "select cpe1 destination fin(2,4)", "run m2", "show cpd1", "show cpe1");
        assertTrue(Script.after(out, "set cpd1 copymethod nosuch").startsWith("error: Invalid_value_X_for_property_Y#nosuch#copymethod"));
        assertTrue(Script.after(out, "show cpd1").contains("mesh MeshCopyOperation(union("));
        // Domains 1 and 2 become source=[0] and target=[1], copied at dimension 2.
        assertTrue(options(out, "cpd1").startsWith("{target=[1], source=[0], copydimension=2, copymethod=arraycopy"));
        // Destinations fin(2,4) become target=[1, 3], copied at dimension 1.
        assertTrue(options(out, "cpe1").startsWith("{target=[1, 3], source=[0], copydimension=1"));

        out = Script.run(GEOM3, "create m3 ftri1 FreeTri", "select ftri1 selection fin(1)", "create m3 cpf1 CopyFace",
                "select cpf1 source fin(1)", "select cpf1 destination fin(3)", "run m3", "show cpf1");
        // Face 3 of GEOM3 goes to the kernel as target 2.
        assertTrue(options(out, "cpf1").startsWith("{target=[2], source=[0], copydimension=2"));

        // A circle meshed by m2, then three more sequences on the same geometry: m3 refers to m2,
        // m4 copies m2, and m5 holds a Reference with no sequence set.
        out = Script.run("geom g2 2", "create g2 c1 Circle", "run g2", "mesh m2 g2", "create m2 size Size", "set size custom on",
                "set size hmax 0.2", "create m2 ftri1 FreeTri", "run m2", "show ftri1",
                "mesh m3 g2", "create m3 ref1 Reference", "set ref1 sequence m9", "set ref1 sequence m2", "create ref1 sca1 Scale",
                "set sca1 scale 0.5", "run m3", "show ref1",
                "mesh m4 g2", "create m4 copy1 Copy", "set copy1 dimension all", "set copy1 mesh m4", "set copy1 mesh m2",
                "run m4", "show copy1", "mesh m5 g2", "create m5 ref2 Reference", "run m5", "show ref2");
        // m9 names no sequence, so the set is refused and the later m2 is kept.
        assertTrue(Script.after(out, "set ref1 sequence m9").startsWith("error: Invalid_value_X_for_property_Y#m9#sequence"));
        String ref = Script.after(out, "show ref1");
        assertTrue(ref.startsWith("ref1 (Reference): BUILT") && ref.contains("mesh MeshLibRunner(FREE_TRI, Mesh(createCircle("), ref);
        // the referred features build here with their sizes scaled by 0.5
        String scaled = options(out, "ref1");
        // hmax 0.2 scaled by 0.5 gives hmaxsub=[0.1].
        assertTrue(scaled.contains("hmaxsub=[0.1]") && scaled.contains("hgradsub=[1.25]") && scaled.contains("hnarrowsub=[1.0]"), scaled);
        // A Copy cannot take its own sequence m4 as the mesh to copy.
        assertTrue(Script.after(out, "set copy1 mesh m4").startsWith("error: Invalid_value_X_for_property_Y#m4#mesh"));
        assertTrue(Script.after(out, "show copy1").startsWith("copy1 (Copy): BUILT"));
        // the whole mesh of m2 is taken as it is
        assertEquals(mesh(out, "ftri1"), mesh(out, "copy1"));
        assertTrue(Script.after(out, "run m5").startsWith("error: No_sequence_specified"));
        assertTrue(Script.after(out, "show ref2").contains("problem error: No_sequence_specified"));
    }

    @Test
    void aMeshBuildsItsGeometryAndTheSequenceItCopiesFromFirst() {
        // The script runs neither g2 nor m2, so running m4 has to build the geometry and m2's
        // FreeTri before its Copy can take that mesh.
        String out = Script.run("geom g2 2", "create g2 sq1 Square", "create g2 sq2 Square", "set sq2 pos 1 0", "mesh m2 g2",
                "create m2 ftri1 FreeTri", "mesh m4 g2", "create m4 copy1 Copy", "set copy1 mesh m2", "select copy1 source g2(1)",
                "select copy1 destination g2(2)", "run m4", "show copy1", "show ftri1");
        assertTrue(Script.after(out, "show ftri1").startsWith("ftri1 (FreeTri): BUILT"), out);
        assertTrue(mesh(out, "ftri1").startsWith("MeshLibRunner(FREE_TRI, Mesh(union([createRectangle("), out);
        // The Copy's record holds the whole FreeTri record as one argument between commas.
        assertTrue(mesh(out, "copy1").contains(", " + mesh(out, "ftri1") + ", "), out);
    }

    @Test
    void copyFromAnotherSequenceBuilds() {
        // Here m2 is run before m4 is even created, so the copy starts from a mesh that already
        // exists.
        String out = Script.run(GEOM2, "create m2 ftri1 FreeTri", "select ftri1 selection fin(1)", "run m2", "mesh m4 g2",
                "create m4 copy1 Copy", "set copy1 mesh m2", "select copy1 source fin(1)", "select copy1 destination fin(2)",
                "run m4", "show copy1");
        assertTrue(Script.after(out, "run m4").startsWith("built m4"), Script.after(out, "run m4"));
        assertTrue(Script.after(out, "show copy1").startsWith("copy1 (Copy): BUILT"));
        assertTrue(options(out, "copy1").startsWith("{target=[1], source=[0], copydimension=2"), options(out, "copy1"));
    }

    @Test
    void aCopyOfEdgesTakesTheLevelOfItsSource() {
        // the leading number gives the source's level, and the Copy takes its destination along to it
        String out = Script.run(GEOM2, "create m2 edg1 Edge", "select edg1 selection fin(1)", "create m2 cp2 Copy", "set cp2 mesh m2",
                "select cp2 source 1 fin(1)", "select cp2 destination fin(2)", "run m2", "show cp2");
        // Edge 1 as source and edge 2 as destination are sent as source 0 and target 1 at
        // dimension 1.
        assertTrue(options(out, "cp2").startsWith("{target=[1], source=[0], copydimension=1"), options(out, "cp2"));
    }

    @Test
    void boundaryMapsGiveTheirEntitiesToTheKernelZeroBased() {
        // Builds the model directly without scripts; g3 is created but never built, and
        // getMappingProp reads only the selections.
        Model model = new Model("model");
        model.geom().create("g3", 3);
        MeshSequence seq = model.mesh().create("m3", "g3");
        MeshFeature bsm = seq.feature().create("bsm1", "BoundarySimilarityMap");
        MeshFeature em = bsm.feature().create("em1", "EdgeMap");
        MeshFeature pm = bsm.feature().create("pm1", "OnePointMap");
        em.selection("srcedge").set(new int[] {2, 5});
        em.selection("dstedge").set(new int[] {7});
        em.set("direction", "opposite");
        GeomBuildOptions opts = new GeomBuildOptions();
        // The edge map is filled in, but the one-point map has no points yet, so collecting the
        // mapping properties throws.
        FlException missing = assertThrows(FlException.class, () -> ((BoundarySimilarity) bsm.getOperation()).getMappingProp(bsm, opts));
        assertEquals("You_must_specify_the_source_point", missing.getErrorNumberMessage());
        pm.selection("srcpoint1").set(new int[] {3});
        pm.selection("dstpoint1").set(new int[] {4});
        ((BoundarySimilarity) bsm.getOperation()).getMappingProp(bsm, opts);
        // Each entity goes to the kernel one lower: edges 2 and 5 become sourceedg=[1, 4], edge 7
        // becomes targetedg=[6], and points 3 and 4 become 2 and 3.
        String o = opts.toString();
        assertTrue(o.contains("targetedg=[6]") && o.contains("sourceedg=[1, 4]") && o.contains("direction=opposite")
                && o.contains("sourcevtx=[2]") && o.contains("destinationvtx=[3]"), o);
        // Building the transformation needs the map's own source selection, which was never set,
        // so it fails with the general source error rather than the point one.
        FlException noSource = assertThrows(FlException.class,
                () -> ((BoundarySimilarity) bsm.getOperation()).getTransformationMatrix(bsm, model.geom().get("g3")));
        assertEquals("You_must_specify_the_source", noSource.getErrorNumberMessage());
    }

    @Test
    void couplingProviderMakesTheBoundaryMapsOfCouplings() {
        // Known coupling names give their operation classes. An unknown name, the mesh operation
        // type and the sequence-operation query each give null here.
        CplBoundaryProvider provider = new CplBoundaryProvider();
        assertTrue(provider.create(OperationType.COUPLING, "BoundarySimilarity") instanceof CplBoundarySimilarity);
        assertTrue(provider.create(OperationType.COUPLING, "EdgeMap") instanceof EdgeMap);
        // TwoPointMap is made as a PointMap.
        assertTrue(provider.create(OperationType.COUPLING, "TwoPointMap") instanceof PointMap);
        assertNull(provider.create(OperationType.COUPLING, "Nope"));
        assertNull(provider.create(OperationType.MESH, "EdgeMap"));
        assertNull(provider.getAllowedSequenceOperations(OperationType.COUPLING, null));
    }
}
