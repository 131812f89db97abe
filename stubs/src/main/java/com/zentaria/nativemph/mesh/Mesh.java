// Stand-in for the Zentaria host's mesh kernel object: meshes nothing, keeps the record of the kernel call that made it and the element and entity counts and coordinate extent that a file reader read.
package com.zentaria.nativemph.mesh;

import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomKernel;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.SerializableData;
import com.zentaria.nativeutil.runnable.GeomRunnable;

public class Mesh extends NativeObject implements SerializableData, GeomKernel {
    private final int sdim;

    public Mesh() {
        this(record("Mesh"), 0);
    }

    public Mesh(int sdim) {
        this(record("Mesh", sdim), sdim);
    }

    public Mesh(String record, int sdim) {
        super(record);
        this.sdim = sdim;
    }

    // What a file reader read: the elements of each dimension (0 to 3), the geometric entities of each dimension that
    // they belong to, and the least and greatest value of each coordinate read (none read: null). Meshes made from this
    // one keep them; nothing else makes or removes elements, or entities but deleting and compacting.
    private final int[] elements = new int[4];
    private final int[] entities = new int[4];
    private double[] extent;
    // Where the entities of the mesh merged last start: the entities of the mesh it was merged into.
    private int[] offsets = new int[4];
    // The entities of each dimension deleted (numbered from 0): they keep their numbers until compact numbers the rest.
    private java.util.BitSet[] deleted = {new java.util.BitSet(), new java.util.BitSet(), new java.util.BitSet(), new java.util.BitSet()};

    // A reader's count: n elements of dimension dim more.
    void addElements(int dim, int n) {
        if (dim >= 0 && dim < elements.length) {
            elements[dim] += n;
        }
    }

    // A reader's entities: n entities of dimension dim more.
    void addEntities(int dim, int n) {
        if (dim >= 0 && dim < entities.length) {
            entities[dim] += n;
        }
    }

    // After a reader: each dimension that has elements but no entities read is one entity.
    void addEntitiesOfElements() {
        for (int d = 0; d < entities.length; d++) {
            if (elements[d] > 0 && entities[d] == 0) {
                entities[d] = 1;
            }
        }
    }

    // A reader's point: its coordinates widen the extent (a point with a coordinate not read, NaN, is left out).
    void addPoint(double... coords) {
        if (java.util.Arrays.stream(coords).anyMatch(Double::isNaN)) {
            return;
        }
        if (extent == null && coords.length > 0) {
            extent = new double[2 * coords.length];
            for (int i = 0; i < coords.length; i++) {
                extent[2 * i] = Double.POSITIVE_INFINITY;
                extent[2 * i + 1] = Double.NEGATIVE_INFINITY;
            }
        }
        for (int i = 0; extent != null && i < coords.length && 2 * i < extent.length; i++) {
            extent[2 * i] = Math.min(extent[2 * i], coords[i]);
            extent[2 * i + 1] = Math.max(extent[2 * i + 1], coords[i]);
        }
    }

    // Adds the elements, entities and extent of another mesh to this one's.
    private Mesh with(Mesh other) {
        for (int d = 0; d < elements.length; d++) {
            elements[d] += other.elements[d];
            entities[d] += other.entities[d];
        }
        if (extent == null && other.extent != null) {
            extent = other.extent.clone();
        }
        for (int i = 0; other.extent != null && i < extent.length && i < other.extent.length; i += 2) {
            extent[i] = Math.min(extent[i], other.extent[i]);
            extent[i + 1] = Math.max(extent[i + 1], other.extent[i + 1]);
        }
        return this;
    }

    // A new mesh made by a call on this one (it has this one's elements and entities).
    public Mesh derive(String call, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = this;
        System.arraycopy(args, 0, all, 1, args.length);
        Mesh mesh = new Mesh(record(call, all), sdim).with(this);
        mesh.offsets = offsets.clone();
        for (int d = 0; d < deleted.length; d++) {
            mesh.deleted[d] = (java.util.BitSet) deleted[d].clone();
        }
        return mesh;
    }

