/*
 * Drives the script host through a 2D and a 3D geometry, each with two segments, and checks what
 * showing a BoundarySimilarity coupling prints at each stage of its setup. The output echoes each
 * command as "> command". Splitting on the echo of "show bsim1" therefore gives three reports in
 * order: one with no source, one with no destination, then one with the finished map. In 3D the
 * map comes from an EdgeMap child, and the test also checks which child operations the coupling
 * offers.
 */
package com.zentaria.geommesh.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentaria.geommesh.Script;

import org.junit.jupiter.api.Test;

/** Coupling operators made by the plug-in's coupling provider, the way the host makes them and reads their maps. */
class CouplingTest {
    /**
     * Builds the script lines for a LineSegment in sequence seq with both ends given as
     * coordinates. The result holds several lines joined by newlines, so the caller splits the
     * whole script on newlines before running it.
     */
    private static String segment(String seq, String tag, String from, String to) {
        return String.join("\n", "create " + seq + " " + tag + " LineSegment", "set " + tag + " specify1 coord",
                "set " + tag + " specify2 coord", "set " + tag + " coord1 " + from, "set " + tag + " coord2 " + to);
    }

    @Test
    void boundarySimilarityMapsTheSourceOntoTheDestination() {
        String out = Script.run(String.join("\n", "geom g2 2", segment("g2", "ls1", "0 0", "1 0"), segment("g2", "ls2", "0 2", "1 2"),
                "create g2 fin Finalize", "run g2", "cpl g2 bsim1 BoundarySimilarity", "show bsim1", "select bsim1 selection fin(1)",
                "show bsim1", "select bsim1 destination fin(2)", "show bsim1",
                "geom g3 3", "create g3 f1 Hexahedron", "set f1 type surface", "create g3 f2 Hexahedron", "set f2 type surface",
                segment("g3", "e1", "0 0 0", "1 0 0"), segment("g3", "e2", "3 0 2", "4 0 2"), "create g3 fin Finalize", "run g3",
                "cpl g3 bsim2 BoundarySimilarity", "select bsim2 selection fin(1)", "select bsim2 destination fin(2)",
                "ops bsim2", "create bsim2 em1 EdgeMap", "select em1 srcedge fin(1)", "select em1 dstedge fin(2)",
                "show bsim2").split("\n"));
        // Element 0 is everything before the first show. Elements 1 to 3 are the reports after
        // selecting nothing, then only the source, then both.
        String[] shown = out.split("> show bsim1\n");
        assertTrue(shown[1].contains("\nerror: You_must_specify_the_source [Boundary_similarity=bsim1]\n> "), shown[1]);
        assertTrue(shown[2].contains("\nerror: You_must_specify_the_destination [Boundary_similarity=bsim1]\n> "), shown[2]);
        // the host takes the inverse of the map: the destination segment lies 2 above the source
        assertTrue(shown[3].contains("  selection = dim 1 geom(1)\n  selection destination = dim 1 geom(2)\n  element elcplextr bsim1 "
                + "[map:array[record{type=local, frame=mesh}[expr:array[string=1.0*(Xm-0.0)+0.0*(Ym-2.0), "
                + "string=0.0*(Xm-0.0)+1.0*(Ym-2.0)]], record{type=unit, frame=mesh}]]\n"), shown[3]);
        // between two faces of a 3D geometry, the edge map's edges give the map
        assertEquals("EdgeMap OnePointMap TwoPointMap\n", Script.after(out, "ops bsim2"));
        // Segment e1 starts at (0,0,0) and e2 at (3,0,2), so each coordinate expression subtracts
        // that offset (3 from Xm, 0 from Ym and 2 from Zm) under an identity rotation.
        assertTrue(Script.after(out, "show bsim2").contains("[expr:array[string=1.0*(Xm-3.0)+0.0*(Ym-0.0)+0.0*(Zm-2.0), "
                + "string=0.0*(Xm-3.0)+1.0*(Ym-0.0)+0.0*(Zm-2.0), string=0.0*(Xm-3.0)+0.0*(Ym-0.0)+1.0*(Zm-2.0)]]"), out);
    }
}
