/*
 * Converts the build data's mesh into a geometry and stores it on the build data's geometry
 * sequence. It then marks that sequence as defined by the mesh and signals a geometry change. b()
 * returns one shared static operation type, and d() always returns true.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.internal.GEOMSEQUENCE_TYPES;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.MeshFeature;
import com.zentaria.model.internal.MeshSequence;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.r;

public class MeshMakeGeom extends MeshOperation
{
    static final b operationType = new b();

    public MeshMakeGeom(MeshOperationID.ID id)
    {
        super(id);
    }

    public String getDescription()
    {
        return "Create_geometry_from_mesh";
    }

    public void initialize(MeshSequence seq, MeshFeature feat)
    {
        super.initialize(seq, feat);
        this.b_3 = new r("makegeomprop", "Create_geometry_from_mesh");
    }

    public boolean hasSelection()
    {
        // No selection is used; the build works on the whole mesh taken from the build data.
        return false;
    }

    // Builds a geometry from the mesh and makes the geometry sequence defined by the mesh.
    public Mesh doBuild(MeshBuildData builddata, d instructionreport, boolean count)
    {
        Mesh mesh = builddata.mesh;
        GeomSequence geomsequence = builddata.geom;
        geomsequence.feature().size();
        com.zentaria.nativeutil.c mesh2geomprop = new com.zentaria.nativeutil.c();
        mesh2geomprop.a("faceparam", "on");
        mesh2geomprop.a("faceangle", 1.800000000000000E+000D);
        // Both options are set before this call reads them, and the converted mesh, not the input
        // mesh, is what the method returns.
        Mesh geommesh = mesh.a(mesh2geomprop);
        int maxLabel = -1;
        geomsequence.setGeom(geommesh.b(maxLabel));
        geomsequence.setSequenceType(GEOMSEQUENCE_TYPES.DEFINED_BY_MESH);
        // The change is signalled only after both the geometry and the sequence type are in place.
        this.d.notifyGeometryChanged();
        return geommesh;
    }

    b b()
    {
        return operationType;
    }

    protected boolean d()
    {
        return true;
    }
}
