// Stand-in for the Zentaria host's geometry object: a named result of a feature holding the kernel stand-in's Geom, its associative id and use status.
package com.zentaria.model.dbimodel;

import com.zentaria.model.util.DrawTopo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.data.RenderData;
import com.zentaria.nativeutil.data.RenderDraw;
import com.zentaria.nativeutil.data.RenderLevel;

public class GeomObject extends DrawObject {
    private Geom geom;
    private int[] assocID;
    private GEOM_OBJECT_STATUS status = GEOM_OBJECT_STATUS.USUAL;
    private boolean active = true;
    private SketchObject sketchObject;

    public GeomObject(String tag) {
        super(tag);
    }

    /** The kernel object (null once its geometry is cleared). */
    public Geom getGeom() {
        return geom == null || geom.isDropped() ? null : geom;
    }

    public void setGeom(Geom geom) {
        this.geom = geom;
        if (geom != null) {
            geom.restore();
        }
    }

    /** The kernel object as the native layer holds it. */
    public Geom getGeomnative() {
        return geom;
    }

    public boolean hasGeomNative() {
        return getGeom() != null;
    }

    /** Whether the object has geometry. */
    public boolean exists() {
        return getGeom() != null;
    }

    @Override
    public int[] getAssocID() {
        return assocID;
    }

    public void setAssocID(int[] assocID) {
        this.assocID = assocID;
    }

    public GEOM_OBJECT_STATUS objectStatus() {
        return status;
    }

    public void objectStatus(GEOM_OBJECT_STATUS status) {
        this.status = status;
    }

    @Override
    public boolean isActiveFlag() {
        return active;
    }

    public void active(boolean active) {
        this.active = active;
    }

    /** The feature that made the object. */
    @Override
    public GeomFeature getFeature() {
        return enclosing(GeomFeature.class);
    }

    public String getLabel() {
        return label();
    }

    public SketchObject getSketchObject() {
        return sketchObject;
    }

    SketchObject createSketchObject() {
        if (sketchObject == null) {
            sketchObject = new SketchObject(this);
        }
        return sketchObject;
    }

    /** The object as the sketch represents it: its sketch object, or the object itself when it has none. */
    public GeomObject getRepInSketch() {
        return getRepIn(DrawTopo.SKETCH);
    }

    /** The object as the given drawing represents it (the sketch's representation when there is one). */
    public GeomObject getRepIn(DrawTopo topo) {
        return topo == DrawTopo.SKETCH && sketchObject != null ? sketchObject : this;
    }

    /** Whether the object has a CAD kernel representation (the stand-in's objects have none). */
    public boolean hasCadRep() {
        return false;
    }

    // ---- what the kernel object reports (the stand-in's kernel computes no geometry) ------------

    public int getSDim() {
        return geom == null ? 0 : geom.getSDim();
    }

    /** The numbers of entities per dimension, as the kernel object reports them. */
    @Override
    public int[] getNEntities() {
        return geom == null ? new int[1] : geom.getNEntities();
    }

    private int count(int dim) {
        int[] n = getNEntities();
        return dim < n.length ? n[dim] : 0;
    }

    public int getNVertices() {
        return count(0);
    }

    public int getNEdges() {
        return count(1);
    }

    public int getNFaces() {
        return count(2);
    }

    /** The vertex coordinates, one row per coordinate (the kernel object's coordinates). */
    public double[][] getVertexCoord() {
        double[][] c = geom == null ? new double[0][] : geom.getCoordinates();
        return c.length == 0 ? new double[getSDim()][0] : c;
    }

    public double[] getBoundingBox() {
        return geom == null ? new double[0] : geom.getBoundingBox(true);
    }

    /** The size of the object (largest extent of its bounding box). */
    public double getGScale() {
        double[] b = getBoundingBox();
        double s = 0;
        for (int i = 0; i + 1 < b.length; i += 2) {
            s = Math.max(s, Math.abs(b[i + 1] - b[i]));
        }
        return s;
    }

