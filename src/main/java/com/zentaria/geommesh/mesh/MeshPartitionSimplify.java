/*
 * Develop-only mesh import operation that simplifies the mesh already held in the build data,
 * changing it in place. Its property set holds a partition switch and two tolerances, and doBuild
 * copies these into geometry build options before applying them.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitionSimplify extends MeshImportOperation {
    public MeshPartitionSimplify(MeshOperationID.ID id) {
        super(id, "#Simplify (develop only)", new SelectionSpec(new int[]{3}, new int[]{0, 1, 2, 3}, false));
    }

    @Override
    public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sdim) {
        PropSet set = new PropSet("meshpart", "Mesh_partitioning");
        set.registerProp(new BooleanProp("partition", "#Partition faces", false));
        set.registerProp(new DoubleProp("tolerance", "#Relative simplfication tolerance", 0.01d));
        set.registerProp(new DoubleProp("loctolerance", "#Defect removal factor", 2.0d));
        return set;
    }

    @Override
    protected Mesh doBuild(MeshBuildData buildData, MeshSizing sizer, boolean meshObjSyncedWithoutError) {
        Mesh mesh = buildData.mesh;
        // Needs a mesh already present in the build data and a space dimension of 2 or 3;
        // otherwise an FlException is thrown before anything changes.
        if (mesh == null) {
            throw new FlException("Empty_mesh");
        } else if (this.sDim < 2 || this.sDim > 3) {
            throw new FlException("Method_is_not_supported_for_sdim<2");
        } else {
            mesh.setFeatureTag(this.feature.getId());
            GeomBuildOptions opts = new GeomBuildOptions();
            opts.putString("faceparam", "on");
            opts.putString("elemsplit", "on");
            // The partition flag maps to materialsplit on or off, and tolerance and loctolerance
            // pass unchanged into repairtol and xmax.
            opts.putString("materialsplit", this.feature.getBoolean("partition") ? "on" : "off");
            opts.putDouble("repairtol", this.feature.getDouble("tolerance"));
            opts.putDouble("xmax", this.feature.getDouble("loctolerance"));
            // No second mesh and no runnable are passed, so the operation works on this mesh
            // alone.
            mesh.applyOperation((Mesh) null, opts, (GeomRunnable) null);
            // The cache tag is read after the operation, so the feature records the state of the
            // modified mesh; buildData.mesh still refers to the same object.
            this.feature.setCacheTagImported(buildData.mesh.getCacheTag());
            buildData.mesh = mesh;
            return mesh;
        }
    }
}
