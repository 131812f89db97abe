/*
 * Mesh operation that points at another mesh sequence through the tag in its "sequence" property,
 * where "none" means no reference. Pre-build checks, work estimates and event wiring all look that
 * sequence up in the model and delegate to its child features. Building the reference itself
 * through doBuild throws. scale searches this feature's own active children for a geometric scale
 * feature, creates one if none is found, and passes it to the sizing carried in the build data.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshFeatureList;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Iterator;

public class MeshReference extends MeshOperation {
    static final SelectionSpec DEFAULT_SETTINGS = new SelectionSpec();

    public MeshReference(MeshOperationID.ID id) {
        super(id);
    }

    public String getDescription() {
        return "Reference";
    }

    public PropSet createPropSet(MeshFeature meshFeature, IUnitConverter converter, int dim) {
        PropSet props = new PropSet("meshimportprop", "Mesh_reference_properties");
        props.setUnitConverter(converter);
        // The only property is the selector for the referred sequence, built for the given
        // dimension.
        props.registerProp(MeshPropertyFactory.createSequenceProperty("sequence", meshFeature, dim));
        return props;
    }

    public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        throw new RuntimeException("bad method");
    }

    /**
     * After its own checks, each child of the referred sequence is checked against the same
     * geometry. Nothing more is done when the tag is "none".
     */
    public void preBuildCheck(GeomSequence geomSequence) {
        super.preBuildCheck(geomSequence);
        String tag = this.feature.getString("sequence");
        if (!tag.equals("none")) {
            MeshSequence referred = this.feature.getModel().mesh(tag);
            referred.feature().forEach((child) -> {
                child.getOperation().preBuildCheck(geomSequence);
            });
        }

    }

    SelectionSpec getSelectionSpec() {
        return DEFAULT_SETTINGS;
    }

    /**
     * Ties the referred sequence's TOUCHED event to this feature, so a change there registers as a
     * permanent modification here. No handler is added while the tag is "none".
     */
    public void addEventHandlers(EventManagerWrapper wrapper, MeshSequence meshSequence, MeshFeature meshFeature) {
        super.addEventHandlers(wrapper, meshSequence, meshFeature);
        String tag = meshFeature.getString("sequence");
        if (!tag.equals("none")) {
            wrapper.addNamedEventHandler(meshFeature.getModel().mesh(tag), "mesh_ref_sequence", meshFeature, NAMED_EVENT.TOUCHED, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[0]);
        }

    }

    public boolean hasSelection() {
        return false;
    }

    /**
     * Throws FlException when the tag is "none" or the referred sequence is imported;
     * getWorkEstimate catches this to mean that there is nothing to count.
     */
    public MeshSequence getReferredSequence(MeshFeature meshFeature) {
        String tag = meshFeature.getString("sequence");
        if (tag.equals("none")) {
            throw new com.zentaria.util.exceptions.FlException("No_sequence_specified");
        } else {
            MeshSequence referred = meshFeature.getModel().mesh(tag);
            if (referred.getType() == MESH_TYPES.IMPORTED) {
                throw new com.zentaria.util.exceptions.FlException("Imported_mesh_is_not_allowed");
            } else {
                return referred;
            }
        }
    }

    /**
     * Reads the resolved reference object from the feature instead of looking the tag up, and
     * applies none of getReferredSequence's checks.
     */
    public MeshSequence getReferenceOrNull() {
        return (MeshSequence)this.feature.getPropertyReference("sequence");
    }

    /**
     * Sets the tag to "none", which every tag check in this class treats as having no reference.
     */
    public void clearReferredSequence(MeshFeature meshFeature) {
        this.feature.set("sequence", "none");
    }

    boolean isSelectionDependent() {
        return true;
    }

    public String[] getAllowedSubOperations() {
        return MeshOperationID.scaleNames;
    }

    /**
     * The nested loops stop at the first active child whose operation ID is the scale name and
     * whose selection is geometric, and apply that child. If the iterator runs out first, a new
     * scale feature is created and applied instead.
     */
    public void scale(MeshFeature meshFeature, MeshBuildData data) {
        MeshSizing sizing = (MeshSizing)data.prop;
        MeshFeatureList list = meshFeature.feature();
        Iterator iterator = list.getActiveList().iterator();

        PropFeature child;
        do {
            do {
                if (!iterator.hasNext()) {
                    // The tag is made unique within the list from the scale short name, so
                    // repeated creation cannot collide with existing tags.
                    String tag = list.uniquetag(MeshOperationID.ID.SCALE.getShortName());
                    sizing.applyGlobalScale(list.create(tag, MeshOperationID.ID.SCALE.getName()));
                    return;
                }

                child = (PropFeature)iterator.next();
            } while(!child.getOperationID().equals(MeshOperationID.ID.SCALE.getName()));
        } while(!child.selection().isGeom());

        sizing.applyGlobalScale((MeshFeature)child);
    }

    /**
     * Sums the estimates of the referred sequence's active children: with two active children
     * estimating 7 and 5 and one inactive child, the result is 12. Without a usable reference the
     * result is 0.
     */
    public double getWorkEstimate() {
        double estimate = 0.0D;
        MeshSequence referred = null;

        try {
            referred = this.getReferredSequence(this.feature);
        } catch (com.zentaria.util.exceptions.FlException ignored) {
            // no usable referred sequence
        }

        if (referred != null) {
            Iterator iterator = referred.feature().iterator();

            while(iterator.hasNext()) {
                PropFeature child = (PropFeature)iterator.next();
                MeshFeature childFeature = (MeshFeature)child;
                if (childFeature.isActive()) {
                    estimate += childFeature.getOperation().getWorkEstimate();
                }
            }

            return estimate;
        } else {
            return estimate;
        }
    }

    public boolean displayAsOneColunmInGUI() {
        return false;
    }
}
