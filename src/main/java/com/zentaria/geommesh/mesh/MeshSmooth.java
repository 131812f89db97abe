/*
 * Smooths an existing 2D or 3D mesh through the mesh's own smooth call, using the four smoothing
 * properties and the selected geometry entities. doBuild packs the properties and the selection
 * into options; the geometry always comes from the build data. The domains that changed are read
 * back from the "mesheddom" output. Any other dimension is rejected with an FlException before any
 * smoothing is done.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshSmooth extends MeshOperation {
    /**
     * The third argument, new int[1], is a one-element array holding 0.
     */
    static final SelectionSpec DEFAULT_SETTINGS = new SelectionSpec(new int[]{2, 3}, new int[]{1, 2, 3}, new int[1], true, false);

    public MeshSmooth(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Smooth";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("meshsmoothprop", "Mesh_smoothing_properties");
        props.setUnitConverter(converter);
        props.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(meshFeature, "smoothmaxiter", converter, dim));
        props.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(meshFeature, "smoothmaxdepth", converter, dim));
        props.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(meshFeature, "smoothpointiter", converter, dim));
        props.registerProp(MeshPropertyFactory.createBoundaryLayerProperty(meshFeature, "smoothnp0", converter, dim));
        return props;
    }

    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        Mesh mesh = data.mesh;
        Geom geom = data.geom.getGeom();
        GeomBuildOptions options = new GeomBuildOptions();
        this.propSet.toProp(options);
        // In 2D the subdomains and edges are saved; in 3D the faces are saved as well.
        switch(this.sDim) {
            case 2:
                this.saveSubdomains(options, mesh);
                this.saveEdges(options, 1);
                break;
            case 3:
                this.saveSubdomains(options, mesh);
                this.saveFaces(options, 2, mesh);
                this.saveEdges(options, 1);
                break;
            default:
                throw new FlException("Unsupported_mesh_operation");
        }

        // Filled by smooth, then read for "mesheddom" to record the changed domains.
        GeomBuildOptions output = new GeomBuildOptions();
        Mesh smoothed = mesh.smooth(options, output, geom);
        this.allocateChangedDomains(output.getIntArray("mesheddom"));
        return smoothed;
    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }

    /**
     * Fixed cost, lower than the 7 used for refinement.
     */
    public double getWorkEstimate() {
        return (double)5.0F;
    }
}
