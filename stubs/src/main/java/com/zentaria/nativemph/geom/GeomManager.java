// Stand-in for the Zentaria host's associativity manager of a geometry sequence: computes nothing, records each call made to it.
package com.zentaria.nativemph.geom;

import com.zentaria.nativeutil.NativeObject;

import java.util.ArrayList;
import java.util.List;

public class GeomManager {
    private final List<String> calls = new ArrayList<>();
    private int lastId;

    private void log(String call, Object... args) {
        calls.add(NativeObject.record(call, args));
    }

    public void addAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("addAssoc", geoms, outAssoc, inAssoc, mode); }
    public void addAssociation(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("addAssociation", geoms, outAssoc, inAssoc, mode); }
    public void addAssociations(Geom[] geoms, int[][] assoc, int[][] inAssoc, int[][] a1, int[][] a2, Geom[] extra, int[][] a3, int[][] a4, int[][] a5) {
        log("addAssociations", geoms, assoc, inAssoc, a1, a2, extra, a3, a4, a5);
    }
    public void addExtraAssoc(int[][] outAssoc, int[][] inAssoc, int[][] a1, int[][] a2, boolean flag) { log("addExtraAssoc", outAssoc, inAssoc, a1, a2, flag); }
    public void assign(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("assign", geoms, outAssoc, inAssoc, mode); }
    public void assignAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("assignAssoc", geoms, outAssoc, inAssoc, mode); }
    public void assignAssocIds(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("assignAssocIds", geoms, outAssoc, inAssoc, mode); }
    public void assocFromPreviousBuild(int[][] a1, int[][] a2, int[][] a3, int[][] a4, int[] a5, Geom[] geoms) { log("assocFromPreviousBuild", a1, a2, a3, a4, a5, geoms); }
    public void assocObjects(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("assocObjects", geoms, outAssoc, inAssoc, mode); }
    public void associate(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("associate", geoms, outAssoc, inAssoc, mode); }
    public void associateImported(Geom geom, Geom imported, int[] assoc, int[] vertices) { log("associateImported", geom, imported, assoc, vertices); }
    public void keepAssocIds(int[][] ids) { log("keepAssocIds", (Object) ids); }
    public void mapAssoc(Geom geom, int[][] maps, int[] outAssoc, int[] ids) { log("mapAssoc", geom, maps, outAssoc, ids); }
    public void mapAssoc(int[][] a1, int[][] a2, int[][] a3, int[][] a4, Geom[] g1, Geom[] g2) { log("mapAssoc", a1, a2, a3, a4, g1, g2); }
    public void markModified(int[][] ids) { log("markModified", (Object) ids); }
    public void registerInputAssocIds(int[][] ids) { log("registerInputAssocIds", (Object) ids); }
    public void registerOutputAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("registerOutputAssoc", geoms, outAssoc, inAssoc, mode); }
    public void setAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("setAssoc", geoms, outAssoc, inAssoc, mode); }
    public void setAssocId(int[] newAssoc, int[] oldAssoc, int[] id) { log("setAssocId", newAssoc, oldAssoc, id); }
    public void setAssocIds(int[] newAssoc, int[] oldAssoc, int[][] ids) { log("setAssocIds", newAssoc, oldAssoc, ids); }
    public void setAssocIds(int[][] ids) { log("setAssocIds", (Object) ids); }

    public void addAssociations(Geom geom, int[] entityAssoc, int[][] tagMaps, Geom[] geoms, int[][] facesAssoc, int[][] extraIds) {
        log("addAssociations", geom, entityAssoc, tagMaps, geoms, facesAssoc, extraIds);
    }
    public void setAssoc(int[] newAssoc, int[] oldAssoc, int[][] ids) { log("setAssoc", newAssoc, oldAssoc, ids); }
    public void setOutputAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc, int mode) { log("setOutputAssoc", geoms, outAssoc, inAssoc, mode); }
    public void setRedirectAssoc(Geom[] geoms, int[][] outAssoc, int[][] inAssoc) { log("setRedirectAssoc", geoms, outAssoc, inAssoc); }
    public void replaceEntityIds(Geom[] geoms, int[][] segPairs, int[][] modPairs, int mode) { log("replaceEntityIds", geoms, segPairs, modPairs, mode); }
    public void setSketchAssociation(int[] unitAssoc, int[] parentAssoc, int[][] endPoints, int startAssoc, int endAssoc) {
        log("setSketchAssociation", unitAssoc, parentAssoc, endPoints, startAssoc, endAssoc);
    }
    public void setCompositeCurveSketchAssoc(int[] assoc, int[][] lineIds, int[] numLines, int[] numAuxVertices, int[] numAuxEdges, boolean closed) {
        log("setCompositeCurveSketchAssoc", assoc, lineIds, numLines, numAuxVertices, numAuxEdges, closed);
    }

    public void addAuxEntities(int[] unitAssoc, int[] assoc, int numVertices, int numEdges) { log("addAuxEntities", unitAssoc, assoc, numVertices, numEdges); }
    public void mapAssocIds(Geom[] geoms, Geom[] previous, int[][] outputIds, int[][] previousIds, GeomManager other, int[][] assocIds, int[][] extraIds) {
        log("mapAssocIds", geoms, previous, outputIds, previousIds, assocIds, extraIds);
    }

    // No associativity is computed: each given id row maps to no entities.
    public int[][] mapEntities(int[][] ids, int[][] entities, int dim, int mode, int[][] a1, int[][] a2, int flag) {
        return new int[ids.length][0];
    }

    // A new associativity id of the sequence.
    public int getNewID() {
        return ++lastId;
    }

    // The versions of the sequence's manager: this one.
    public GeomManager getGeomManagerNewVersion() { return this; }
    public GeomManager getGeomManagerReadOnly() { return this; }

    // The manager as handed on to the native kernel.
    public GeomManager getNative() { return this; }
    public GeomManager getNativeManager() { return this; }

    @Override
    public String toString() {
        return String.join("\n", calls);
    }
}
