/*
 * Refines an existing mesh through the native mesh library, optionally limited to a box, and
 * records which domains changed. doBuild first calls checkSelectionMesh; when that holds, the mesh
 * is returned unchanged and all of its meshed domains are marked as changed. Otherwise the
 * properties and selection are packed into options, REFINE is run, and the changed domains are
 * read from the "mesheddom" output.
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

import java.util.ArrayList;

public class MeshRefine extends MeshOperation {
    static final SelectionSpec DEFAULT_SETTINGS = new SelectionSpec(new int[]{1, 2, 3}, new int[]{1, 2, 3}, (int[])null, true, false);

    public MeshRefine(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Refine";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("meshrefineprop", "Mesh_refining_properties");
        // The method and box properties are only offered for dimension 2 or higher; the refinement
        // count is always offered.
        if (dim >= 2) {
            props.registerProp(MeshPropertyFactory.createRefineProperty("rmethod", meshFeature, converter, dim));
        }

        if (dim >= 2) {
            props.registerProp(MeshPropertyFactory.createRefineProperty("boxcoord", meshFeature, converter, dim));
        }

        props.registerProp(MeshPropertyFactory.createRefineProperty("numrefine", meshFeature, converter, dim));
        return props;
    }

    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        Mesh mesh = data.mesh;
        if (this.checkSelectionMesh(mesh)) {
            this.allocateChangedDomains(mesh.getMeshedDomains());
            return mesh;
        } else {
            GeomBuildOptions options = new GeomBuildOptions();
            ArrayList list = new ArrayList();
            list.add("boxcoord");
            this.propSet.toProp(options, list);
            this.saveSelection(options, mesh);
            GeomBuildOptions output = new GeomBuildOptions();
            Geom geom = null;
            // Geometry is passed only for a generating sequence; in any other sequence the library
            // gets null.
            if (this.sequence.isGeneratingSequence()) {
                geom = data.geom.getGeom();
            }

            int countBefore = mesh.getNumElements();
            Mesh refined = MeshLibRunner.run(mesh, geom, options, output, MeshLibOperation.REFINE).getMesh();
            this.allocateChangedDomains(output.getIntArray("mesheddom"));
            int countAfter = refined.getNumElements();
            // Warns only when a box is on and the refinement count is positive, yet the element
            // count has not changed, for example 1200 elements both before and after.
            if (this.feature.getInt("numrefine") > 0 && countBefore == countAfter && this.feature.getBoolean("boxcoord")) {
                this.addWarning(this.feature, "emptybox", "Specified_box_does_not_contain_any_element");
            }

            return refined;
        }
    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }

    public double getWorkEstimate() {
        // Fixed cost, compared with 5 for smoothing.
        return (double)7.0F;
    }

    /**
     * Cache-critical only in an import sequence whose association says so.
     */
    public boolean isCacheCriticalOperation() {
        return this.sequence.isImportSequence() && this.sequence.getImportAssoc().getAssoc().isCacheCritical();
    }
}
