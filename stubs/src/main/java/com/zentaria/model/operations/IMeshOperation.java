// Stand-in for the Zentaria host's mesh operation: what the host's mesh sequence builder calls on a plug-in's operation.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.data.Primitives;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.List;

public interface IMeshOperation extends IOperation {
    /** A problem (error or warning) that an operation keeps for a feature. */
    interface IMeshProblem {
    }

    String getID();

    String getDescription();

    /** Lets the operation make its property set for the feature (the host calls it when it creates the feature). */
    void initialize(MeshSequence sequence, MeshFeature feature);

    PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim);

    /** Registers the feature's event handlers (the host calls it once the feature is created). */
    void addEventHandlers(EventManagerWrapper events, MeshSequence sequence, MeshFeature feature);

    /** An event that a handler of the feature was registered for, with the handler's tag. */
    void handleEvent(EventWrapper event);

    PropSet getPropSet();

    /** Called once the feature is in its sequence and linked to the property set. */
    void postCreateInit(MeshFeature feature);

    boolean hasSelection();

    /** The operations of the feature's child features. */
    String[] getAllowedSubOperations();

    /** The filter of the entities that the feature's selection may hold. */
    ISelectionFilter getSelectionFilter(MeshSequence sequence, MeshFeature feature);

    boolean isAttributeOperation();

    /** Called before a build of the sequence. */
    default void preBuildCheck(GeomSequence seq) {
    }

    /** Lets the operation copy its feature's state to the feature of the same tag in a model being created anew. */
    default boolean preCreateReset(MeshFeature feature, boolean skip) {
        return false;
    }

    /** Releases what the operation holds between builds (nothing by default). */
    default void disposeOperation() {
    }

    /** Attributes that the operation stores with its feature beyond its properties (none by default). */
    default List<NamedPrimitive<String, Primitives>> getExtraAttributes() {
        return new ArrayList<>();
    }

    /** Clears the selections that the operation's build made (before a build, or when the feature is reset). */
    void clearOutputSelections(boolean beforeBuild);

    /** Builds the feature: reads data.mesh (the mesh so far) and leaves the new mesh in data.mesh. */
    void build(MeshBuildData data, MeshSequence sequence, MeshFeature feature, boolean forwardCacheTag, boolean forErrorLog);

    Mesh getMesh();

    /** The sequence whose mesh or features the feature uses (a reference's, a copy's source), or null. */
    default MeshSequence getReferredSequence(MeshFeature feature) {
        return null;
    }

    void addError(MeshFeature feature, FlException fle);

    void addWarning(MeshFeature feature, String source, String msg);

    IMeshProblem[] extractProblems(MeshFeature feature);

    double getWorkEstimate();
}
