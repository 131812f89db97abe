/*
 * Attribute operation that applies its scale setting to the shared MeshSizing during a build and
 * returns the mesh unchanged. Unless checks are skipped, it warns when no feature depends on it.
 * Its default selection settings are assigned in the static block at the end of the class.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshScale extends MeshOperation {
    static final SelectionSpec DEFAULT_SETTINGS;

    public MeshScale(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Scale";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("sizeprop", "Scale_properties");
        props.setUnitConverter(converter);
        props.registerProp(MeshPropertyFactory.createOptionProperty("scale", converter, meshFeature));
        return props;
    }

    /**
     * The scale is applied before the dependency check, so the warning never prevents the setting
     * from taking effect.
     */
    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) throws FlException {
        sizing.applyScale(this, this.sequence, this.feature);
        if (!skipChecks && !this.hasDependentOperation(data.mesh, this.sequence, this.feature)) {
            this.addWarning(this.feature, "unused", "There_is_no_feature_using_these_settings");
        }

        return data.mesh;
    }

    /**
     * Marks this operation as one that sets attributes rather than producing mesh.
     */
    public boolean isAttributeOperation() {
        return true;
    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }

    public boolean displayAsOneColunmInGUI() {
        return false;
    }

    static {
        // The same values that MeshSize uses for its defaults.
        DEFAULT_SETTINGS = new SelectionSpec(new int[]{1, 2, 3}, new int[]{0, 1, 2, 3}, (int[])null, true, false);
    }
}
