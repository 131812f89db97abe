/*
 * Base for mesh operations that record a meshing problem instead of changing the mesh. Building
 * hands back the incoming mesh, and the problem is kept on the feature as a message, an optional
 * point and a problemId attribute on its node. getErrorCoordinates reads the stored point, and
 * addCoordinateProps shows it in the property panel with a center button whose disabled state
 * calls getErrorCoordinates again each time it is checked. createException builds one FlException
 * from this feature's message, the message chain of its first child feature and the entities in
 * its selection.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.data.Primitives;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.ActionButton;
import com.zentaria.nativeutil.properties.ButtonGroupProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropElement;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public abstract class MeshProblemOperation extends MeshOperation implements PropElement {

    public MeshProblemOperation(MeshOperationID.ID id) {
        super(id);
    }

    /**
     * Declared final, so no problem subclass can change the mesh during a build; data.mesh is
     * returned as received.
     */
    public final Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean skipChecks) {
        return data.mesh;
    }

    public void addEventHandlers(EventManagerWrapper wrapper, MeshSequence meshSequence, MeshFeature meshFeature) {
    }

    /**
     * Returns null unless a stored point has exactly sDim values. The operation ID picks the
     * property: "coord" for the "MeshErrorCoord" ID, otherwise "coordinate" if the feature has it.
     * The size is one hundredth of the third geometry dimension entry, so an entry of 40.0 gives
     * 0.4.
     */
    public DimensionSpec getErrorCoordinates() {
        if (this.getID().equals("MeshErrorCoord")) {
            double[] coords = this.feature.getDoubleArray("coord");
            if (coords.length == this.sDim) {
                double size = this.sequence.getGeomDimension()[2] * 1.0E-2D;
                return new DimensionSpec(coords, size);
            }
        } else if (this.feature.hasProperty("coordinate")) {
            double[] coords = this.feature.getDoubleArray("coordinate");
            if (coords.length == this.sDim) {
                double size = this.sequence.getGeomDimension()[2] * 1.0E-2D;
                return new DimensionSpec(coords, size);
            }
        }

        return null;
    }

    public void activate(Property property) {
    }

    public void action(PropValueContext context) {
    }

    /**
     * Matches the name of the ActionButton registered in addCoordinateProps.
     */
    public String getActionName(PropValueContext context) {
        return "Center_at_coordinates";
    }

    public UndoType getUndoType(PropValueContext context) {
        return UndoType.NONE;
    }

    @Override
    public boolean hasImportSelection() {
        // Both conditions are required: a selection alone is not enough unless the owning sequence
        // is of the imported type.
        return this.hasSelection() && this.sequence.getType() == MESH_TYPES.IMPORTED;
    }

    void addCoordinateProps(MeshFeature meshFeature, PropSet props) {
        // Radio choice that defaults to "empty"; the coordinate vector and the center button below
        // are both registered under its "coord" value.
        ChoiceProp coordSwitch = new ChoiceProp("coordswitch", "Show coordinates", "empty", new String[]{"empty", "coord"}, new String[]{"Empty", "Coord"}, new ManyToOneEffect(meshFeature, "coordswitch"));
        coordSwitch.annotate().compact().noLabel().setWidgetType(IAnnotation.WidgetType.RADIO_BUTTONS);
        Property coordinate = new VectorProp("coordinate", "Coordinates", "");
        coordinate.annotate().setWidgetType(IAnnotation.WidgetType.VECTOR_FIELD);
        coordSwitch.registerProp("coord", coordinate);
        ButtonGroupProp centerAt = new ButtonGroupProp("centerat", new PropElement[]{new ActionButton("Center_at_coordinates")});
        centerAt.annotate().setIcon("mesh_zoom_to_error");
        coordSwitch.registerProp("coord", centerAt);
        // Evaluated on demand rather than once, so the button follows later changes to the stored
        // point; only a three-component point leaves it enabled.
        centerAt.annotate().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
            public boolean isDisabled() {
                DimensionSpec coordinates = MeshProblemOperation.this.getErrorCoordinates();
                return coordinates == null || coordinates.values.length != 3;
            }
        });
        props.registerProp(coordSwitch);
    }

    @Override
    public List<NamedPrimitive<String,Primitives>> getExtraAttributes() {
        // The parent's attributes are copied into a new list before adding, so the list returned
        // by super is not modified here.
        ArrayList list = new ArrayList(super.getExtraAttributes());
        list.add(new NamedPrimitive("problemId", Primitives.STRING));
        return list;
    }

    /**
     * The cast assumes problemId was stored as a String, as setCategory does.
     */
    String getCategory() {
        return (String)this.feature.getNode().dGet("problemId");
    }

    void setCategory(String problemId) {
        this.feature.getNode().dSet("problemId", problemId);
    }

    /**
     * When the feature has a generator and at least one child, the first child's exception is
     * built first, recursively, and this feature's message is prepended to it, so outer messages
     * come before inner ones. Otherwise a new exception carries only this feature's message.
     */
    public FlException createException() {
        FlException exception;
        if (this.feature.getFeatureGen() != null && this.feature.getFeature().size() > 0) {
            MeshProblemOperation child = (MeshProblemOperation)((PropFeature)this.feature.getFeature().get(0)).getOperation();
            exception = child.createException();
            exception.prependMessage(this.feature.getString("message"));
        } else {
            exception = new FlException(this.feature.getString("message"));
        }

        // Entities of the selection's dimension are added as parameter pair 0, with the entity
        // type name derived from sDim and that dimension.
        if (this.hasSelection()) {
            int dim = this.feature.selection().getDim();
            int[] entities = this.feature.selection().entities(dim);
            String entityType = MeshOperation.ProblemRecord.entityTypeName(this.sDim, dim);
            String entityList = ParseUtil.formatIntArray(entities);
            exception.addParameterPair(0, entityType, entityList);
        }

        return exception;
    }
}
