/*
 * Holds the blnlayers, blstretch and inittype settings that a boundary layer mesh uses, without
 * meshing anything itself. doBuild hands these settings to the sizing object and returns the
 * incoming mesh unchanged. scale re-applies the boundary layers recorded for a feature to the
 * sizing held in the build data.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshBndLayerProp extends MeshOperation
{
    static final MeshOperation.SelectionSpec defaultSpec = new MeshOperation.SelectionSpec(new int[] { 2, 3 },
            null, new int[] { 1 }, false, false);

    public MeshBndLayerProp(MeshOperationID.ID opid)
    {
        super(opid);
    }

    @Override
    public PropSet createPropSet(MeshFeature mf, IUnitConverter uc, int meshDim)
    {
        PropSet ret = new PropSet("bndlayerprop", "Boundary_layer_properties");
        ret.setUnitConverter(uc);
        ret.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(mf, "blnlayers", uc, meshDim));
        ret.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(mf, "blstretch", uc, meshDim));
        ret.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(mf, "inittype", uc, meshDim));
        return ret;
    }

    @Override
    public String getDescription()
    {
        return "Boundary_layer_properties";
    }

    @Override
    public Mesh doBuild(MeshBuildData mbd, MeshSizing mesh_props, boolean bIsPreview)
    {
        mesh_props.applyBoundaryLayerProp(this, sequence, feature);
        // The mesh passes through unchanged, and only mesh_props is updated.
        return mbd.mesh;
    }

    @Override
    public boolean isAttributeOperation()
    {
        return true;
    }

    @Override
    public void scale(MeshFeature mf, MeshBuildData mbd)
    {
        // mbd.prop must hold a MeshSizing, or the cast throws ClassCastException.
        MeshSizing mesh_props = (MeshSizing) mbd.prop;
        mesh_props.applyBoundaryLayers(mf);
    }

    @Override
    MeshOperation.SelectionSpec getSelectionSpec()
    {
        return defaultSpec;
    }
}