    // ---- kernel operations: each result records the call
    public Mesh copy() { return derive("copy"); }
    public Mesh decompress() { return derive("decompress"); }
    // Compacting numbers the entities not deleted from 0 in their order (new to old).
    public Mesh compact(GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) {
        int[] counts = getEntityCounts();
        int[][] newToOld = new int[counts.length][];
        Mesh mesh = derive("compact", opts);
        for (int d = 0; d < counts.length; d++) {
            java.util.BitSet kept = new java.util.BitSet();
            kept.set(0, counts[d]);
            kept.andNot(deleted[d]);
            newToOld[d] = kept.stream().toArray();
            mesh.entities[d] = newToOld[d].length;
            mesh.deleted[d].clear();
        }
        if (results != null) {
            results.putIntMatrix("newToOldAssoc", newToOld);
        }
        return mesh;
    }
    public Mesh copyWithOptions(GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) { return derive("copyWithOptions", opts); }
    public Mesh copyMesh(Geom geom, Mesh source, Geom sourceGeom, GeomBuildOptions opts, MeshLog log, GeomRunnable runnable) {
        return derive("copyMesh", geom, source, sourceGeom, opts);
    }
    // The entities of the point, edge and face lists are deleted; the log gives the number of entities of each dimension
    // that this mesh counts (none of them meshed anew).
    public Mesh deleteEntities(GeomBuildOptions opts, GeomBuildOptions results) {
        if (results != null) {
            results.putIntArray("mesheddom", getEntityCounts());
        }
        Mesh mesh = derive("deleteEntities", opts);
        String[] names = {"point", "edge", "face"};
        for (int d = 0; d < names.length; d++) {
            for (int i : opts.getIntArray(names[d])) {
                mesh.deleted[d].set(i);
            }
        }
        return mesh;
    }
    // The other mesh's entities are numbered after this one's.
    public Mesh merge(Mesh other) {
        Mesh mesh = derive("merge", other).with(other);
        mesh.offsets = entities.clone();
        return mesh;
    }
    public Mesh runOperation(GeomBuildOptions opts, GeomBuildOptions results, GeomRunnable runnable) { return derive("runOperation", opts); }
    public Mesh smooth(GeomBuildOptions opts, GeomBuildOptions results, Geom geom) { return derive("smooth", opts, geom); }
    public Mesh getSelectionMesh() { return derive("getSelectionMesh"); }

    public Geom createGeom(GeomBuildOptions opts, GeomRunnable runnable) {
        return Geom.ofSDim(sdim, record("createGeom", this, opts));
    }

    // ---- changes in place: nothing is computed, the call is added to the record
    public void applyOperation(Mesh other, GeomBuildOptions opts, GeomRunnable runnable) { addRecord("applyOperation", other, opts); }
    public void importMesh(Mesh other, GeomBuildOptions opts, GeomRunnable runnable) { addRecord("importMesh", other, opts); }
    public void deform(double[][] deformation, GeomBuildOptions opts, GeomRunnable runnable) { addRecord("deform", deformation, opts); }
    public void addSelections(SelectionSerializable[] selections, String prefix, boolean flag) { addRecord("addSelections", selections, prefix, flag); }
    public void setGeom(Geom geom, boolean flag) { addRecord("setGeom", geom, flag); }
    public void scale(double sx, double sy, double sz) { addRecord("scale", sx, sy, sz); }
    public void prepareForFinalize() { addRecord("prepareForFinalize"); }
    public void finalizeMesh(String name, String finalName, Mesh reference) { addRecord("finalizeMesh", name, finalName, reference); }
    public void renumberElements(int[] order) { addRecord("renumberElements", order); }
    public void copyFieldsTo(Mesh target) { target.addRecord("copyFieldsFrom", this); target.with(this); }
    public void setFeatureId(int id) {}
    public void setFeatureTag(int id) {}
    public void checkElementQuality(GeomBuildOptions opts, GeomBuildOptions results) {}
    public void makeExclusive() {}
    public void update() {}
    public void dispose() {}

