/*
 * Converts the current mesh through the native mesh library, with a split method taken from its
 * property set. When checkSelectionMesh holds for the mesh, the build returns that mesh as it is
 * and records all of its meshed domains as changed. Otherwise the properties and selection are
 * written into an options object and the library runs the CONVERT operation. The domains the
 * library reports as meshed then become the changed domains.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshConvert extends MeshOperation {
    static final SelectionSpec DEFAULT_SETTINGS = new SelectionSpec(new int[]{2, 3}, new int[]{2, 3}, (int[])null, true, false);

    public MeshConvert(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Convert";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("meshconvertprop", "Mesh_conversion_properties");
        props.registerProp(MeshPropertyFactory.createOptionProperty("splitmethod", converter, meshFeature));
        return props;
    }

    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        Mesh mesh = data.mesh;
        if (this.checkSelectionMesh(mesh)) {
            this.allocateChangedDomains(mesh.getMeshedDomains());
            return mesh;
        } else {
            GeomBuildOptions options = new GeomBuildOptions();
            this.propSet.toProp(options);
            this.saveSelection(options, mesh);
            GeomBuildOptions output = new GeomBuildOptions();
            Geom geom = null;
            // Geometry is passed only while the sequence is generating; otherwise the library gets
            // null and works on the mesh alone.
            if (this.sequence.isGeneratingSequence()) {
                geom = data.geom.getGeom();
            }

            Mesh converted = MeshLibRunner.run(mesh, geom, options, output, MeshLibOperation.CONVERT).getMesh();
            // The changed domains come from the output options the library filled, not from the
            // input mesh.
            this.allocateChangedDomains(output.getIntArray("mesheddom"));
            return converted;
        }
    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }
}
