/*
 * Builds boundary layers on the previous mesh. The property set holds the sharpcorners, layerdec
 * and smoothtransition settings. doBuild merges them with the boundary layer settings of child
 * features, runs the mesh library's BNDLAYER operation and returns the resulting mesh. It then
 * marks the domains the log reports as meshed and restores the error log.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshBndLayer extends MeshOperation
{
    /**
     * A single selection spec is shared by every instance and returned by getSelectionSpec.
     */
    static final MeshOperation.SelectionSpec defaultSpec = new MeshOperation.SelectionSpec(new int[] { 2, 3 },
            null, new int[] { 0 }, true, false);

    public MeshBndLayer(MeshOperationID.ID opid)
    {
        super(opid);
    }

    @Override
    public PropSet createPropSet(MeshFeature mf, IUnitConverter uc, int meshDim)
    {
        PropSet ret = new PropSet("bndlayer", "Boundary_layer_mesh_properties");
        ret.setUnitConverter(uc);
        ret.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(mf, "sharpcorners", uc, meshDim));
        ret.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(mf, "layerdec", uc, meshDim));

        // Smoothing of the transition to the interior mesh
        ret.registerProp(MeshPropertyFactory.createSmoothingProperty(mf, meshDim, "smoothtransition"));
        return ret;
    }

    @Override
    public String getDescription()
    {
        return "Boundary_layers";
    }

    @Override
    public Mesh doBuild(MeshBuildData mbd, MeshSizing mesh_props, boolean bIsPreview)
    {
        Mesh oldmesh = mbd.mesh;

        // Boundary layer settings of the child features
        MeshSizing realProps = getLocalProperties(mesh_props, bIsPreview);
        // The local sizing depends on whether this is a preview, and it builds the option set to
        // which this operation's own properties are then added.
        GeomBuildOptions bopt = realProps.buildBoundaryLayerData(sequence, mbd);

        propSet.toProp(bopt);
        // The options are completed, including the saved selection on the old mesh, before the
        // library runs.
        saveSelection(bopt, oldmesh);

        MeshLog mlog = new MeshLog();
        Mesh newmesh = MeshLibRunner.run(oldmesh,
                mbd.geom.getGeom(), bopt, mlog, MeshLibOperation.BNDLAYER).getMesh();

        // Domains listed under mesheddom in the library log are recorded as changed.
        allocateChangedDomains(mlog.getIntArray("mesheddom"));

        restoreMeshErrorLog(mbd, mlog, bIsPreview, realProps);

        return newmesh;
    }

    @Override
    public String[] getAllowedSubOperations()
    {
        return MeshOperationID.bndLayerPropNames;
    }

    @Override
    MeshOperation.SelectionSpec getSelectionSpec()
    {
        return defaultSpec;
    }

    @Override
    boolean isSelectionDependent()
    {
        // Returning true marks the result as depending on the selection.
        return true;
    }
}