    // No mapping is computed.
    @Override
    public void computeMapping(GeomBuildOptions options, GeomBuildOptions results, boolean flag) {}

    // ---- queries: no mesh was made; the elements and entities are those a file reader read, other counts are 0
    public int getSDim() { return sdim; }
    public boolean isEmpty() { return getNumElements() == 0; }
    public boolean isCompressed() { return false; }
    public boolean hasSecondOrderElements() { return false; }
    public boolean hasBadDomainWarning() { return false; }
    public int[] getEntityNumElem(int dim, int maxEntity) { return new int[maxEntity]; }
    // The size of the mesh: the diagonal of the extent of the coordinates read (0 when none were read).
    public double getSizeEstimate(int[][] entities) {
        double s = 0;
        for (int i = 0; extent != null && i < extent.length; i += 2) {
            s += (extent[i + 1] - extent[i]) * (extent[i + 1] - extent[i]);
        }
        return Math.sqrt(s);
    }
    public int getNumElements() { return elements[0] + elements[1] + elements[2] + elements[3]; }
    public int getNumElements(int dim) { return getNumElem(dim); }
    public int getNumElements(String type) { return 0; }
    public int getNumElem(int dim) { return dim >= 0 && dim < elements.length ? elements[dim] : 0; }
    public int[] getNumEntities() { return getEntityCounts(); }
    public int getNumEntities(int dim) { return dim >= 0 && dim <= sdim && dim < entities.length ? entities[dim] : 0; }
    public int[] getEntityCounts() { return java.util.Arrays.copyOf(entities, sdim + 1); }
    public int[] getEntityOffsets() { return java.util.Arrays.copyOf(offsets, sdim + 1); }
    public int getNumTypes() { return 0; }
    public String[] getTypes() { return new String[0]; }
    public String[] getElemTypes() { return new String[0]; }
    public int getTypeIndex(String type) { return -1; }
    public int getTypeDim(int type) { return 0; }
    public boolean isAuxiliaryType(int type) { return false; }
    public int getElemDim(int type) { return 0; }
    public int getElemOrder(int type) { return 0; }
    public int countElementsInEntities(int type, int[] entities) { return 0; }
    public int[] getMeshedDomains() { return new int[0]; }
    public int[] getMeshedEntities(int dim, int count) { return new int[count]; }
    public int[] getParentEntities(int dim) { return new int[0]; }
    public int[][] getFaceDomains() { return new int[2][0]; }
    // The geometry's entities (numbered from 1) of each dimension, as the geometry counts them.
    public int[][] getGeomEntities(Geom geom) {
        int[][] entities = new int[sdim + 1][0];
        int[] counts = geom == null ? new int[0] : geom.getEntityCounts();
        for (int d = 0; d <= sdim && d < counts.length; d++) {
            entities[d] = new int[counts[d]];
            for (int i = 0; i < counts[d]; i++) {
                entities[d][i] = i + 1;
            }
        }
        return entities;
    }
    public int[][][] getEdgeGroups(Geom geom) { return new int[0][][]; }
    // The least and greatest value of each coordinate read (a pair per coordinate; 0 when none were read).
    public double[] getBoundingBox(boolean exact) { return extent != null ? extent.clone() : new double[2 * sdim]; }

    // Tags and checksums are taken from the record, so that different calls give different tags.
    public long getChecksum() { return toString().hashCode(); }
    public long getHashKey() { return toString().hashCode(); }
    public long getIdentifyingTag() { return toString().hashCode(); }
    public long getTag() { return toString().hashCode(); }
    public long getCacheTag() { return toString().hashCode(); }
    public long getId() { return toString().hashCode(); }
}
