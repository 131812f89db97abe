/*
 * Builds 2D cross sections of 3D geometry in a work plane. Each input object is intersected with a
 * box made from the work plane matrix and then moved into plane coordinates; the inputs are either
 * all objects in the state before the chosen work plane or a user selection. Property setup picks
 * the work plane, the intersect mode and the representation, and changing the work plane resets
 * the input selection and copies that sequence's representation. A hash of the work plane, the
 * input feature cache tags and the unit scale decides rebuilds. After a build, association IDs
 * split into two halves let visible 3D selections before the work plane be mapped onto 2D output
 * selections of category 7.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.AbstractSelection;
import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.AllowedLastFeatureSelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OpCrossSection extends GeometryOperation implements SideEffect {
    private static final String INPUT_PROP = "input";
    private static final String OBJECTS_PROP = "Objects_to_intersect";

    /**
     * Holds a reference to a work plane feature as "sequenceTag/featureTag", or "none";
     * getWorkPlaneFeature parses it.
     */
    private static final String WORKPLANE_PROP2 = "workplane";
    private static final String WORKPLANE_LABEL = "Work_plane";

    private static final String INTERSECT_PROP = "intersect";
    private static final String INTERSECT_LABEL = "Intersect";

    private static final String REPAIR_TOL_PROP = "repairtoltype";

    /**
     * Hidden property that chooses the geometry representation passed to the native intersection;
     * activate, setGeomRep2D and postCreateInit copy it from the work plane's sequence.
     */
    private static final String GEOM_REP_PROP     = "geomrep";
    private static final String REPRESENTATION_LABEL = "#Representation";

    /**
     * On/off switch that makes 2D selections from 3D selections; the companion "show" property
     * controls whether those selections appear in physics.
     */
    private static final String SELF_FROM_3D_PROP       = "selfrom3d";
    private static final String SELF_FROM_3D_SHOW_PROP  = "selfrom3dshow";

    private static final String SELECTED_VALUE = "selected";
    private static final String SELECTED_LABEL = "Selected_objects";

    private static final String ALL_VALUE = "all";
    private static final String ALL_LABEL = "All_objects";

    private static final String CAD_PS_VALUE = "cadps";
    private static final String CAD_LABEL    = "CAD Import Module geometry";

    private static final String ZENTARIA_VALUE = "zentaria";
    private static final String ZENTARIA_LABEL = "ZENTARIA geometry";

    // Category of the 2D selections created from 3D selections
    private static final int CAT_FROM_3D = 7;

    /**
     * Only forwards the tag; all properties are created later in createPropSet and
     * addOperationProps.
     */
    public OpCrossSection(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo geomSequenceInfo) {
        // The work plane reference is only offered outside a work plane sequence, because inside
        // one the work plane is the sequence's own container.
        PropSet props = super.createPropSet(geomSequenceInfo);

        // Workplane CheckList
        if (!geomSequenceInfo.isWorkPlane()) {
            // Starts with only "none" as a choice; the WorkPlaneReference supplies the real work
            // plane entries, and postCreateInit later reads them back as allowed values.
            String[] choices  = new String[] {"none"};
            String[] nameList = new String[] {"None"};
            PropChoices workPlanelist = new PropChoices(choices, nameList);
            StringProp workPlaneChoicesProp = new StringProp(WORKPLANE_PROP2, WORKPLANE_LABEL, "none", workPlanelist);
            // When the sequence is null the reference is built without a model.
            WorkPlaneReference workPlaneReference = new WorkPlaneReference(geomSequence != null ? geomSequence.getModel() : null, feature, "none");
            ReferenceProperty workPlaneProp = new ReferenceProperty(WORKPLANE_PROP2, WORKPLANE_LABEL, workPlaneReference);
            ReferenceChoiceProp referencePropertyProp = new ReferenceChoiceProp(workPlaneProp);
            referencePropertyProp.setChoices(workPlaneChoicesProp);
            // Registration order matters: SelectionResetListener first resets the input selection,
            // then this.activate copies the new work plane's representation.
            referencePropertyProp.addSideEffect(new SelectionResetListener(feature));
            referencePropertyProp.addSideEffect(this);
            props.registerProp(referencePropertyProp);
        }

        // Intersection type
        ChoiceProp intersParam = new ChoiceProp(INTERSECT_PROP, INTERSECT_LABEL, ALL_VALUE, new String[] {ALL_VALUE, SELECTED_VALUE },
                new String[] { ALL_LABEL, SELECTED_LABEL });
        // Defaults to intersecting all objects; the input selection below is only attached under
        // the "selected" choice.
        props.registerProp(intersParam);

        // Intersect selected geometric objects
        Property inputList = new SelectionProperty(INPUT_PROP, OBJECTS_PROP, new AllowedLastFeatureSelectionFilter(feature));

        // The filter limits picking to objects allowed by the last feature, and getInputObjects
        // only reads this selection when "selected" is chosen.
        inputList.annotate().selectionInput();
        intersParam.registerProp(SELECTED_VALUE, inputList);

        props.registerProp(createRepairTolProp(geomSequenceInfo));

        PropChoices geomRepList = new PropChoices(new String[]{ZENTARIA_VALUE, CAD_PS_VALUE},
                new String[]{ZENTARIA_LABEL, CAD_LABEL});
        // Defaults to the sequence's own representation so a cross section built before any work
        // plane change matches its sequence.
        Property geomRep = new StringProp(GEOM_REP_PROP, REPRESENTATION_LABEL, geomSequenceInfo.geomRep, geomRepList);
        geomRep.annotate().hidden();
        props.registerProp(geomRep);

        // Stores the last calcExtraInputKey value as a decimal string; "0" matches the key
        // returned when no active work plane exists, so a fresh feature sees no extra-input
        // change.
        Property extraInputKey = new StringProp("extrainputkey", "Extra input key", "0");
        extraInputKey.annotate().hidden().internal();

        props.registerProp(extraInputKey);
        return props;
    }

    @Override
    protected void addOperationProps(PropSet props, IGeomOperation.SequenceInfo geomSeqInfo) {
        // Output Selections
        SideEffect updateSelectionsSE = new SideEffect() {
            @Override
            public void activate(Property property) {
                // The initializing check keeps selection rebuilding out of property loading;
                // otherwise each loaded value would regenerate and propagate the 2D selections.
                if(!feature.isInitializing()) {
                    // Passing false only creates missing 2D selections without renaming existing
                    // ones.
                    feature.updateOutputSelections(get2DSelectionsFrom3D(false), CAT_FROM_3D);
                    propagateSelections();
                }
            }
        };

        // Outside a work plane sequence the switch is an on/off choice with a nested "Show in
        // physics" flag; inside one it is a plain boolean without that flag.
        if (!geomSeqInfo.isWorkPlane()) {
            ChoiceProp selectionsFrom3D = new OnOffProp(SELF_FROM_3D_PROP, "Selections_from_3D", "off");
            selectionsFrom3D.addSideEffect(updateSelectionsSE);
            selectionsFrom3D.annotate().outputSelection();

            props.registerProp(selectionsFrom3D);

            BooleanProp showInPhysics = new BooleanProp(SELF_FROM_3D_SHOW_PROP, "Show_in_physics", true);
            showInPhysics.addSideEffect(new SideEffect() {
                @Override
                public void activate(Property property) {
                    if (!feature.isInitializing()) {
                        propagateSelections(); // Select items in physics
                    }
                }
            });
            showInPhysics.annotate().outputSelection();
            selectionsFrom3D.registerProp("on", showInPhysics);
        } else {
            BooleanProp selectionsFrom3D = new BooleanProp(SELF_FROM_3D_PROP, "Selections_from_3D", false);
            selectionsFrom3D.addSideEffect(updateSelectionsSE);
            selectionsFrom3D.annotate().outputSelection();
            props.registerProp(selectionsFrom3D);
        }
    }

    @Override
    protected void addSelectionsOfResultProps(ArrayList<String> listOfResultProps) {
        // Marks the selections-from-3D switch as a property whose change affects the result
        // selections.
        listOfResultProps.add(SELF_FROM_3D_PROP);
    }

    @Override
    public void activate(Property property) {
        // Reacts only to the work plane property and copies that work plane sequence's
        // representation into the hidden representation property; a null work plane ("none" or a
        // malformed tag) leaves it unchanged.
        if (WORKPLANE_PROP2.equals(property.getName())) { // Workplane
            WorkPlaneFeature workPlane = getWorkPlaneFeature();
            if(workPlane != null)
                feature.set(GEOM_REP_PROP, workPlane.getSequence().geomRep());
        }
    }

    @Override
    public void postCreateInit() {
        if (!geomSequence.isWorkPlane()) {
            CheckList workplaneProp = (CheckList) propSet.getCheck(WORKPLANE_PROP2);
            // Picks a default work plane from the allowed values: with one value index 0 is used,
            // otherwise index numWP-2, e.g. index 1 when three values are allowed.
            String[] workplanes = workplaneProp.getAllowedValues();
            int numWP = workplanes.length;
            if (numWP > 0) {
                int id = (numWP == 1) ? 0 : numWP-2;  // picks last work plane (not none)
                feature.set(WORKPLANE_PROP2, workplanes[id]);
            }
        } else {
            // Inside a work plane sequence the work plane is fixed, so only the representation
            // needs copying.
            WorkPlaneFeature workPlane = getWorkPlaneFeature();
            if(workPlane != null)
                feature.set(GEOM_REP_PROP, workPlane.getSequence().geomRep());
        }

        // Reserves a new ID in the native manager before base initialization.
        geomSequence.geomManagerNative().getNewID();
        super.postCreateInit();
    }

    @Override
    public KeepType getKeepInputObjectsType() {
        // Input objects are always kept, so the cross section never consumes the 3D geometry it
        // reads.
        return KeepType.YES;
    }

    @Override
    public boolean hasInputSelections() {
        return true;
    }

    @Override
    public void setGeomRep2D(GeomSequence seq) {
        WorkPlaneFeature workPlane = getWorkPlaneFeature();
        // Copies the representation only when the changed sequence is the one holding the
        // referenced work plane; other sequences are ignored.
        if (workPlane != null && workPlane.getSequence() == seq) {
            feature.set(GEOM_REP_PROP, seq.geomRep());
        }
    }

    @Override
    public boolean ignoreSelectionInStatusUpdate(boolean status) {
        return true;
    }

    @Override
    public void addEventHandlers(EventManagerWrapper event) {
        super.addEventHandlers(event);
        // Listens to the current work plane's sequence for unit changes; handlePropertyEvent moves
        // this listener when the reference changes.
        addWorkPlaneEventHandler(getWorkPlaneFeature());
        if(!geomSequence.isWorkPlane()) {
            // A unit change in this sequence's destination is recorded permanently as a lengthUnit
            // modification, since it changes the scale factor used in doExecute and the
            // extra-input key.
            new EventManagerWrapper(feature).addAttributeEventHandler(geomSequence, "dest_unit_changed",
                    feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
        }
    }

    @Override
    public void handlePropertyEvent(EventWrapper wrapper, Object oldValue, Object newValue) {
        super.handlePropertyEvent(wrapper, oldValue, newValue);
        if (WORKPLANE_PROP2.equals(wrapper.getPropName())) {
            // Old and new values are cast to WorkPlaneFeature, so the listener is removed from the
            // previously referenced plane before being added to the new one; either may be null
            // and is then skipped.
            removeWorkPlaneEventHandler((WorkPlaneFeature) oldValue);
            addWorkPlaneEventHandler((WorkPlaneFeature) newValue);
        }
    }

    @Override
    public void handleEntityEvent(EventWrapper eventWrapper) {
        super.handleEntityEvent(eventWrapper);
        String tag = eventWrapper.getTag();
        if (tag.equals("source_unit_changed") || tag.equals("dest_unit_changed")) {
            // Either unit change alters the scale factor that calcExtraInputKey hashes, so the
            // feature's status is refreshed through the extra-input path.
            feature.updateStatusDueToExtraInput();
        }
    }

    private void addWorkPlaneEventHandler(WorkPlaneFeature workPlane) {
        // Skipped when the work plane's geometry is this sequence itself, since no cross-sequence
        // unit scaling applies there.
        if(workPlane == null || workPlane.geom() == geomSequence)
            return;
        // Registered as volatile, unlike the permanent listener on this sequence in
        // addEventHandlers.
        new EventManagerWrapper(feature).addAttributeEventHandler(workPlane.getSequence(), "source_unit_changed",
                feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
    }

    private void removeWorkPlaneEventHandler(WorkPlaneFeature workPlane) {
        if(workPlane == null || workPlane.geom() == geomSequence)
            return;
        new EventManagerWrapper(feature).removeAttributeEventHandler(workPlane.getSequence(), "source_unit_changed",
                feature, "lengthUnit", MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
    }

    @Override
    public Geom[] doExecute(final Geom[] iemptyGeom, ArrayList<String> oLabel,
                            ArrayList<Integer> oDim, ArrayList<String> oTags) {

        // Validates the work plane first; it throws if none is set, if the operation is not a
        // WorkPlane, or if the plane is inactive.
        final WorkPlaneFeature workPlane = usesImportedCache();
        GeomObject[] inputObjs = getInputObjects(workPlane);

        final int num = inputObjs.length;
        // No inputs yields an empty result before any matrix or tag work, and before the rebuild
        // warning check.
        if (num == 0)
            return new Geom[0];

        double[][] wrkpln4x4 = workPlane.getWorkPlaneMatrix();

        // Each output tag is the feature tag plus the input object's label, e.g. "cs1.blk1", in
        // input order.
        for (int ind = 0; ind < num; ind++)
            oTags.add(feature.tag() + "." + inputObjs[ind].getLabel());

        // Depending on the imported geometry
        if (feature.isBuilt()) {
            List<GeomObject> importedGeom = feature.getImportedGeom();
            // Reuses the stored imported geometry only when its count matches the current inputs;
            // any mismatch falls through to a full intersection.
            if (importedGeom.size() == num) {
                Geom[] oParts = new Geom[num];
                for (int ind = 0; ind < num; ind++) {
                    oParts[ind] = importedGeom.get(ind).getGeom();
                }
                // Even on reuse, the preceding-rebuild warning is still checked.
                postTrivialBuild();
                return oParts;
            }
        }

        // get repair parameters
        final GeomBuildOptions opt = new GeomBuildOptions();
        writeRepairTolerance(opt);

        // Read once here and captured by the task, which applies it per object.
        final String geomRep = feature.getString(GEOM_REP_PROP);

        // Execute

        final boolean[] isFromCAD = new boolean[num];

        final Geom[][] geomCross = new Geom[num][2];  /* First is cross, second is original. */
        for(int objIdx = 0; objIdx < num; objIdx++){
            // Objects whose feature comes from CadOpConvertToZENTARIA are flagged so that they are
            // intersected with the ZENTARIA representation whatever is selected.
            isFromCAD[objIdx] = inputObjs[objIdx].getFeature().getOperation() instanceof CadOpConvertToZENTARIA;
            geomCross[objIdx][1] = inputObjs[objIdx].getGeom();
            // A null geometry means the 3D object before the work plane was not built, so the
            // build stops with a message naming that object.
            if(geomCross[objIdx][1] == null) {
                FlException ex = new FlException("Missing_geometry_object");
                ex.addParameterPair("Object", inputObjs[objIdx].getLabel());
                ex.appendMessage("Build_the_feature_preceding_the_work_plane");
                throw ex;
            }
            // Slot 0 gets a box around the object placed by the work plane matrix; intersecting it
            // with slot 1 yields the cut.
            geomCross[objIdx][0] = OpPartition.makeBoxGeom(geomCross[objIdx][1], wrkpln4x4);
        }

        // Runs after all geometries are confirmed present, so the warning is only added when the
        // build can proceed.
        checkPrecedingRebuild(workPlane);

        final GeomBuildOptions wrkplnOpt = new GeomBuildOptions();
        wrkplnOpt.setMatrix("wrkpln", wrkpln4x4);

        final Geom[] rgRet = new Geom[num];
        // The task runs with dimension 3 because the intersection happens in 3D; only toWorkPlane
        // reduces each result to plane coordinates.
        GeomTask task = new GeomTask(iemptyGeom, 3, opt) {
            @Override
            protected void doRun() throws FlException {
                for (int i = 0; i < rgRet.length; i++) {
                    // The shared options object is rewritten for each object, so the
                    // representation is set right before each intersect call.
                    options.setString(GEOM_REP_PROP, isFromCAD[i] ? ZENTARIA_VALUE : geomRep);
                    Geom3 rgTmp = (Geom3) Geom.intersect(geomCross[i], dimension, options, results, this);
                    rgRet[i] = Geom3.toWorkPlane(rgTmp, wrkplnOpt);
                }
            }
        };
        task.run();
        task.addWarnings(feature);
        // Association IDs from the task results are recorded before any scaling.
        buildOutputAssocIds(task.getResults());

        // Scaling applies only when the work plane lives in another sequence; both plane axes get
        // the same factor, e.g. a factor of 1000 turns a 0.001 edge into 1.0.
        if(geomSequence != workPlane.geom()) {
            double scaleFactor = GeomSequenceUtil.getScaleFactor(geomSequence, workPlane.getSequence());
            if(scaleFactor != 1.0) {
                double[] scaleFactors = ArrayUtil.fill(2, scaleFactor);
                double[] tmpScale = new double[2];
                for(int i = 0; i < rgRet.length; i++)
                    rgRet[i].scale(scaleFactors, tmpScale);
            }
        }
        return rgRet;
    }

    @Override
    protected boolean storesImported(boolean keepInputObjects) {
        // Imported geometry is stored exactly when inputs are kept, which getKeepInputObjectsType
        // always requests.
        return keepInputObjects;
    }

    private void checkPrecedingRebuild(WorkPlaneFeature workPlane) {
        GeomSequence workPlSeq = workPlane.getSequence();
        // Checks that the work plane's sequence is built up to the feature just before the plane;
        // if not, the cut may use stale 3D objects.
        if (!workPlSeq.isBuiltUpTo(workPlSeq.getFeatureLinear().index(workPlane.tag()) - 1)) {
            // Any existing problem, not only a previous warning, blocks adding this warning, so it
            // is never duplicated.
            if (feature.problem().size() > 0)
                return;
            String warningTag = feature.problem().uniquetag("warning");
            GeomProblemFeature warning = (GeomProblemFeature) feature.problem().create(warningTag, "GeomWarning");
            warning.set("message", "3D_objects_preceding_work_plane_need_rebuild");
        }
    }

    @Override
    protected void afterExecute(Geom[] iemptyGeom, Geom[] oBuildGeom,
                                             ArrayList<String> oLabel) {
        super.afterExecute(iemptyGeom, oBuildGeom, oLabel);
        // Refreshes every mapped 2D selection once the new association IDs are stored; the list is
        // empty when selections from 3D are off.
        for (GeomObjectSelectionFeature selOut : getOutputSelAssocIds()) {
            update2DSelection(selOut);
        }
    }

    public GeomObjectSelection getSelection() {
        String intersectParam = feature.getString(INTERSECT_PROP);
        // A null or "all" intersect mode yields null, which tells getInputObjects to take every
        // object in the state before the work plane.
        if (intersectParam == null || intersectParam.equals(ALL_VALUE))
            return null;

        return feature.selection(INPUT_PROP);
    }

    public GeomObjectSelection getSelectionFor(WorkPlaneFeature wp) {
        String workPlaneName = feature.getString(WORKPLANE_PROP2);
        // Returns the input selection only for the work plane this feature references; other work
        // planes get null.
        if (!workPlaneName.equals(WorkPlaneReference.getTag(wp))) // Don't include input selection
            return null;
        return getSelection();
    }

    @Override
    protected boolean shouldWarnEmptyObjects() {
        return false;
    }

    @Override
    protected Geom[] collectInputGeoms(ArrayList<String> oLabels, ArrayList<Integer> oDim, ArrayList<int[]> oAssoc) throws FlException {
        // Returns an empty array because doExecute collects its inputs itself.
        return new Geom[0]; // Not called, overriding doExecute
    }

    @Override
    public int[][] createOutputAssoc(Geom[] oBuildGeom, int[][] oAssoc,
                                     List<GeomFeatureList> extraSequenceFLists) {
        // Past feature lists are accepted only inside a work plane sequence; elsewhere they stop
        // the build.
        if (extraSequenceFLists.size() > 0 && !geomSequence.isWorkPlane())
            throw new RuntimeException("Internal error in geometry.");

        int numOut = oBuildGeom.length;

        GeomObject[] inputObjs = getInputObjects(usesImportedCache());
        // The outputs line up one-to-one with the input objects, in the same order doExecute used.
        assert inputObjs.length == numOut;

        int[][] rgInputAssocIDs = new int[numOut][];
        for(int i = 0; i < numOut; i++)
            rgInputAssocIDs[i] = inputObjs[i].getAssocID();

        final int numOuts = numOut; // how many outputs
        int[][] rgAssocID = new int[numOuts][];
        int[][] rgExtraAssocID1 = new int[numOuts][];
        int[][] rgExtraAssocID2 = new int[numOuts][];
        int opId = feature.getId();
        long opCacheTag = feature.getCacheTag();
        // The 64-bit cache tag is split in two: e.g. 0x0000000200000005 gives low 5 and high 2, so
        // an object with birth tag 10 gets geomBirthTag 15 and assoc ID {opId, i, 2, 15}.
        int opCacheTagLow = (int) opCacheTag;
        int opCacheTagHigh = (int) (opCacheTag >> 32);
        for (int iPartition = 0; iPartition < numOuts; iPartition++) {
            int geomBirthTag = opCacheTagLow + oBuildGeom[iPartition].getBirthTag();

            rgAssocID[iPartition] = new int[] {opId, iPartition, opCacheTagHigh,
                    geomBirthTag};
            // The two extra sets use opId+1; set 1 uses indices 0..numOut-1 and set 2 uses
            // numOut..2*numOut-1, e.g. 3..5 for three outputs.
            rgExtraAssocID1[iPartition] = new int[] {opId + 1, iPartition, opCacheTagHigh,
                    geomBirthTag };
            rgExtraAssocID2[iPartition] = new int[] {opId + 1, iPartition + numOut, opCacheTagHigh,
                    geomBirthTag };
        }
        // Associations go into the current native manager first, then into each past state's
        // manager with its matching feature.
        registerAssociations(oBuildGeom, rgAssocID,
                rgInputAssocIDs, rgExtraAssocID1, rgExtraAssocID2,
                geomSequence.geomManagerNative().getGeomManagerNewVersion(), feature);

        for (GeomFeatureList pastState : extraSequenceFLists) {
            GeomFeature correspondingPastOp = pastState.getCorrespondingFeature(feature);
            registerAssociations(oBuildGeom, rgAssocID,
                    rgInputAssocIDs, rgExtraAssocID1, rgExtraAssocID2,
                    pastState.getGeomManager(), correspondingPastOp);
        }

        // Set 1 is stored in the first half and set 2 in the second half; registerAssociations and
        // update2DSelection depend on this layout when they split at length/2.
        int[][] rgExtraAssocID = ArrayUtil.concat(new int[][][] {rgExtraAssocID1, rgExtraAssocID2});
        feature.setExtraAssocIDs(rgExtraAssocID);

        return rgAssocID;
    }

    private void registerAssociations(Geom[] oBuildGeom, int[][] rgAssocID,
                                      int[][] rgInputAssocIDs, int[][] rgExtraAssocID1, int[][] rgExtraAssocID2,
                                      GeomManager inputGeomManagerNative, GeomFeature correspondingPastOp) {
        // Without a past feature or stored IDs, shift is 0, so both past halves are empty and the
        // loop below never reads the null past output list.
        int[][] pastRgExtraAssocIDs = correspondingPastOp != null ? correspondingPastOp.getExtraAssocIDs() : null;
        if (pastRgExtraAssocIDs == null)
            pastRgExtraAssocIDs = new int[0][];
        int shift = pastRgExtraAssocIDs.length / 2;
        // Splits the past IDs with the same half-and-half layout createOutputAssoc stores, e.g.
        // six rows give rows 0..2 and 3..5.
        int[][] pastRgExtraAssocID1 = ArrayUtil.subArray(pastRgExtraAssocIDs, 0, shift);
        int[][] pastRgExtraAssocID2 = ArrayUtil.subArray(pastRgExtraAssocIDs, shift, 2 * shift);

        GeomObjectList pastRgOutput = correspondingPastOp != null ? correspondingPastOp.getGeom() : null;
        Geom[] rgExtraObj2 = new Geom[shift];
        int[][] rgExtraAssocID2Parent = new int[shift][];
        // Takes the first shift past output objects with their assoc IDs as the parents of extra
        // set 2.
        for (int j = 0; j < shift; j++) {
            rgExtraObj2[j] = pastRgOutput.get(j).getGeom();
            rgExtraAssocID2Parent[j] = pastRgOutput.get(j).getAssocID();
        }

        inputGeomManagerNative.addAssociations(oBuildGeom, rgAssocID, rgInputAssocIDs,
                rgExtraAssocID1, rgExtraAssocID2, rgExtraObj2, rgExtraAssocID2Parent, pastRgExtraAssocID1,
                pastRgExtraAssocID2);
    }

    @Override
    public boolean hasExtraInput() {
        return true;
    }

    @Override
    public boolean extraInputHasChanged() {
        // Compares the stored decimal key with a freshly computed one; parseLong throws if the
        // stored string is not a valid long.
        if (Long.parseLong(feature.getString("extrainputkey")) != calcExtraInputKey())
            return true;
        return false;
    }

    @Override
    public void saveExtraInputKey() {
        feature.set("extrainputkey", String.valueOf(calcExtraInputKey()));
    }

    // Hash of the work plane, the input objects and the length unit scaling
    @Override
    public long calcExtraInputKey() {
        // Returns 0 when no active work plane exists, which matches the hidden property's default
        // "0".
        WorkPlaneFeature workPlaneFeature = getWorkPlaneFeature();
        if (workPlaneFeature == null || !workPlaneFeature.isActive())
            return 0L;
        long key = ((WorkPlane) workPlaneFeature.getOperation()).computeCacheKey(false);
        GeomObject[] inputObjs = getInputObjects(workPlaneFeature);
        for (GeomObject inputObj : inputObjs) {
            GeomFeature inputFeature = inputObj.getFeature();
            // Each input's cache tag is mixed in order, e.g. plane key 5 and one input tag 3 give
            // 997*5+3 = 4988; long overflow only wraps the hash.
            if (inputFeature != null)
                key = 997L * key + inputFeature.getCacheTag();
        }
        // The unit scale factor's bit pattern is hashed only across sequences, so unit changes
        // there alter the key.
        if (geomSequence != workPlaneFeature.geom()) {
            key = 10357L * key
                    + Double.doubleToLongBits(GeomSequenceUtil.getScaleFactor(geomSequence, workPlaneFeature.getSequence()));
        }
        return key;
    }

    @Override
    protected long getExtraCacheKey() {
        return calcExtraInputKey();
    }

    @Override
    public double getWorkEstimate() {
        return 5;
    }

    @Override
    public GeomObjectSelectionFeature get2DSelection(GeomObjectSelectionFeature iSel3D, boolean createIfMissing) {
        // The output tag is derived from this feature's tag, the 3D selection's tag and its
        // dimension, so each 3D selection maps to exactly one 2D selection.
        String outputSel = GeomSequenceUtil.get2DSelectionFullTag(feature.tag(), iSel3D.tag(), iSel3D.getDim());

        GeomObjectSelectionFeatureList selections = feature.getSequence().selection();
        int outputIdx = selections.index(outputSel);
        if (outputIdx >= 0)
            return (GeomObjectSelectionFeature) selections.get(outputIdx);

        if (createIfMissing) {
            // A new selection takes the 3D label and category 7; update2DSelection then fills it
            // through another call to this method.
            GeomObjectSelectionFeature newOutput = feature.getCreateObjectSelection(outputSel);
            newOutput.setEntityName(iSel3D.label());
            newOutput.setCategory(CAT_FROM_3D);
            update2DSelection(iSel3D);
            return newOutput;
        }
        return null;
    }

    private List<GeomObjectSelectionFeature> getOutputSelAssocIds() {
        List<GeomObjectSelectionFeature> result = new ArrayList<GeomObjectSelectionFeature>();
        // Empty when the switch is off or no work plane is referenced, so afterExecute updates
        // nothing.
        if(!feature.getBoolean(SELF_FROM_3D_PROP))
            return result;

        WorkPlaneFeature plane = getWorkPlaneFeature();
        if(plane == null)
            return result;

        GeomSequence precedingSeq = plane.getSequence();
        GeomObjectSelectionFeatureList precedingSelections = precedingSeq.selection();
        for (Iterator iterator = precedingSelections.iterator(); iterator.hasNext();) {
            GeomObjectSelectionFeature sel = (GeomObjectSelectionFeature) iterator.next();
            // From the work plane's sequence only visible cumulative selections count; point
            // selections (dim 0) are skipped because they have no 2D counterpart.
            if (!(sel instanceof CumulativeSelection) || !sel.isVisible() || sel.getDim() == 0)
                continue;

            result.add(sel);
        }

        LinearGeomFeatureList precedingFeatureLinear = precedingSeq.getFeatureLinear();
        int precedingWorkPlaneIdx = precedingFeatureLinear.index(plane.tag());
        // Then adds the visible non-point output selections of in-model features before the work
        // plane, in linear order.
        for (int featureIdx = 0; featureIdx < precedingWorkPlaneIdx; featureIdx++) {
            GeomFeature precedingFeature = precedingFeatureLinear.get(featureIdx);
            if (!precedingFeature.isInModel())
                continue;
            for (GeomObjectSelectionFeature selLocal : (List<GeomObjectSelectionFeature>) (List) precedingFeature.getOutputSelection()) {
                if (selLocal.isVisible() && selLocal.getDim() != 0)
                    result.add(selLocal);
            }
        }
        return result;
    }

    @Override
    public List<GeomObjectSelectionFeature> get2DSelectionsFrom3D(boolean createIfNeeded) {
        List<GeomObjectSelectionFeature> inputSels3D = getOutputSelAssocIds();
        List<GeomObjectSelectionFeature> outSels2D = new ArrayList<GeomObjectSelectionFeature>();
        for(GeomObjectSelectionFeature sel3D : inputSels3D) {
            // Always creates missing selections, so out is never null here.
            GeomObjectSelectionFeature out = get2DSelection(sel3D, true);
            // Only when asked are existing selections renamed to match the current 3D label.
            if (createIfNeeded) {
                String outputSelLabel = sel3D.label();
                if (!outputSelLabel.equals(out.getEntityName())) {
                    out.setEntityName(outputSelLabel);
                }
            }
            outSels2D.add(out);
        }
        return outSels2D;
    }

    @Override
    public void update2DSelection(GeomObjectSelectionFeature iSel3D) {
        int dim = iSel3D.getDim();
        GeomObjectSelectionFeature outSelFeature = get2DSelection(iSel3D, true);
        if (outSelFeature == null)
            throw new FlException("2D Selection not created!");


        // dim -1 gets an object-level init; otherwise the 2D selection is one dimension lower,
        // e.g. a 3D domain selection (dim 3) becomes dim 2; point selections are rejected.
        if (dim == -1) {
            outSelFeature.init();
        } else if (dim != 0) {
            outSelFeature.init(dim - 1);
        } else {
            throw new FlException("3D point selection is invalid");
        }

        final int[][] rgExtraAssocIDs = feature.getExtraAssocIDs();
        // Before the first build no extra IDs exist, so the selection stays as init left it.
        if (rgExtraAssocIDs == null)
            return;

        final int shift = rgExtraAssocIDs.length / 2;
        // Only the second half (extra set 2, indices numOut onward) maps 3D entities into the cut.
        int[][] extraAssocID2 = ArrayUtil.subArray(rgExtraAssocIDs, shift, rgExtraAssocIDs.length);

        WorkPlaneFeature workPlaneFeature = getWorkPlaneFeature();
        GeomSequence precedingSeq = workPlaneFeature.getSequence();
        // Mapping is done against the state just before the work plane, the same state that
        // supplied the input objects.
        String precedingUniqueTag = precedingSeq.getPreceding(workPlaneFeature.tag());

        if (dim == -1) {
            // Object-level selections are turned into IDs that index this feature's object names.
            int[] selObjIDs = iSel3D.getMappedObjects2(precedingUniqueTag, extraAssocID2);
            Object out = ArrayUtil.select(feature.objectNames(), selObjIDs);
            outSelFeature.set((String[]) out);
        } else {
            int[][] mappedSel = iSel3D.getMappedSelection2(precedingUniqueTag, extraAssocID2); // The order follows the order of cross
            outSelFeature.set(feature.objectNames(), mappedSel);
        }
    }

    @Override
    public void updateVisibleFlag(GeomObjectSelectionFeature sel) {
        // Selections made from 3D are always visible; other categories use the base rule.
        if (sel.getCategory() == CAT_FROM_3D)
            sel.setVisible(true);
        else
            super.updateVisibleFlag(sel);
    }

    @Override
    public boolean isShowSelection(GeomObjectSelectionFeature sel) {
        // Inside a work plane sequence, selections made from 3D are never shown.
        if (sel.getCategory() == CAT_FROM_3D && geomSequence.isWorkPlane())
            return false;
        return super.isShowSelection(sel);
    }

    @Override
    public String getSelShowProperty(GeomObjectSelectionFeature sel) {
        // Selections made from 3D are shown or hidden by the "Show in physics" flag.
        if (sel.getCategory() == CAT_FROM_3D)
            return SELF_FROM_3D_SHOW_PROP;
        return super.getSelShowProperty(sel);
    }

    @Override
    public boolean comesFromFullSelection(GeomObjectSelectionFeature sel) {
        // Every other category counts as coming from a full selection.
        if (sel.getCategory() == CAT_FROM_3D)
            return false;
        return true;
    }

    @Override
    public String getSingleObjectName() {
        return null;
    }

    @Override
    public void postTrivialBuild() {
        // Validates the work plane before checking for a needed rebuild, so a trivial build still
        // fails without an active work plane.
        checkPrecedingRebuild(usesImportedCache());
    }

    private GeomObject[] getInputObjects(WorkPlaneFeature optWorkPlane) {
        GeomObjectSelection selection = getSelection();
        // With no selection every object in the state before the work plane is used; otherwise
        // only the selected objects from that state, in selection order.
        if (selection == null)
            return optWorkPlane.getSequence().getObjectsInPrecedingState(optWorkPlane.getTag());
        java.util.List<GeomObject> selectionObjs = selection.getGeomObjectsInPrecedingState(optWorkPlane.getTag());
        return selectionObjs.toArray(new GeomObject[selectionObjs.size()]);
    }

    /**
     * The function returns properties that can effect render work plane.
     */
    @Override
    public String[] getPropsAffectingRenderWorkPlane() {
        // Null inside a work plane sequence, where the work plane is fixed; otherwise only the
        // work plane reference changes the render plane.
        if(geomSequence.isWorkPlane())
            return null;
        return new String[] {WORKPLANE_PROP2};
    }

    @Override
    public RenderWorkPlane getRenderWorkPlane() {
        WorkPlaneFeature workPlaneFeature = getWorkPlaneFeature();
        // No render plane when the reference is unset or the work plane feature is not in the
        // model.
        if(workPlaneFeature == null || !workPlaneFeature.isInModel())
            return null;
        return workPlaneFeature.getOperation().getRenderWorkPlane();
    }

    @Override
    public WorkPlaneFeature getWorkPlaneFeature() {
        // Inside a work plane sequence the container is the work plane, ignoring the property.
        if (geomSequence.isWorkPlane())
            return (WorkPlaneFeature) geomSequence.getContainer();

        String workPlaneTag = feature.getString(WORKPLANE_PROP2);
        if (workPlaneTag == null || workPlaneTag.equals("none")) return null;
        String[] wlElems = workPlaneTag.split("/");
        // Any tag not made of exactly two parts gives null, e.g. "geom1/wp1" resolves to feature
        // "wp1" of sequence "geom1".
        if (wlElems.length != 2) return null;
        return (WorkPlaneFeature) geomSequence.getModel().geom(wlElems[0]).feature(wlElems[1]);
    }

    private WorkPlaneFeature usesImportedCache() {
        // Separates the checks so an unset plane, a wrong operation type and an inactive plane
        // each get their own error.
        if (!geomSequence.isWorkPlane() && feature.getString(WORKPLANE_PROP2).equals("none"))
            throw new FlException("No_work_plane_selected");
        WorkPlaneFeature workPlaneFeature = getWorkPlaneFeature();
        if (workPlaneFeature == null || !(workPlaneFeature.getOperation() instanceof WorkPlane))
            throw new RuntimeException("Work plane expected");
        if (!workPlaneFeature.isActive())
            throw new FlException("The_work_plane_is_not_active");
        return workPlaneFeature;
    }

    @Override
    public GeomFeature getSelectionEnd() {
        // The work plane marks where input selections end.
        return getWorkPlaneFeature();
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        // Outside a work plane sequence the work plane reference leads the group.
        String cutProperties[] = geomSequence.isWorkPlane() ? new String[] {INTERSECT_PROP, REPAIR_TOL_PROP} :
                new String[] { WORKPLANE_PROP2, INTERSECT_PROP, REPAIR_TOL_PROP };
        List<FeatureGroupInfo> oLGroupInfo = new ArrayList<FeatureGroupInfo>(1);
        FeatureGroupInfo gpSelInfo = new FeatureGroupInfo(getDescription(), true, true, cutProperties);
        oLGroupInfo.add(gpSelInfo);
        return oLGroupInfo;
    }
    /**
     * Side effect on the work plane reference: choosing "none" forces intersect mode to "all" and
     * clears the input selection; any other plane re-initializes it, so objects from the old plane
     * do not stay selected.
     */
    static class SelectionResetListener implements SideEffect {
        private final PropFeature feature;

        public SelectionResetListener(PropFeature geomFeature) {
            feature = geomFeature;
        }

        @Override
        public void activate(Property property) {
            boolean intersectAll = false;
            // Changes made while the feature initializes are ignored, so loading keeps the stored
            // selection and mode.
            if (!feature.isInitializing()) {
                String workplane = feature.getString(WORKPLANE_PROP2);
                if(workplane == null || workplane.equals("none")) {
                    feature.set(INTERSECT_PROP, ALL_VALUE);
                    intersectAll = true;
                }

                AbstractSelection sel = feature.selection(INPUT_PROP);
                // Only GeomObjectSelection instances are reset; other selection types are left
                // unchanged.
                if(sel != null && sel instanceof GeomObjectSelection) {
                    if (intersectAll)
                        sel.clear();
                    else
                        ((GeomObjectSelection) sel).init();
                }
            }
        }
    }
}
