// Stand-in for the Zentaria host's geometry operation: what the host's sequence builder calls on a plug-in geometry operation.
package com.zentaria.model.operations;

import com.zentaria.model.applapi.UnitConverter;
import com.zentaria.model.dbimodel.CopyPasteInfo;
import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public interface IGeomOperation extends IOperation {
    /** Where a feature of the operation goes in a sequence. */
    enum InsertionType {
        General, BeforeFinalize, AfterFinalize
    }

    /** What a sequence passes to an operation that makes its property set: dimension, units, kind, defaults. */
    class SequenceInfo {
        public final GeomFeature feature;
        public final int sdim;
        public final IUnitConverter uConv;
        public final UnitConverter uAngleConv;
        public final String angularUnit;
        public final GEOMSEQUENCE_TYPES sequenceType;
        public final String geomRep;
        public final boolean isGeomDefeaturing;
        public final String repairTolType = "auto";
        public final String repairTol = "1.0E-6";
        public final String absRepairTol = "1.0E-6";
        private final boolean workPlane;

        public SequenceInfo(GeomFeature feature, GeomSequence sequence) {
            this.feature = feature;
            this.sdim = sequence == null ? 3 : sequence.getSDim();
            this.uConv = sequence == null ? null : sequence.getUnitConverter();
            this.uAngleConv = sequence == null ? null : sequence.getUnitConverter();
            this.angularUnit = sequence == null ? "deg" : sequence.getAngularUnit();
            this.sequenceType = sequence == null ? GEOMSEQUENCE_TYPES.STANDARD : sequence.getSequenceType();
            this.geomRep = sequence == null ? "zentaria" : sequence.geomRep();
            this.isGeomDefeaturing = false;
            this.workPlane = sequence != null && sequence.isWorkPlane();
        }

        public boolean isWorkPlane() {
            return workPlane;
        }
    }

    /** What a feature's pre-build step made: the feature to build next, the change in feature count, the progress. */
    class PreBuildInfo {
        public final GeomFeature feature;
        public final double progress;

        public PreBuildInfo(GeomFeature feature, int featureCountChange, double progress) {
            this.feature = feature;
            this.progress = progress;
        }
    }

    void initialize(GeomSequence sequence, GeomFeature feature);

    void execute(List<GeomFeatureList> seqFeatLists);

    /** The host's notice that the user changed a property of the feature (fromDefault false). */
    void notifyPropertyChanged(boolean fromDefault, PropValue changedProp);

    /** The host's notice that it brought the feature's input selections to the sequence's state: a problem, or null. */
    FlException postUpdateInputSelection();

    /** The host's property event on the feature (the handler the operation registers on it): a property changed. */
    void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue);

    /** Whether the branch conditions of the If features around the feature switch it on or off. */
    boolean willSwitchActiveState();

    /** Run instead of execute for a feature that is off: its output objects are removed. */
    void executeDisabled();

    /** What the operation does once its new feature is in its list with its property set. */
    void postCreateInit();

    /** Whether the built feature keeps the objects of its removable input selections in the sequence's state. */
    boolean keepsInputs();

    /** The selection properties whose objects the feature consumes unless it keeps its inputs. */
    String[] getRemovableInputPropNames();

    /** The layers of the file the operation imports. */
    String[][] getLayers();

    void importData();

    void importToTable();

    String getTrueOperationId();

    long calcHashKey();

    boolean isLiveLink();

    boolean isWarning();

    boolean automaticMode();

    /** Whether the feature is a group of child features (sub features) that the builder builds before it. */
    boolean allowSubFeatures();

    /** The operations allowed as the feature's child features. */
    String[] getAllowedSubOperations();

    /** The builder's first step, for every feature before a build starts: the change in the feature's work estimate. */
    double initializeBuilding();

    /** The builder's step before building the feature: what it made to build next (a child feature), or null. */
    PreBuildInfo preBuild(double totalWork, double progress);

    double getWorkEstimate();

    double[][] getWorkPlaneMatrix();

    RenderWorkPlane getRenderWorkPlane();

    WorkPlaneFeature getWorkPlaneFeature();

    boolean comesFromFullSelection(GeomObjectSelectionFeature sel);

    String getColor(GeomObjectSelectionFeature selFeature);

    /** Adds what a copy of the feature takes with it (nothing, unless the operation says otherwise). */
    default void collectObjectsToCopy(GeomFeature source, java.util.Collection<PrimitiveModelEntity> objects, CopyPasteInfo info) {
    }

    /** Whether the feature takes part in the sketch's constraint handler. */
    boolean hasCGHData();

    /** Takes what the sketch's constraint handler holds for the feature back into its values and selections. */
    void updateFromCGHandler(CGHandler handler, boolean updateProps, boolean updateSelections, SketchSnapshotData data);

    void updateSymbolPropertiesFromCGHandler(CGHandler handler, SketchSnapshotData data);

    void propagateSelections();

    void propagateSelections(List<? extends GeomObjectSelectionFeature> selections);

    List<GeomObjectSelectionFeature> get2DSelectionsFrom3D(boolean maxEdimSubselection);

    void postDuplicate(GeomFeature original);

    void updateRefsToWorkPlanes(GeomFeature replacementFeature);

    /** The licensed products the feature needs to be built, or null. */
    com.zentaria.util.license.LicenseType[] getRequiredLicense();

    /** Searches the feature's input for the details a defeaturing operation deletes (its detail selection). */
    void find(boolean onlyInit);

    int[] findMatchingPair(int[] ids, int[] ids1, HashMap<Integer, int[]> map, HashMap<Integer, int[]> map1,
            HashMap<Integer, HashSet<Integer>> reverseMap, HashMap<Integer, HashSet<Integer>> reverseMap1,
            HashSet<Integer> used, HashSet<Integer> preferred);
}