    /** The kind of the object by the dimensions it has entities of: solid, surface, curve, point, or mixed (several). */
    public String getType() {
        int[] n = getNEntities();
        int dim = -1;
        for (int d = 0; d < n.length; d++) {
            if (n[d] > 0) {
                if (dim >= 0) {
                    return "mixed";
                }
                dim = d;
            }
        }
        return dim < 0 ? "mixed" : dim == getSDim() ? "solid" : new String[] {"point", "curve", "surface"}[dim];
    }

    /**
     * For each entity of dimension from, by its number (row 0 is unused), the adjacent entities of dimension to, as the
     * geometry info gives them (an edge and its end vertices, both ways).
     */
    public int[][] getAdj(int from, int to) {
        int[][] a = new int[count(from) + 1][0];
        if (geom != null && from <= getSDim() && to <= getSDim()) {
            com.zentaria.util.classes.GeomAdj adj = new GeomInfoBase(geom, getSDim()).getGeomAdj();
            for (int e = 1; e < a.length && e <= adj.count(from); e++) {
                a[e] = adj.getAdjacentEntities(from, to, e);
            }
        }
        return a;
    }

    /** The entities of dimension to adjacent to one entity of dimension from. */
    public int[] getAdj(int from, int to, int entity) {
        int[][] a = getAdj(from, to);
        return entity >= 1 && entity < a.length ? a[entity] : new int[0];
    }

    /** The start and end vertices of the edges. */
    public int[][] getStartEnd() {
        return geom == null ? new int[2][0] : geom.getStartEnd();
    }

    /** The control points of an edge (rows: coordinates, weight), as the kernel object holds them. */
    public double[][] getEdgeMfdCtrl(int edge) {
        return geom == null ? new double[0][] : geom.getEdgeCtrl(edge);
    }

    public int getEdgeMfdDeg(int edge) {
        return geom == null ? 1 : geom.getEdgeDeg(edge);
    }

    // Region queries: the stand-in's objects have no entities in any region.

    public boolean isInBall(int level, double[] center, double radius, int dim, boolean inside) {
        return false;
    }

    public int[] findEntitiesInBall(int level, double[] center, double radius, int dim, boolean inside, int[] entities) {
        return new int[0];
    }

    public boolean isInBox(int level, double[] bounds, int dim, boolean inside) {
        return false;
    }

    public int[] findEntitiesInBox(int level, double[] bounds, int dim, boolean inside, int[] entities) {
        return new int[0];
    }

    public boolean isInCylinder(int level, double[] center, double[] axis, double[] rotation, double outerRadius,
            double innerRadius, double top, double bottom, double startAngle, double endAngle, int dim, boolean inside) {
        return false;
    }

    public int[] findEntitiesInCylinder(int level, double[] center, double[] axis, double[] rotation, double outerRadius,
            double innerRadius, double top, double bottom, double startAngle, double endAngle, int dim, boolean inside,
            int[] entities) {
        return new int[0];
    }

    public boolean isInDisk(int level, double[] center, double outerRadius, double innerRadius, double startAngle,
            double endAngle, int dim, boolean inside) {
        return false;
    }

    public int[] findEntitiesInDisk(int level, double[] center, double outerRadius, double innerRadius, double startAngle,
            double endAngle, int dim, boolean inside, int[] entities) {
        return new int[0];
    }

    /** Rendering data of the object (the stand-in renders nothing: null). */
    public RenderDraw getRenderDraw(int level) {
        return null;
    }

    public RenderData getRenderGeom(RenderLevel level, int flags, Object a, Object b, String message, boolean c, boolean d) {
        return null;
    }

    @Override
    public String toString() {
        return tag() + (geom == null ? " (no geometry)" : " " + geom);
    }

    /** Gives the object the index-th of the geometries (a rescaled import) and the cache tag they were made with. */
    public void setGeom(long cacheTag, Geom[] geoms, int index) {
        setGeom(geoms[index]);
    }
}
