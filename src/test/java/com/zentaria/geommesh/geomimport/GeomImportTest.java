/*
 * Checks the Import feature's sources and the FromMesh feature, mostly through scripts run like
 * the host. Where a script cannot reach, it builds a Model in code: a mesh part holding a mesh
 * sequence, a solver sequence, or a file deleted between builds. Each test writes its files into a
 * fresh JUnit temporary directory. Most files hold one line of text, and the assertions look at
 * the path and options each record passes to its reader. Licensed sources are checked by the
 * refusal printed both when the source is chosen and when the sequence runs.
 */
package com.zentaria.geommesh.geomimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MODEL_NODE_TYPES;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelNode;
import com.zentaria.util.exceptions.FlException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Geometry import from files, sequences and meshes, and geometry from a deformed mesh, run the way the host runs them. */
class GeomImportTest {
    /**
     * JUnit injects a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Writes a one-line file under that name in the test directory and returns its path. The
     * scripts pass that path to filename, and it reappears in the records.
     */
    private String file(String name) throws IOException {
        return Files.write(dir.resolve(name), "x\n".getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * These are the refusal lines for the two licensed sources; tests match them as prefixes,
     * since more text may follow.
     */
    private static final String CAD_REFUSED = "error: Could_not_obtain_license_for#CAD Import Module [license=CADIMPORT]";
    private static final String ECAD_REFUSED = "error: Could_not_obtain_license_for#ECAD Import Module [license=ECADIMPORT]";

    @Test
    void nativeFileReachesTheReaderAndAMissingFileIsRefused() throws IOException {
        String part = file("part.mphbin");
        // The first file is built. The name then switches to a file that was not written, and the
        // second run fails.
        String out = Script.run("geom g3 3", "ops g3", "create g3 imp1 Import", "set imp1 filename " + part, "run g3",
                "show imp1", "show g3", "set imp1 filename " + dir.resolve("gone.mphtxt"), "run g3");
        // ops lists the operations a sequence offers, and the surrounding spaces keep Import from
        // matching inside another name.
        assertTrue(Script.after(out, "ops g3").contains(" Import "));
        String imp1 = Script.after(out, "show imp1");
        assertTrue(imp1.startsWith("imp1 (Import): BUILT\n"), imp1);
        // A native file yields one object, whose record names the file and the space dimension 3.
        assertTrue(imp1.contains("  object imp1(1) GeomFileReadTask(" + part + ", 3)\n"), imp1);
        assertTrue(imp1.contains("  message: Imported_X_from_F#1 domain#" + part + "\n"), imp1);
        assertEquals("g3: objects imp1(1)\n", Script.after(out, "show g3"));
        // set accepts the missing path. The run reports it as the last error, before the stopped
        // line that ends the output.
        assertTrue(out.endsWith("> run g3\nerror: File_not_found [Filename=" + dir.resolve("gone.mphtxt") + "]\n"
                + "stopped com.zentaria.geommesh.internal.CsPlugin\n"), out);
    }

    /**
     * A geometry imports the mesh of a mesh part (another model node): the host's model holds the part's sequence in its
     * list of meshes; the script's model has no mesh parts, and its own meshes are no choice.
     */
    @Test
    void meshOfAMeshPartBecomesGeometryWithTheImportSettings() throws IOException {
        String out = Script.run("geom g1 3", "create g1 cyl1 Cylinder", "mesh m1 g1", "geom g2 3", "create g2 imp1 Import",
                "set imp1 type mesh", "set imp1 mesh m1", "run g2");
        // m1 is refused as a value, so mesh stays unset and the run has no sequence to import.
        assertTrue(Script.after(out, "set imp1 mesh m1").startsWith("error: Invalid_value_X_for_property_Y#m1#mesh"));
        assertTrue(Script.after(out, "run g2").startsWith("error: No_sequence_specified\n"));

        // g0 is made first because mp1 is created for it. mp1 belongs both to the mesh part's node
        // and to the model's mesh list, and it imports an STL file.
        Model model = new Model("model");
        model.geom().create("g0", 3);
        ModelNode part = new ModelNode("mpart1");
        part.setModelType(MODEL_NODE_TYPES.MESH_PART);
        model.component().add(part);
        MeshSequence mp = model.mesh().create("mp1", "g0");
        part.mesh().add(mp);
        String stl = file("part.stl");
        mp.create("imp", "Import").set("filename", stl);
        GeomSequence g = model.geom().create("g1", 3);
        GeomFeature imp = g.feature().create("imp1", "Import");
        // The map is set before type and mesh; afterwards its first entry reads −1, not 3, so
        // choosing the source replaces it.
        imp.set("meshimportassocmap", new String[][] {{"3"}, {"1"}, {"-1"}, {"-1"}});
        imp.set("type", "mesh");
        imp.set("mesh", "mp1");
        imp.set("simplifytol", "0.02");
        // Choosing the mesh source also sets the result selection type, the derived selections and
        // the hiding of the mesh file.
        assertEquals("mesh", imp.getString("selrestype"));
        assertTrue(imp.getBoolean("selderived"));
        assertEquals("hide", imp.getString("showhidemeshfile"));
        assertEquals("-1", imp.getStringMatrix("meshimportassocmap")[0][0]);
        // Building g1 imports mp1's mesh. The record is a createGeom call on the STL path, with
        // the set simplify tolerance among default repair values.
        g.run();
        String obj = imp.getGeom().get(0).toString();
        assertTrue(obj.startsWith("imp1(1) createGeom(") && obj.contains(stl), obj);
        assertTrue(obj.contains("simplify=1, simplifytol=0.02, defectremoval=1.0, formsolid=1, repairtol=1.0E-6}"), obj);
        // The message names both the file and the mesh sequence it came through.
        assertEquals("Imported_X_from_O_via_F#1 domain#" + stl + "#mp1", imp.getMessages()[0]);
    }

    @Test
    void cadFilesAreRefusedByTheLicenceOnChoiceAndOnImport() throws IOException {
        // Seven CAD extensions are tried, and the last is read under its own licence.
        String[] cad = {"a.step", "a.igs", "a.x_t", "a.model", "a.sldprt", "a.ipt", "a.catpart"};
        // The script is assembled as newline-joined text and split back into lines; for each file,
        // it sets the name and runs.
        StringBuilder s = new StringBuilder("geom g3 3\ncreate g3 imp1 Import\nset imp1 type cad\n");
        for (String f : cad) {
            s.append("set imp1 filename ").append(file(f)).append("\nrun g3\n");
        }
        String out = Script.run(s.toString().split("\n"));
        assertTrue(Script.after(out, "set imp1 type cad").startsWith(CAD_REFUSED));
        for (int i = 0; i < cad.length; i++) {
            // Every run echoes the same command, so the search starts at this file's path to reach
            // the run that follows it.
            String run = Script.after(out.substring(out.indexOf(dir.resolve(cad[i]).toString())), "run g3");
            // The first six files get the CAD module refusal, and the CATIA file gets its reader's
            // refusal.
            assertTrue(run.startsWith(i < cad.length - 1 ? CAD_REFUSED : "error: Could_not_obtain_license_for#CATIA V5 reader"),
                    cad[i] + ": " + run);
        }
    }

    @Test
    void ecadFilesAreRefusedByTheLicenceAfterTheLayerSettingsAreMade() throws IOException {
        // Type ecad is refused by the licence, yet the layer settings that follow take effect and
        // the run is refused again. imp2 in 2D tries ecad, then dxf with two named layers.
        String out = Script.run("geom g3 3", "create g3 imp1 Import", "set imp1 type ecad", "set imp1 filename " + file("a.gds"),
                "set imp1 manualelevation on", "set imp1 shownamesfromfile on", "set imp1 grouping none",
                "set imp1 ecadtype odb++", "run g3", "show imp1", "geom g2 2", "create g2 imp2 Import", "set imp2 type ecad",
                "set imp2 type dxf", "set imp2 filename " + file("a.dxf"), "set imp2 layerselection selected",
                "set imp2 layers L1 L2", "run g2", "show imp2");
        assertTrue(Script.after(out, "set imp1 type ecad").startsWith(ECAD_REFUSED));
        assertTrue(Script.after(out, "run g3").startsWith(ECAD_REFUSED));
        String imp1 = Script.after(out, "show imp1");
        // Values derived from the choices (manual elevation with names from the file, grouping
        // none, the ODB++ type), then the other layer fields at their defaults.
        for (String setting : new String[] {"layerdeftype = manualelevationshowname", "odbgroupingnone = YES",
                "selrestype = odb++", "layername = ", "layerprop = ", "height = ", "elevation = ", "importlayer = ",
                "dielectric = on", "ignoreoutsideboard = off", "findarcs = auto"}) {
            assertTrue(imp1.contains("\n  " + setting + "\n"), setting + " in\n" + imp1);
        }
        assertTrue(Script.after(out, "set imp2 type ecad").startsWith(ECAD_REFUSED));
        // DXF is no ECAD import: its layer settings go with the file to the reader
        String imp2 = Script.after(out, "show imp2");
        assertTrue(imp2.startsWith("imp2 (Import): BUILT\n") && imp2.contains("  layers = L1 L2\n"), imp2);
        // The dxf reader gets the chosen layers, and solid coercion by default.
        assertTrue(imp2.contains("GeomFileReadTask(" + dir.resolve("a.dxf") + ", 2, {layers=[L1, L2], coercion=solid})"), imp2);
    }

    @Test
    void dxfLayersAreReadFromTheFileAndTheChosenOnesReachTheReader() throws IOException {
        // A minimal DXF TABLES section, written as group-code and value lines, with one LAYER
        // table holding L1 and L2. The trailing empty string ends the file with a newline.
        String dxf = Files.write(dir.resolve("layers.dxf"), String.join("\n", "0", "SECTION", "2", "TABLES", "0", "TABLE", "2",
                "LAYER", "70", "2", "0", "LAYER", "2", "L1", "70", "0", "0", "LAYER", "2", "L2", "70", "0", "0", "ENDTAB", "0",
                "ENDSEC", "0", "EOF", "").getBytes(StandardCharsets.UTF_8)).toString();
        String out = Script.run("geom g2 2", "create g2 imp1 Import", "set imp1 type dxf", "set imp1 filename " + dxf,
                "set imp1 layerselection selected", "set imp1 layers L1", "set imp1 knit curve", "run g2", "show imp1");
        String imp1 = Script.after(out, "show imp1");
        // alllayers lists every layer found in the file; only the chosen L1 and the knit choice
        // curve reach the reader.
        assertTrue(imp1.startsWith("imp1 (Import): BUILT\n") && imp1.contains("  alllayers = L1 L2\n"), imp1);
        assertTrue(imp1.contains("  object imp1(1) GeomFileReadTask(" + dxf + ", 2, {layers=[L1], coercion=curve})\n"), imp1);
    }

    @Test
    void deformedMeshGeometryRefersToASolutionAndUpdatesOnAction() throws IOException {
        String part = file("part.mphbin");
        // sol1 does not exist in the script's model, so it is refused and solution stays none.
        String out = Script.run("geom g3 3", "create g3 imp1 Import", "set imp1 filename " + part, "create g3 fm1 FromMesh",
                "set fm1 solution sol1", "run g3", "show fm1", "set fm1 update x", "show g3");
        assertTrue(Script.after(out, "set fm1 solution sol1").startsWith("error: Invalid_value_X_for_property_Y#sol1#solution"));
        // no solution: the feature keeps the sequence's geometry
        String fm1 = Script.after(out, "show fm1");
        assertTrue(fm1.startsWith("fm1 (FromMesh): BUILT\n  solution = none\n  enableupdate = on\n"), fm1);
        // The FromMesh object carries the same reader record as imp1.
        assertTrue(fm1.contains("  object fm1(1) GeomFileReadTask(" + part + ", 3)\n"), fm1);
        // the update action imports anew and builds the sequence
        assertEquals("action Update\n", Script.after(out, "set fm1 update x"));
        assertTrue(Script.after(out, "show g3").startsWith("g3: objects imp1(1) fm1(1)\n"));

        // a solver sequence of the model can be chosen; the stand-in solves nothing, so there is no solution to deform
        Model model = new Model("model");
        // Here sol1 exists, so the choice is accepted. The run then throws because it finds no
        // solution to deform.
        model.sol().create("sol1");
        GeomSequence g = model.geom().create("g3", 3);
        GeomFeature fm = g.feature().create("fm1", "FromMesh");
        fm.set("solution", "sol1");
        FlException e = assertThrows(FlException.class, g::run);
        assertEquals("Deformed_configuration_cannot_be_created_the_specified_solution_could_not_be_found",
                e.getErrorNumberMessage());
    }

    @Test
    void sourcesDependOnTheSpaceDimensionAndTheirLicences() {
        // Each dimension offers its own sources: dxf is refused in 1D and 3D, and cad is refused
        // in 2D.
        String out = Script.run("geom g1 1", "create g1 imp1 Import", "set imp1 type dxf", "set imp1 type mesh",
                "set imp1 type native", "show imp1", "geom g2 2", "create g2 imp2 Import", "set imp2 type cad",
                "set imp2 type dxf", "geom g3 3", "create g3 imp3 Import", "set imp3 type dxf", "set imp3 type stlvrml");
        assertTrue(Script.after(out, "set imp1 type dxf").startsWith(
                "error: Invalid_value_X_for_property_Y#dxf#type [property=type] [value=dxf] [expected=file, sequence, mesh, native,"));
        // in 1D only a mesh source sets the kind of result selections
        String imp1 = Script.after(out, "show imp1");
        // selderived is off for the 1D mesh source, unlike the 3D mesh import above.
        assertTrue(imp1.contains("  selrestype = mesh\n") && imp1.contains("  selderived = off\n"), imp1);
        // a source of another dimension is no choice (no licence is asked); a licensed one is refused by its licence
        assertTrue(Script.after(out, "set imp2 type cad").startsWith("error: Invalid_value_X_for_property_Y#cad#type"));
        // dxf is accepted in 2D with no output.
        assertEquals("", Script.after(out, "set imp2 type dxf"));
        assertTrue(Script.after(out, "set imp3 type dxf").startsWith("error: Invalid_value_X_for_property_Y#dxf#type"));
        // stlvrml is accepted in 3D: nothing is printed before the stopped line.
        assertTrue(Script.after(out, "set imp3 type stlvrml").startsWith("stopped"));
    }

    @Test
    void filesAreRecognisedPerSourceAndReadOnceUntilTheSourceChanges() throws IOException {
        String part = file("part.mphtxt");
        String cad = file("a.step");
        // Under the native source, a .step file is not recognised, and the error names the file.
        String out = Script.run("geom g3 3", "create g3 imp1 Import", "set imp1 type native", "set imp1 filename " + cad,
                "run g3");
        assertTrue(Script.after(out, "run g3").startsWith("error: Unrecognized_file_type [File=" + cad + "]\n"));

        // the imported objects are kept: a rebuild does not read the (now missing) file again, a new file name does
        Model model = new Model("model");
        GeomSequence g = model.geom().create("g3", 3);
        GeomFeature imp = g.feature().create("imp1", "Import");
        imp.set("filename", part);
        // The first run reads the file. After the file is deleted, the second run still succeeds
        // from the kept objects.
        g.run();
        new java.io.File(part).delete();
        g.run();
        assertTrue(imp.isBuilt());
        assertTrue(imp.getGeom().get(0).toString().endsWith(" GeomFileReadTask(" + part + ", 3)"));
        // A new file name counts as a changed source, so the next run reads again and finds no
        // file.
        imp.set("filename", dir.resolve("part2.mphtxt").toString());
        assertEquals("File_not_found", assertThrows(FlException.class, g::run).getErrorNumberMessage());
    }

    @Test
    void repairToleranceChoicesFollowEachOther() {
        // repairgeom is turned off and then a tolerance is set; the show below has repair back on,
        // with a relative tolerance of 0.001.
        String out = Script.run("geom g3 3", "create g3 imp1 Import", "set imp1 repairgeom off", "set imp1 repairtol 0.001",
                "show imp1", "set imp1 repairtoltype auto", "set imp1 repairtoltype relative", "show imp1");
        // indexOf takes the first show, and lastIndexOf takes the second.
        String first = out.substring(out.indexOf("> show imp1"));
        assertTrue(first.contains("  repairgeom = on\n  repairtoltype = relative\n  repairtol = 0.001\n"), first);
        // choosing a relative tolerance again takes the sequence's repair tolerance
        String second = out.substring(out.lastIndexOf("> show imp1"));
        assertTrue(second.contains("  repairtoltype = relative\n  repairtol = 1.0E-6\n"), second);
    }
}
