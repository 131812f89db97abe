/*
 * Runs mesh import, the partitioning and editing of an imported mesh, export and Enrich through
 * the script host. It checks, from the printed reports and written files, what each step hands to
 * the file readers, writers and meshing kernel. Each test writes its inputs into a temporary
 * directory with file, and imported adds the lines that create a geometry, a mesh sequence on it
 * and an Import feature reading that file. Most input files hold only "x", so steps that need
 * elements end in errors. Two tests write small STL and NASTRAN files with real facets and
 * triangles, and the selection switching and resolution tests work on a Model directly.
 */
package com.zentaria.geommesh.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Mesh import, the partitioning and editing of an imported mesh, export and Enrich, run the way the host runs them. */
class MeshImportExportTest {
    /**
     * JUnit makes a fresh temporary directory for each test, and every file written or exported
     * here goes under it.
     */
    @TempDir
    Path dir;

    /**
     * Writes a file holding just "x" and a newline, in which the readers find no elements.
     */
    private String file(String name) throws IOException {
        return file(name, "x\n");
    }

    private String file(String name, String text) throws IOException {
        // Overwrites any file of that name and returns the written path as text, ready to go into
        // a filename setting.
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A script that imports the file into mesh sequence SEQ (on an empty geometry of space dimension sdim). */
    private static List<String> imported(String seq, int sdim, String file) {
        // The geometry tag is g and the Import tag is imp, each followed by the sequence tag, so
        // imported("m1", ...) makes geometry gm1 and Import impm1. The list is mutable so callers
        // can append their own lines.
        List<String> lines = new ArrayList<>(List.of("geom g" + seq + " " + sdim, "mesh " + seq + " g" + seq,
                "create " + seq + " imp" + seq + " Import"));
        lines.add("set imp" + seq + " filename " + file);
        return lines;
    }

    @Test
    void importHandsThePathAndOptionsToTheReaderOfTheFilesFormat() throws IOException {
        List<String> s = imported("m1", 3, file("part.stl"));
        s.addAll(List.of("set impm1 stltoltype relative", "set impm1 stltolrel 1e-6", "run m1", "show impm1", "ops m1"));
        // Each row gives the sequence, the file name, the source the extension should select and
        // the reader class the report should name.
        String[][] formats = {{"m2", "part.mphtxt", "native", "MeshImportRunner"}, {"m3", "part.ply", "ply", "PlyMeshImporter"},
                {"m4", "part.wrl", "vrml", "VrmlMeshImporter"}, {"m5", "part.3mf", "3mf", "ThreeMfMeshImporter"}};
        for (String[] f : formats) {
            s.addAll(imported(f[0], 3, file(f[1])));
            s.addAll(List.of("run " + f[0], "show imp" + f[0]));
        }
        // A 2D sequence reading a .txt file goes to the sectionwise reader.
        s.addAll(imported("m6", 2, file("part.txt")));
        s.addAll(List.of("run m6", "show impm6"));
        String out = Script.run(s.toArray(new String[0]));

        String stl = Script.after(out, "show impm1");
        assertTrue(stl.startsWith("impm1 (Import): BUILT\n  source = stl\n"), stl);
        assertTrue(stl.contains("  message: Imported_mesh_from_file_X#" + dir.resolve("part.stl")), stl);
        assertTrue(stl.contains("StlMeshImporter(" + dir.resolve("part.stl") + ", 0.017453292519943295, 3, "), stl);
        assertTrue(stl.contains("stltoltype=relative, stltolrel=1.0E-6, "), stl);
        // an import makes the sequence an imported mesh sequence: the partitioning operations are offered
        String ops = Script.after(out, "ops m1");
        assertTrue(ops.startsWith("Import Ball Box Cylinder LogicalExpression DetectFaces CreateVertex CreateVertices "), ops);
        for (String[] f : formats) {
            String shown = Script.after(out, "show imp" + f[0]);
            assertTrue(shown.contains("  source = " + f[2] + "\n") && shown.contains(f[3] + "(" + dir.resolve(f[1]) + ", "), shown);
        }
        assertTrue(Script.after(out, "show impm6").contains("SectionwiseMeshImporter(" + dir.resolve("part.txt") + ", "));
    }

    @Test
    void importRefusesMissingEmptyAndUnknownFiles() throws IOException {
        // In order: a run with no file name, a missing file, an unknown extension, a NASTRAN file
        // without elements, and STL forced on a 2D sequence.
        List<String> s = new ArrayList<>(List.of("geom g1 3", "mesh m1 g1", "create m1 imp1 Import", "run m1"));
        s.addAll(List.of("set imp1 filename " + dir.resolve("none.stl"), "run m1"));
        s.addAll(List.of("set imp1 filename " + file("part.xyz"), "run m1", "show imp1"));
        s.addAll(List.of("set imp1 filename " + file("part.nas"), "run m1"));
        s.addAll(imported("m2", 2, file("part2.stl")));
        s.addAll(List.of("set impm2 source stl", "run m2"));
        String out = Script.run(s.toArray(new String[0]));

        // Script.after takes the first echoed "run m1", the one without a file name, so the error
        // carries an empty Filename. The later runs are found through the file name printed just
        // before them.
        assertEquals("error: File_not_found [Filename=]\n", Script.after(out, "run m1"));
        assertTrue(out.contains("none.stl\n> run m1\nerror: File_not_found [Filename=" + dir.resolve("none.stl") + "]\n"));
        assertTrue(out.contains("part.xyz\n> run m1\nerror: Unrecognized_file_type [File=" + dir.resolve("part.xyz") + "]\n"));
        // the source is set back to the file the plug-in did not recognise; the error is the feature's problem
        String shown = Script.after(out, "show imp1");
        assertTrue(shown.contains("  source = file\n") && shown.contains("  problem error: Unrecognized_file_type\n"), shown);
        // a NASTRAN mesh must have elements: the file holds none
        assertTrue(out.substring(out.indexOf("part.nas")).contains("error: The_file_does_not_contain_a_mesh\n"));
        // STL is a 3D source only: the 2D sequence refuses it and does not recognise the file
        assertTrue(Script.after(out, "set impm2 source stl").startsWith("error: Invalid_value_X_for_property_Y#stl#source"));
        assertTrue(Script.after(out, "run m2").startsWith("error: Unrecognized_file_type"));
    }

    @Test
    void importedSectionsBecomeModelSelectionsSwitchedByTheImportSelectionSetting() throws IOException {
        // Runs the import on the model directly, then feeds in a section list by hand, as the host
        // would after reading.
        Model model = new Model("model");
        model.geom().create("g", 3);
        MeshSequence seq = model.mesh().create("m", "g");
        MeshFeature imp = seq.create("imp", "Import");
        imp.set("filename", file("part.stl"));
        seq.run();
        // the sections an STL file holds, as the host's list makes them from what its reader returns
        imp.getMeshSelections().createFromSTL(new int[][] {{1}, {2}, {3}}, new String[] {"unnamed", "unnamed2", "lid"});
        imp.set("selectionstl", "on");
        // Turning selectionstl on makes one model selection per section.
        assertEquals(3, model.selection().size());
        String name = imp.getEntityName();
        // The two unnamed sections get labels built from the feature's entity name, "Boundaries"
        // for the first and "Selection 2" for the second, while the named section keeps "lid".
        assertArrayEquals(new String[] {"Boundaries " + name, "Selection 2 " + name, "lid"}, imp.getStringArray("outsel_bnd"));
        // unnamed sections show no name in the file
        assertArrayEquals(new String[] {"", "", "lid"}, imp.getStringArray("insel_bnd"));
        assertArrayEquals(new String[] {"sel1", "sel2", "sel3"}, imp.getStringArray("tagsel_bnd"));
        SelectionFeature lid = model.selection().get(2);
        // The tag joins the sequence tag, the Import tag and the section tag (m, imp and sel3).
        // The selection lies on geometry g at dimension 2, the boundaries of a 3D geometry.
        assertEquals("m_imp_sel3", lid.tag());
        assertEquals("g", lid.geom());
        assertEquals(2, lid.getDim());

        // Switching off removes all three selections, and switching on again makes them anew.
        imp.set("selectionstl", "off");
        assertEquals(0, model.selection().size());
        imp.set("selectionstl", "on");
        assertEquals(3, model.selection().size());
        // the output names stored in the table are kept for their sections
        imp.set("outsel_bnd", new String[] {"a", "b", "top"});
        // Toggling after the rename checks that the stored name top survives removal and
        // re-creation.
        imp.set("selectionstl", "off");
        imp.set("selectionstl", "on");
        assertEquals("top", model.selection().get(2).label());

        // a native file's selections keep their names; they are switched by "selection"
        model.geom().create("g2", 3);
        MeshSequence seq2 = model.mesh().create("m2", "g2");
        MeshFeature imp2 = seq2.create("imp2", "Import");
        imp2.set("filename", file("part.mphbin"));
        seq2.run();
        SelectionSerializable inlet = new SelectionSerializable("inlet", "m2", 1, 3, new int[] {1});
        // One native selection named inlet is handed over, and it shows up among the edge outputs.
        imp2.getMeshSelections().createFromNative(new SelectionSerializable[] {inlet}, 3);
        imp2.set("selection", "on");
        assertArrayEquals(new String[] {"inlet"}, imp2.getStringArray("outsel_edg"));
        assertTrue(model.selection().hasTag("m2_imp2_sel1"));
        imp2.set("selection", "off");
        assertFalse(model.selection().hasTag("m2_imp2_sel1"));
        // Switching imp2's selections off removes only its own; the three from the STL import
        // stay.
        assertEquals(3, model.selection().size());
    }

    @Test
    void partitioningAndEditingRunUpToTheImportedMesh() throws IOException {
        String stl = file("part.stl");
        // Each row pairs an operation with the script line that sets it up, or with an empty
        // string. The placeholder " op " is rewritten to that operation's tag.
        String[][] ops = {{"Ball", ""}, {"Box", ""}, {"Cylinder", ""}, {"LogicalExpression", "set op expression x>0"},
                {"DetectFaces", "select op selection imp(1)"}, {"CreateEdges", "select op selection imp(1,2)"},
                {"CreateFaces", "select op selection imp(1,2)"}, {"CreateDomains", "select op selection imp(1,2)"},
                {"FillHoles", "select op selection imp(1)"}, {"DeleteEntities", "select op selection imp(1)"},
                {"JoinEntities", "select op selection imp(1,2)"}};
        List<String> s = new ArrayList<>();
        // Each operation gets its own sequence (m0, m1 and so on) importing the same file, so each
        // report shows that operation alone.
        for (int i = 0; i < ops.length; i++) {
            s.addAll(imported("m" + i, 3, stl));
            s.add("create m" + i + " op" + i + " " + ops[i][0]);
            if (!ops[i][1].isEmpty()) {
                // For example, row 4 turns "select op selection imp(1)" into "select op4 selection
                // imp(1)".
                s.add(ops[i][1].replace(" op ", " op" + i + " "));
            }
            s.addAll(List.of("run m" + i, "show op" + i));
        }
        // Sequence v checks vertex creation and Finalize. w runs CreateEdges without a selection.
        // x gives CreateVertices coordinate vectors of lengths 2 and 3 and gives a Ball a negative
        // radius.
        s.addAll(imported("v", 3, stl));
        s.addAll(List.of("create v vtx CreateVertex", "set vtx posx 1", "create v vtxs CreateVertices", "set vtxs x 1 2",
                "set vtxs y 0.5", "create v simp PartitionSimplify", "create v fin Finalize",
                "run v", "show vtx", "show vtxs", "show fin"));
        s.addAll(imported("w", 3, stl));
        s.addAll(List.of("create w e CreateEdges", "run w"));
        s.addAll(imported("x", 3, stl));
        s.addAll(List.of("create x vs CreateVertices", "set vs x 1 2", "set vs y 1 2 3", "create x b Ball", "set b r -1", "run x"));
        String out = Script.run(s.toArray(new String[0]));

        for (int i = 0; i < ops.length; i++) {
            String shown = Script.after(out, "show op" + i);
            // the selection is resolved; the file holds no elements, which the operation refuses
            assertTrue(shown.startsWith("op" + i + " (" + ops[i][0] + "): ERROR"), shown);
            assertTrue(shown.contains("  problem error: Invalid_selection\n"), shown);
        }
        // Ball with no selection shows the entire geometry, while CreateEdges takes its selection
        // at dimension 0, so imp(1,2) names two vertices.
        assertTrue(Script.after(out, "show op0").contains("  selection = entire geometry\n"));
        assertTrue(Script.after(out, "show op5").contains("  selection = dim 0 geom(1,2)\n"));
        // The unset coordinates of the vertex are sent as 0, and the record starts from the
        // import's reader call.
        assertTrue(Script.after(out, "show vtx").contains(".stl, 0.017453292519943295, 3, ")
                && Script.after(out, "show vtx").contains("{operation=CreateVertex, operationid=")
                && Script.after(out, "show vtx").contains("posx=1.0, posy=0.0, posz=0.0, edim=0, selection=[]})"));
        // a scalar coordinate is repeated to the length of the others
        assertTrue(Script.after(out, "show vtxs").contains("{operation=CreateVertices, operationid=")
                && Script.after(out, "show vtxs").contains("edim=1, relsnaptol=0.001, z=[0.0, 0.0], x=[1.0, 2.0], y=[0.5, 0.5]})"));
        // a development operation: the provider does not offer it
        assertTrue(Script.after(out, "create v simp PartitionSimplify").startsWith("error: Operation_X_is_not_allowed_in_Y#PartitionSimplify#v"));
        String fin = Script.after(out, "show fin");
        // Finalize copies the fields of the partitioned mesh into a new 3D mesh and finalizes it
        // under the sequence tag v.
        assertTrue(fin.startsWith("fin (Finalize): BUILT") && fin.contains("  mesh Mesh(3).copyFieldsFrom(")
                && fin.contains(".prepareForFinalize()).finalizeMesh(v, null, null)"), fin);

        // The negative radius is refused at the set, and the run of x then fails on the vertices'
        // coordinate vectors.
        assertTrue(Script.after(out, "set b r -1").startsWith("error: Invalid_value_X_for_property_Y#-1#r"));
        // without a selection of entities there is nothing to create edges between
        assertEquals("error: Empty_selection\n", Script.after(out, "run w"));
        assertTrue(Script.after(out, "run x").startsWith("error: Coordinate_vectors_must_have_the_same_length_or_be_scalar"),
                Script.after(out, "run x"));
    }

    @Test
    void anImportedMeshHoldsTheElementsAndSectionsOfItsFile() throws IOException {
        // One STL facet with vertices (0,0,0), (2,0,0) and (0,3,1). Solid top holds it twice and
        // solid bottom once, giving 3 boundary elements in two sections.
        String facet = "facet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 2 0 0\nvertex 0 3 1\nendloop\nendfacet\n";
        String stl = file("two.stl", "solid top\n" + facet + facet + "endsolid top\nsolid bottom\n" + facet + "endsolid bottom\n");
        // Three grid points and two triangles of shell property 7, the second triangle written in
        // fixed-width fields. The triangles make 2 boundary elements in a section named after the
        // property.
        String nas = file("few.nas", "BEGIN BULK\nGRID,1,,0.,0.,0.\nGRID,2,,1.,0.,0.\nGRID,3,,0.,1.,0.\nPSHELL,7,1,0.1\n"
                + "CTRIA3,1,7,1,2,3\nCTRIA3  2       7       1       3       2\nENDDATA\n");
        List<String> s = imported("m", 3, stl);
        // Ball and Box partition the imported mesh before FillHoles on face 1, and export e then
        // writes the sequence to an STL file.
        s.addAll(List.of("create m b Ball", "set b r 2", "set b posx 1", "create m bx Box", "set bx xmax 5", "create m fh FillHoles",
                "select fh selection imp(1)", "run m", "show impm", "show fh", "export m e", "set e filename " + dir.resolve("e.stl"),
                "run e"));
        s.addAll(imported("n", 3, nas));
        s.addAll(List.of("run n", "show impn"));
        String out = Script.run(s.toArray(new String[0]));

        String imp = Script.after(out, "show impm");
        assertTrue(imp.contains("  message: Imported_mesh_with_X_boundary_elements_from_file_Y#3#" + stl + "\n"), imp);
        assertTrue(imp.contains("  insel_bnd = top bottom\n"), imp);
        // the partitioning reaches the kernel with its values; the automatic hole perimeter is 10 times the mesh's size
        String fh = Script.after(out, "show fh");
        assertTrue(fh.contains("{operation=Ball, operationid=") && fh.contains(", posx=1.0, posy=0.0, posz=0.0, r=2.0}"), fh);
        // Box bounds left unset go to the kernel as infinite, hence ymin=-Infinity.
        assertTrue(fh.contains("{operation=Box, operationid=") && fh.contains(", xmax=5.0, ymin=-Infinity, "), fh);
        // The facet's vertices span 2, 3 and 1 along x, y and z, so the box diagonal is
        // sqrt(4+9+1), about 3.742, and ten times that is about 37.42.
        assertTrue(fh.contains("  maxholeperimeter = " + 10 * Math.sqrt(14) + "\n"), fh);
        assertEquals("wrote " + dir.resolve("e.stl") + "\n", Script.after(out, "run e"));
        String n = Script.after(out, "show impn");
        assertTrue(n.contains("  message: Imported_mesh_with_X_boundary_elements_from_file_Y#2#" + nas + "\n"), n);
        assertTrue(n.contains("  insel_bnd = PSHELL ID 7\n"), n);
    }

    @Test
    void freeTriOnSomeFacesOfAnImportedMeshMeshesOnlyThose() throws IOException {
        String facet = "facet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 2 0 0\nvertex 0 3 1\nendloop\nendfacet\n";
        // Section left holds two facets and right holds one, so imp(2) picks right.
        List<String> s = imported("m", 3, file("lr.stl", "solid left\n" + facet + facet + "endsolid left\nsolid right\n" + facet
                + "endsolid right\n"));
        s.addAll(List.of("create m ftri1 FreeTri", "select ftri1 selection imp(2)", "run m", "show ftri1"));
        String tri = Script.after(Script.run(s.toArray(new String[0])), "show ftri1");
        // the face not selected is deleted; face 2 (kernel number 1) is face 0 of the compacted mesh, meshed and copied back
        assertTrue(tri.contains(", face=[0], xscale=") && tri.contains("{copydimension=2, source=[0], target=[1], "), tri);
    }

    @Test
    void selectionsOfAnImportedMeshAreResolvedToTheKernelsNumbering() {
        Model model = new Model("model");
        model.geom().create("g", 3);
        MeshSequence seq = model.mesh().create("m", "g");
        seq.create("imp", "Import");
        MeshFeature ball = seq.create("ball", "Ball");
        // The Import is created first, and the Ball's operation is taken as the imported-mesh
        // operation whose resolveSelection is tested.
        MeshImportOperation op = (MeshImportOperation) ball.getOperation();
        int[] counts = {4, 5, 6, 2};
        // the entire geometry: no entity list
        assertArrayEquals(new int[0], op.resolveSelection(ball.selection().dimension(), counts, true));
        // With the flag false, the same entire-geometry selection throws instead of giving an
        // empty list.
        FlException e = assertThrows(FlException.class, () -> op.resolveSelection(ball.selection().dimension(), counts, false));
        assertEquals("Internal_error_in_meshing_sequence", e.getErrorNumberMessage());
        // boundaries are numbered from 0 by the kernel, domains from 1
        ball.selection().geom(2).set(new int[] {1, 3});
        // Boundaries 1 and 3 come back as 0 and 2, while domain 2 below stays 2.
        assertArrayEquals(new int[] {0, 2}, op.resolveSelection(new int[] {2}, counts, true));
        ball.selection().geom(3).set(new int[] {2});
        assertArrayEquals(new int[] {2}, op.resolveSelection(new int[] {3}, counts, true));
        // Switching to dimension 1 with nothing set leaves an empty list, which throws
        // Empty_selection, and so does asking with no dimension at all.
        ball.selection().geom(1);
        assertEquals("Empty_selection", assertThrows(FlException.class,
                () -> op.resolveSelection(new int[] {1}, counts, true)).getErrorNumberMessage());
        assertEquals("Empty_selection", assertThrows(FlException.class,
                () -> op.resolveSelection(new int[0], counts, true)).getErrorNumberMessage());
    }

    @Test
    void exportWritesWhatTheStandInWriterWasAskedToWrite() throws IOException {
        // out1 is a subdirectory that the test never creates itself; the first export writes into
        // it.
        Path out1 = dir.resolve("out");
        List<String> s = imported("m1", 3, file("part.stl"));
        // exp1 is run under a series of file names and types, and each run writes or fails
        // according to the settings just before it.
        s.addAll(List.of("run m1", "export m1 exp1", "set exp1 filename " + out1.resolve("a.mphtxt"), "show exp1", "run exp1",
                "set exp1 type 3mf", "show exp1", "run exp1",
                "set exp1 type stlascii", "run exp1", "set exp1 filename " + out1.resolve("b.nas"), "run exp1",
                "set exp1 filename " + out1.resolve("c.ply"), "run exp1", "set exp1 filename " + out1.resolve("d.txt"), "run exp1",
                "set exp1 filename " + out1.resolve("e.xyz"), "run exp1", "set exp1 type bogus", "set exp1 filename", "run exp1",
                "set exp1 filename " + out1.resolve("f.mphbin"), "set exp1 vtxelem off", "run exp1", "set exp1 fullrep on",
                "run exp1"));
        s.addAll(List.of("geom g2 2", "mesh m2 g2", "export m2 exp2", "set exp2 type stlbin"));
        String out = Script.run(s.toArray(new String[0]));

        String shown = Script.after(out, "show exp1");
        // the file name chooses the type
        assertTrue(shown.contains("  type = nativeascii\n"), shown);
        assertEquals("wrote " + out1.resolve("a.mphtxt") + "\n", Script.after(out, "run exp1"));
        String text = Files.readString(out1.resolve("a.mphtxt"));
        // The written text records the writer call: the path, the element levels and geometry
        // flag, the merged import mesh and, last, the sequence tag.
        assertTrue(text.startsWith("MeshImportRunner.write(" + out1.resolve("a.mphtxt")
                + ", {exportmesh=1, domelem=true, bndelem=true, edgelem=true, vtxelem=true, geominfo=true}, [merge("), text);
        assertTrue(text.contains("StlMeshImporter(" + dir.resolve("part.stl")) && text.endsWith("], [m1])\n"), text);
        // the type chooses the file name's extension
        assertTrue(out.contains("  filename = " + out1.resolve("a.3mf") + "\n"));
        String mf = Files.readString(out1.resolve("a.3mf"));
        // The 3MF writer is named with the new a.3mf path.
        assertTrue(mf.startsWith("ThreeMfMeshWriter(" + out1.resolve("a.3mf") + ", 0.017453292519943295, 3, 0, {filename="), mf);
        assertTrue(mf.contains("\nwrite({lengthUnit=m, 3mfdata=boundary, version="), mf);

        // the file held no elements: the writers of element formats get nothing to write
        int from = out.indexOf("> set exp1 type stlascii");
        // Checks the run right after stlascii and those for b.nas, c.ply and d.txt. from moves one
        // past the previous echo, so each search finds the following run, and each must print
        // Nothing_to_export.
        for (int i = 0; i < 4; i++) {
            from = out.indexOf("> run exp1", from + 1);
            assertTrue(out.startsWith("> run exp1\nerror: Nothing_to_export\n", from), out.substring(from));
        }
        // e.xyz has no known format.
        assertTrue(out.contains("> run exp1\nerror: Unknown_file_format\n"));
        assertTrue(Script.after(out, "set exp1 type bogus").startsWith("error: Invalid_value_X_for_property_Y#bogus#type"));
        // "set exp1 filename" with no value empties the name.
        assertTrue(out.contains("> run exp1\nerror: Empty_filename\n"));
        // an empty mesh is exported only with every element level or the full representation
        assertTrue(out.contains("> set exp1 vtxelem off\n> run exp1\nerror: Nothing_to_export\n"));
        // With the full representation the file is written, and its options print as an empty map.
        assertTrue(out.contains("> set exp1 fullrep on\n> run exp1\nwrote " + out1.resolve("f.mphbin") + "\n"));
        assertTrue(Files.readString(out1.resolve("f.mphbin"))
                .startsWith("MeshImportRunner.write(" + out1.resolve("f.mphbin") + ", {}, "));
        // A 2D sequence accepts only the four listed types, and stlbin is not among them.
        assertTrue(Script.after(out, "set exp2 type stlbin").startsWith(
                "error: Invalid_value_X_for_property_Y#stlbin#type [property=type] [value=stlbin]"
                        + " [expected=nativebin, nativeascii, nastran, sectionwise]"));
    }

    @Test
    void aQuadraticExportWritesTheSecondOrderMeshMadeFromTheSequencesMesh() throws IOException {
        // Quadratic export of the imported mesh, and of a FreeTet mesh on two cylinders.
        List<String> s = imported("m1", 3, file("part.stl"));
        s.addAll(List.of("run m1", "export m1 e1", "set e1 filename " + dir.resolve("a.mphtxt"), "set e1 quadratic on", "run e1"));
        s.addAll(List.of("geom g2 3", "create g2 c1 Cylinder", "create g2 c2 Cylinder", "run g2", "mesh m2 g2", "create m2 ft FreeTet",
                "run m2", "export m2 e2", "set e2 filename " + dir.resolve("b.mphtxt"), "set e2 quadratic on", "run e2"));
        String out = Script.run(s.toArray(new String[0]));

        assertEquals("wrote " + dir.resolve("a.mphtxt") + "\n", Script.after(out, "run e1"));
        String a = Files.readString(dir.resolve("a.mphtxt"));
        // The merged import mesh is made second order before writing, with forcesecondorder=1 and
        // geomnum=1 passed along.
        assertTrue(a.contains(", [Xmesh.createMesh(merge(Mesh(null), StlMeshImporter(") && a.endsWith(
                ", {forcesecondorder=1, geomnum=1})], [m1])\n"), a);
        // a generated mesh's geometry of several objects is their union
        assertTrue(Script.after(out, "run e2").startsWith("wrote " + dir.resolve("b.mphtxt") + "\n"));
        assertTrue(Files.readString(dir.resolve("b.mphtxt")).contains("[Xmesh.createMesh(MeshLibRunner(DEFAULT, Mesh(union([createCone("));
    }

    @Test
    void geometryFromAMeshBuildsOnASequenceOfSeveralObjects() {
        // FromMesh comes after two cylinders in a geometry sequence, with no mesh or solution
        // anywhere in the script.
        String out = Script.run("geom g 3", "create g c1 Cylinder", "create g c2 Cylinder", "create g fm FromMesh", "run g", "show fm");

        String fm = Script.after(out, "show fm");
        // without a solution the feature keeps the sequence's geometry: the union of its objects
        assertTrue(fm.startsWith("fm (FromMesh): BUILT\n") && fm.contains("  object fm(1) union([createCone("), fm);
    }

    @Test
    void enrichHandsItsFacePartitioningToTheKernel() throws IOException {
        List<String> s = imported("m1", 3, file("part.stl"));
        // Refine is not offered as a data operation. Enrich is created and shown with its
        // defaults, then set to manual partitioning with planar detection off before running.
        s.addAll(List.of("data m1 d0 Refine", "data m1 d1 Enrich", "show d1", "set d1 facepartition minimal",
                "set d1 facepartition manual", "set d1 planar off", "run d1", "show m1"));
        s.addAll(List.of("geom g2 2", "mesh m2 g2", "data m2 d2 Enrich", "set d2 facepartition minimal", "show d2"));
        String out = Script.run(s.toArray(new String[0]));

        assertTrue(Script.after(out, "data m1 d0 Refine").startsWith("error: Unknown_operation_X#Refine"));
        // A new Enrich reports EDITED with facepartition auto.
        assertTrue(Script.after(out, "show d1").startsWith("d1 (Enrich): EDITED\n  facepartition = auto\n"));
        // in 3D the enriched mesh is partitioned automatically or by hand
        assertTrue(Script.after(out, "set d1 facepartition minimal").startsWith(
                "error: Invalid_value_X_for_property_Y#minimal#facepartition [property=facepartition] [value=minimal]"
                        + " [expected=manual, auto]"));
        // the sequence is built first, then its mesh is enriched
        String m1 = Script.after(out, "show m1");
        // The sequence report shows enrich applied to the merged import mesh, with the chosen
        // options following.
        assertTrue(m1.startsWith("m1: mesh enrich(merge(") && m1.contains("StlMeshImporter("), m1);
        assertTrue(m1.contains(")), {facepartition=manual, basic=on, faceangle=0.0, neighangle=0.0, planar=off, "), m1);
        // The 2D sequence accepts minimal, which the 3D one refused.
        assertTrue(Script.after(out, "show d2").contains("  facepartition = minimal\n"));
    }
}
