/*
 * Size attribute operation: it builds the size properties, applies them to the shared MeshSizing
 * during a build, and warns about unused or contradictory settings. The "custom" property controls
 * several paths. When it is "off", no unit properties are exposed, hauto is written back when the
 * geometry changes, and preCreateReset also copies the table and selection. getParentEDim looks
 * two containers up to find a parent mesh feature whose selection spec resolves to a single entity
 * dimension.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.OneToOneEffect;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlLocale;

public class MeshSize extends MeshOperation {
    static final SelectionSpec DEFAULT_SETTINGS = new SelectionSpec(new int[]{1, 2, 3}, new int[]{0, 1, 2, 3}, (int[])null, true, false);

    public MeshSize(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Size";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("sizeprop", "Size_properties");
        props.setUnitConverter(converter);
        props.registerProp(MeshPropertyFactory.createSizeProperty("table", converter, meshFeature));
        String fromSequence = FlLocale.getString("From_sequence");
        // The five explicit sizes are registered with a one-to-one effect and the localized
        // "From_sequence" label, unlike the table and hauto properties.
        props.registerProp(MeshPropertyFactory.createSizeProperty("hmax", converter, meshFeature), new OneToOneEffect(meshFeature), true, fromSequence);
        props.registerProp(MeshPropertyFactory.createSizeProperty("hmin", converter, meshFeature), new OneToOneEffect(meshFeature), true, fromSequence);
        props.registerProp(MeshPropertyFactory.createSizeProperty("hcurve", converter, meshFeature), new OneToOneEffect(meshFeature), true, fromSequence);
        props.registerProp(MeshPropertyFactory.createSizeProperty("hnarrow", converter, meshFeature), new OneToOneEffect(meshFeature), true, fromSequence);
        props.registerProp(MeshPropertyFactory.createSizeProperty("hgrad", converter, meshFeature), new OneToOneEffect(meshFeature), true, fromSequence);
        props.registerProp(MeshPropertyFactory.createSizeProperty("hauto", converter, meshFeature));
        // One side-effect instance is shared by every property. The loop covers only what is
        // registered so far, so "custom" is created afterwards and given the same instance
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

    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        // Sizing is applied before any check, so the warnings never stop the sizes from taking
        // effect.
        sizing.applySize(this, this.sequence, this.feature);
        if (!skipChecks) {
            if (!this.hasDependentOperation(data.mesh, this.sequence, this.feature)) {
                this.addWarning(this.feature, "unused", "There_is_no_feature_using_these_settings");
            }

            this.checkSizeWarnings();
        }

        return data.mesh;
    }

    /**
     * For the SIZEPROP ID, the comparison only runs when both hmax and hmin are active. Otherwise
     * it warns only when sDim is above 1: hmax 0.1 with hmin 0.2 warns, while equal values do not.
     */
    protected void checkSizeWarnings() {
        if (this.getID().equals(MeshOperationID.ID.SIZEPROP.getName()) && (!this.feature.getBoolean("hmaxactive") || !this.feature.getBoolean("hminactive"))) {
            return;
        }

        if (this.feature.getDouble("hmax") < this.feature.getDouble("hmin") && this.sDim > 1) {
            this.addWarning(this.feature, "mingreatermax", "A_minimum_element_size_larger_than_the_maximum_element_size_has_no_effect");
        }

    }

    public boolean isAttributeOperation() {
        return true;
    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }

    /**
     * With custom "off", hauto is read and written back with the same value; any other custom
     * value leaves the feature untouched.
     */
    public void notifyGeometryChanged(MeshSequence meshSequence, MeshFeature meshFeature) {
        double hauto = meshFeature.getDouble("hauto");
        String custom = meshFeature.getString("custom");
        if (custom.equals("off")) {
            meshFeature.set("hauto", hauto);
        }

    }

    public Property[] getUnitProps(MeshFeature meshFeature) {
        // With custom "off", no unit-dependent properties are reported.
        return meshFeature.getString("custom").equals("off") ? new Property[0] : super.getUnitProps(meshFeature);
    }

    public void postCreateInit(MeshFeature meshFeature) {
        super.postCreateInit(meshFeature);
        // New features start with hauto at 5.
        meshFeature.set("hauto", 5);
    }

    public void scale(MeshFeature meshFeature, MeshBuildData data) {
        MeshSizing sizing = (MeshSizing)data.prop;
        // Passes false, whereas MeshSizeDefault passes true for the same call.
        sizing.applySizeLimits(meshFeature, false);
    }

    /**
     * The parent is this feature's container's container. It counts only when it is a MeshFeature
     * whose selection spec resolves to exactly one entity dimension for sDim; every other case
     * returns -1.
     */
    public int getParentEDim() {
        PrimitiveModelEntity container = this.feature.getContainer().getContainer();
        if (container instanceof MeshFeature) {
            MeshFeature parent = (MeshFeature)container;
            int[] dims = ((MeshOperation)parent.getOperation()).getSelectionSpec().resolveIndices(this.sDim);
            if (dims.length == 1) {
                return dims[0];
            }
        }

        return -1;
    }

    /**
     * After super runs, a skip returns false. Otherwise hauto and custom are copied from this
     * feature to meshFeature, each only when it differs. Only with custom "off" are the table and
     * any selection also copied, and true returned.
     */
    public boolean preCreateReset(MeshFeature meshFeature, boolean skip) {
        super.preCreateReset(meshFeature, skip);
        if (skip) {
            return false;
        } else {
            double hauto = this.feature.getDouble("hauto");
            if (hauto != meshFeature.getDouble("hauto")) {
                meshFeature.set("hauto", hauto);
            }

            String custom = this.feature.getString("custom");
            if (!custom.equals(meshFeature.getString("custom"))) {
                meshFeature.set("custom", custom);
            }

            if (custom.equals("off")) {
                String table = this.feature.getString("table");
                if (!table.equals(meshFeature.getString("table"))) {
                    meshFeature.set("table", table);
                }

                if (this.feature.hasSelection()) {
                    this.feature.createResetSel(meshFeature, skip);
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
