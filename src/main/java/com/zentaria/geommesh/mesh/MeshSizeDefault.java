/*
 * Size operation for the sequence-wide default. All sizes are registered as plain properties
 * without the "From_sequence" effect, and the operation never has a selection. A build applies the
 * sizes and then runs the same min/max check as MeshSize. When nothing depends on the settings,
 * the warning wording depends on whether the sequence is automatic. Its scale asks the sizing for
 * the limits with true instead of false.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshSizeDefault extends MeshSize {
    public MeshSizeDefault(MeshOperationID.ID id) {
        super(id);
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("sizeprop", "Size_properties");
        props.setUnitConverter(converter);
        props.registerProp(MeshPropertyFactory.createSizeProperty("table", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hmax", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hmin", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hcurve", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hnarrow", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hgrad", converter, meshFeature));
        props.registerProp(MeshPropertyFactory.createSizeProperty("hauto", converter, meshFeature));
        // As in MeshSize, "custom" is created after the loop and receives the shared side effect
        // explicitly.
        SizeSideEffect sideEffect = new SizeSideEffect(meshFeature);
        String[] names = props.getNames();
        int length = names.length;

        for(int i = 0; i < length; ++i) {
            props.getProperty(names[i]).addSideEffect(sideEffect);
        }

        Property custom = MeshPropertyFactory.createSizeProperty("custom", converter, meshFeature);
        custom.addSideEffect(sideEffect);
        props.registerProp(custom);
        return props;
    }

    /**
     * The default settings have no selection of their own.
     */
    public boolean hasSelection() {
        return false;
    }

    /**
     * Unlike MeshSize, the min/max check runs before the dependency check.
     */
    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) throws FlException {
        sizing.applySize(this, this.sequence, this.feature);
        if (!skipChecks) {
            this.checkSizeWarnings();
            if (!this.hasDependentOperation(data.mesh, this.sequence, this.feature)) {
                // In an automatic sequence the unused-settings case is reported as the
                // physics-controlled mesh becoming empty.
                if (this.sequence.isAutomatic()) {
                    this.addWarning(this.feature, "emptyphysics", "The_physics_controlled_mesh_became_empty");
                } else {
                    this.addWarning(this.feature, "unused", "There_is_no_feature_using_these_settings");
                }
            }
        }

        return data.mesh;
    }

    public void scale(MeshFeature meshFeature, MeshBuildData data) {
        MeshSizing sizing = (MeshSizing)data.prop;
        sizing.applySizeLimits(meshFeature, true);
    }
}
