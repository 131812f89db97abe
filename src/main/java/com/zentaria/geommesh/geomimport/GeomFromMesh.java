/*
 * Builds geometry by deforming the mesh that a chosen solver sequence was solved on, then turning
 * that deformed mesh back into geometry. createPropSet defines the "solution" reference, the
 * "enableupdate" choice with its solution sub-properties, an "update" action and a hidden
 * "touchprop". doExecute reads those values, picks the solution (or an outer solution), puts the
 * solution number or time into a MeshLog, deforms the mesh and calls createGeom. The checksums of
 * the result are stored as the imported cache tag. The update action clears that import and reruns
 * the geometry sequence, while event handlers keep the analysis type and solution subscriptions
 * aligned with the selection.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.core.solution.AnalysisTypeUpdater;
import com.zentaria.core.solution.SolnumDescrProvider;
import com.zentaria.core.solution.SolutionPropGroup;
import com.zentaria.core.solution.SolutionPropUtil;
import com.zentaria.geommesh.geom.GeometryOperation;
import com.zentaria.geommesh.mesh.TimeUnitCheck;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SOL_ANALYSIS_TYPES;
import com.zentaria.model.dbimodel.SolutionNative;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.dbimodel.XMeshNative;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.ModelEntityUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.ActionProp;
import com.zentaria.nativeutil.properties.ActionState;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropActionHandler;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropStringInfo;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own PropActionHandler, so the "update" ActionProp created in createPropSet calls
 * back into action() on this object.
 */
public class GeomFromMesh
extends GeometryOperation
implements PropActionHandler {
    public GeomFromMesh(String type) {
        super(type);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        Property prop;
        PropSet set = super.createPropSet(info);
        ReferenceChoiceProp solutionSelectionProp = new ReferenceChoiceProp(new StringProp("solution", "Solution", "none", new PropChoices(new String[]{"none"}, new String[]{"None"})));
        // this.feature can be null when the prop set is built, so the model's solution list is
        // only looked up when a feature exists.
        SolutionReferenceCheck check = new SolutionReferenceCheck(this.feature, (ModelEntityList)(this.feature == null ? null : this.feature.getModel().sol()), "A_reference_to_a_solver_sequence", null, null);
        solutionSelectionProp.setReferenceProperty(new ReferenceProperty("solution", "Solution", check));
        // The label is "None" for the "none" selection. Otherwise it is the referenced solver
        // sequence's display string, or null when there is no feature or no reference.
        solutionSelectionProp.annotate().addStringProvider(new PropAnnotationInfo.StringProvider(){

            public String getString(PropStringInfo.Context context) {
                if ("none".equals(GeomFromMesh.this.feature == null ? null : GeomFromMesh.this.feature.getString("solution"))) {
                    return "None";
                }
                ModelEntity ref = GeomFromMesh.this.feature == null ? null : GeomFromMesh.this.feature.getPropertyReference("solution");
                return ref == null ? null : ((SolverSequence)ref).getDisplayString();
            }
        });
        solutionSelectionProp.annotate().markGeomFeatureProp();
        set.registerProp(solutionSelectionProp);
        // The value chooses which registered sub-properties apply. "on" gets the solution props
        // and the update action, "off" gets the solnum description, and nothing is registered
        // under "none".
        ChoiceProp solChoice = new ChoiceProp("enableupdate", "Enable update", "on", new String[]{"on", "off", "none"}, new String[]{"On", "Off", "None"});
        solChoice.annotate().setWidgetType(IAnnotation.WidgetType.RADIO_BUTTONS).markGeomFeatureProp();
        SolutionPropGroup solFromExistingSolGroup = new SolutionPropGroup(solutionSelectionProp.getName(), this.feature, new String[]{solutionSelectionProp.getName()});
        SolutionValuesProperty valuesProp = new SolutionValuesProperty(this.feature, false);
        SolutionReference solReference = new SolutionReference(this.feature, solutionSelectionProp.getName());
        TimeUnitCheck timeUnitCheck = new TimeUnitCheck(this.feature);
        // Every property returned, and every property nested inside it, is marked as a geometry
        // feature property before being placed under "on".
        Property[] props = SolutionPropUtil.createSolutionProps(solFromExistingSolGroup, valuesProp, this.feature, solReference, solutionSelectionProp.getName(), "", timeUnitCheck);
        for (Property propx : props) {
            for (Property p : propx.getAllProperties()) {
                p.annotate().markGeomFeatureProp();
            }
            solChoice.registerProp("on", propx);
        }
        ActionState state = new ActionState();
        // Ties the action's allowed values to "touchprop", the hidden boolean that
        // handleEntityEvent flips.
        state.setAllowedValuesDependProps(new String[]{"touchprop"});
        Property imported = new ActionProp("update", state, new PropActionHandler[]{this});
        // The update button stays disabled until usesImportedCache finds a solver sequence with
        // solution, native solution and mesh data.
        imported.annotate().setDisabledCondition(new PropAnnotationInfo.DisabledCondition(){

            public boolean isDisabled() {
                return !GeomFromMesh.this.usesImportedCache();
            }
        });
        imported.annotate().markGeomFeatureProp();
        solChoice.registerProp("on", imported);
        // Under "off" this shows a solution description. It has two string providers: one derived
        // from solReference and one that reads the stored "solnumdescr" value, which doExecute
        // writes.
        prop = new StringProp("solnumdescr", "Solnum description", "");
        prop.annotate().markGeomFeatureProp();
        prop.annotate().addStringProvider(new SolnumDescrProvider(solReference, false));
        prop.annotate().addStringProvider(new PropAnnotationInfo.StringProvider(){

            public String getString(PropStringInfo.Context context) {
                return GeomFromMesh.this.feature == null ? null : GeomFromMesh.this.feature.getString("solnumdescr");
            }
        });
        solChoice.registerProp("off", prop);
        set.registerProp(solChoice);
        Property touchprop = new BooleanProp("touchprop", "touchprop", true);
        // Being non-persistent and excluded from undo, flipping this flag does not enter saved
        // state or the undo history.
        touchprop.annotate().markInternal().markGeomFeatureProp().setPersistent(false).markNoUndo();
        set.registerProp(touchprop);
        return set;
    }

    /**
     * Returns true only if a feature exists and "solution" is non-empty and not "none". The tag
     * must also exist among the model's solver sequences, and the resolved sequence, after any
     * outer-solution lookup, must have a solution, a native solution and an xmesh. These are the
     * conditions doExecute needs to avoid throwing.
     */
    private boolean usesImportedCache() {
        if (this.feature == null) {
            return false;
        }
        String sel = this.feature.getString("solution");
        if (sel == null || sel.length() == 0 || sel.equals("none")) {
            return false;
        }
        if (!this.feature.getModel().sol().hasTag(sel)) {
            return false;
        }
        SolverSequence ss = this.feature.getModel().sol(sel);
        if (!"none".equals(this.feature.getString("outertype"))) {
            // "outersolnum" is one-based, while getOuterSolution takes an index. For example,
            // outersolnum 3 becomes index 2.
            ss = SolutionPropUtil.getOuterSolution(ss, this.feature.getInt("outersolnum") - 1, null);
        }
        if (ss == null) {
            return false;
        }
        if (ss.getSolution() == null) {
            return false;
        }
        if (ss.getSolutionnative() == null) {
            return false;
        }
        if (ss.getXmesh() == null) {
            return false;
        }
        return true;
    }

    @Override
    protected GeometryOperation.CacheType getCacheType() {
        return GeometryOperation.CacheType.SELF_IMPGEOM;
    }

    @Override
    public void importData() {
        // Drops the stored imported geometry and sets its cache tag to 0, then refreshes the hash
        // key. action() calls this before rerunning the sequence.
        this.feature.clearImportedGeom();
        this.feature.setCacheTagImported(0L);
        this.updateHashKey();
    }

    @Override
    protected boolean skipsDimensionCheck() {
        return true;
    }

    @Override
    public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> outputTags, ArrayList<Integer> outputDimensions, ArrayList<String> outputTypes) {
        // Reuses the sequence's current geometry when it exists and exactly one imported geometry
        // is stored, so the mesh is not deformed again.
        if (this.geomSequence.getGeom() != null && this.feature.getImportedGeom().size() == 1) {
            return new Geom[]{this.geomSequence.getGeom()};
        }
        String sel = this.feature.getString("solution");
        // With no solution selected, the sequence's current geometry passes through unchanged,
        // even if it is null.
        if (sel == null || sel.length() == 0 || sel.equals("none")) {
            return new Geom[]{this.geomSequence.getGeom()};
        }
        // Problems are reset before any of the FlExceptions below can be thrown.
        this.feature.resetProblems();
        // The undeformed geometry sequence supplies the spatial frame for the log and the tag used
        // to find the geometry number in the xmesh.
        GeomSequence savegs = this.geomSequence.getUndefGeom();
        if (savegs == null) {
            throw new RuntimeException("Internal error.");
        }
        SolverSequence solSeq = this.feature.getModel().sol(sel);
        if (!"none".equals(this.feature.getString("outertype"))) {
            solSeq = SolutionPropUtil.getOuterSolution(solSeq, this.feature.getInt("outersolnum") - 1, null);
        }
        if (solSeq == null) {
            throw new FlException("Deformed_configuration_cannot_be_created_the_specified_solution_could_not_be_found");
        }
        MeshLog log = new MeshLog();
        // The log collects the inputs for createMesh: the frame identifier, the solution under
        // "u", then either "t" or "solnum", and finally "geomnum".
        log.setStrings("frame", new String[]{savegs.getSpatialFrame().identifier()});
        Solution sol = solSeq.getSolution();
        if (sol == null) {
            throw new FlException("Deformed_configuration_cannot_be_created_the_specified_solution_could_not_be_found");
        }
        log.setSolution("u", sol);
        SolutionNative solNative = solSeq.getSolutionnative();
        String solnumDescr;
        // With solvertype "none", the last solution description is used, or "" when there are
        // none. For example, three descriptions give the third one.
        if ("none".equals(this.feature.getString("solvertype"))) {
            String[] descrs = solNative.getSolnumDescriptions();
            solnumDescr = descrs.length > 0 ? descrs[descrs.length - 1] : "";
        } else {
            // "interp" puts an SI-scaled time into the log. Any other solnum value picks a stored
            // solution by one-based index.
            solnumDescr = "interp".equals(this.feature.getString("solnum")) ? this.interpolateSolTime(solSeq, log) : this.interpolateSolnum(log, solNative);
        }
        // Stored so that the "off" branch's string provider can show which solution was used.
        this.feature.set("solnumdescr", solnumDescr);
        XMeshNative xmeshNative = solSeq.getXmesh();
        if (xmeshNative == null) {
            throw new FlException("No_solution_data_available");
        }
        Xmesh xmesh = xmeshNative.getXmesh();
        int geomnum = xmesh.getGeomNumber(savegs.tag());
        // The geometry number is looked up by the undeformed geometry's tag, and a value of 0 or
        // less means the xmesh has no such geometry.
        if (geomnum <= 0) {
            throw new FlException("Deformed_configuration_cannot_be_created_could_not_find_the_geometry_solved_for");
        }
        log.setInt("geomnum", geomnum);
        Mesh from = xmesh.createMesh(log);
        GeomBuildOptions bo = new GeomBuildOptions().setOption("faceparam", 1);
        // The deformation for this geometry number is taken from the raw solution data and applied
        // with the "faceparam" option set to 1.
        from.deform(xmesh.getDeformation(geomnum, sol.getData()), bo, null);
        boolean debug = false;
        if (debug) {
            Model model = savegs.getModel();
            MeshSequence debugseq = model.mesh().create(model.mesh().uniquetag(this.feature.tag()), savegs.tag());
            debugseq.setType(MESH_TYPES.ADAPTED);
            debugseq.getFeature().clear();
            debugseq.setMesh(from, from.getChecksum());
        }
        Geom geom;
        try {
            // Builds the geometry with the "createcomposite" flag set to 1. A failure here is
            // caught below and the failing mesh is attached to the error.
            GeomBuildOptions bo2 = (GeomBuildOptions)new GeomBuildOptions().setFlag("createcomposite", 1);
            geom = from.createGeom(bo2, (GeomRunnable)null);
        }
        catch (FlException flEx) {
            // Keep the failing mesh in the model so that it can be inspected
            Model model = savegs.getModel();
            MeshSequence debugseq = null;
            // An existing ADAPTED mesh sequence on the same geometry whose tag starts with
            // "errormesh" is reused. Only when none exists is a new one created under a unique
            // tag. Either way it is reinitialised with the failing mesh, and its display string is
            // appended to the rethrown message.
            for (MeshSequence m : model.mesh()) {
                if (m.getGeom() != savegs || !m.tag().startsWith("errormesh") || m.getType() != MESH_TYPES.ADAPTED) continue;
                debugseq = m;
                break;
            }
            if (debugseq == null) {
                debugseq = model.mesh().create(model.mesh().uniquetag("errormesh"), savegs.tag());
                ModelEntityUtil.initializeDefaultName(debugseq, "Problematic_deformed_mesh", false);
            }
            debugseq.initialize(from, MESH_TYPES.ADAPTED);
            flEx.appendMessage("See_X_to_inspect_the_problematic_mesh#" + debugseq.getDisplayString());
            throw flEx;
        }
        // Mixes the two checksums into one tag, for example 5 + 2311 * 7 = 16182. The geometry
        // checksum is widened to long first, so the product is computed in long arithmetic.
        long cacheTagImported = from.getChecksum() + 2311L * (long)geom.getChecksum();
        this.feature.setCacheTagImported(cacheTagImported);
        return new Geom[]{geom};
    }

    private String interpolateSolTime(SolverSequence solutionSequence, MeshLog log) {
        // The display string uses the unscaled t formatted at the output-precision preference,
        // plus the first split-level unit when one is non-empty. The log gets t multiplied by the
        // SI factor, so t = 2 with a factor of 60 logs 120.
        double t = this.feature.getDouble("t");
        int precision = Preferences.getInstance().getIntegerPreference("general.precision.output");
        String time = FlNumberUtil.format(t, precision);
        String spatialDimUnit = "";
        String[] split_level_units = solutionSequence.getSolutioninfo().getSplitLevelUnits();
        if (split_level_units.length != 0 && split_level_units[0] != null && split_level_units[0].length() > 0) {
            spatialDimUnit = " " + split_level_units[0];
        }
        double times_multiplier = TimeUnitCheck.getSIFactor2(this.feature);
        t *= times_multiplier;
        log.setDouble("t", t);
        return time + spatialDimUnit;
    }

    private String interpolateSolnum(MeshLog log, SolutionNative solNative) {
        // "solnum" is one-based. A value of 1 gives index 0 both in the log and in the description
        // array.
        int solnum = this.feature.getInt("solnum") - 1;
        log.setInt("solnum", solnum);
        return solNative.getSolnumDescriptions()[solnum];
    }

    @Override
    protected boolean storesImported(boolean hasOnlyPrimitives) {
        return hasOnlyPrimitives;
    }

    @Override
    public boolean isPrimitive() {
        return false;
    }

    @Override
    public void addEventHandlers(EventManagerWrapper eventHandler) {
        super.addEventHandlers(eventHandler);
        eventHandler.addPropertyEventHandler(this.feature, "outersolnum_event", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[]{"outersolnum"});
        eventHandler.addPropertyEventHandler(this.feature, "solution_prop_event", this.feature, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[]{"solution"});
        if (!"none".equals(this.feature.getString("solution")) && this.feature.getPropertyReference("solution") != null) {
            ModelEntity ext = this.feature.getPropertyReference("solution");
            SolutionPropUtil.addSolutionEventHandler(this.feature, eventHandler, ext, "solution_event", false);
        }
    }

    /**
     * Event values arrive either as an entity or as a PropValue holding a reference. Anything else
     * yields null.
     */
    private static ModelEntity toModelEntity(Object obj) {
        if (obj instanceof ModelEntity) {
            return (ModelEntity)obj;
        }
        if (obj instanceof PropValue) {
            return ((PropValue)obj).getReference();
        }
        return null;
    }

    @Override
    public void handlePropertyEvent(EventWrapper e, Object oldval, Object newval) {
        // The analysis type is read from the feature before branching, so each branch passes the
        // same value to AnalysisTypeUpdater.
        SOL_ANALYSIS_TYPES analysisType = GeomFromMesh.analysisTypeOf(this.feature);
        if ("outersolnum_event".equals(e.getTag())) {
            boolean parametric = SolutionPropUtil.isParametricOuter(this.feature);
            this.feature.set("oldouteranalysistype", parametric ? "parametric" : "noneavailable");
            AnalysisTypeUpdater.update(this.feature, analysisType, parametric);
        } else if ("solution_prop_event".equals(e.getTag())) {
            EventManagerWrapper eventHandler = new EventManagerWrapper(this.feature);
            // String values such as "none" carry no entity, so they are skipped. The old
            // solution's subscription is removed before the new one is added, which keeps only one
            // "solution_event" subscription per change.
            if (!(oldval == null || oldval instanceof String)) {
                SolutionPropUtil.removeSolutionEventHandler(this.feature, eventHandler, GeomFromMesh.toModelEntity(oldval), "solution_event", false);
            }
            if (!(newval == null || newval instanceof String)) {
                SolutionPropUtil.addSolutionEventHandler(this.feature, eventHandler, GeomFromMesh.toModelEntity(newval), "solution_event", false);
            }
            AnalysisTypeUpdater.update(this.feature, analysisType, SolutionPropUtil.isParametricOuter(this.feature));
        } else if (!"geom_feat_any_prop_changed".equals(e.getTag())) {
            throw new RuntimeException("Internal geometry error.");
        }
    }

    @Override
    public void handleEntityEvent(EventWrapper e) {
        // Events for a feature that has been taken out of the model are ignored.
        if (!this.feature.isInModel()) {
            return;
        }
        SOL_ANALYSIS_TYPES analysisType;
        Object eventInfo = e.getNewValue();
        // When the event carries a native solution, its analysis type is used. If geometry already
        // exists, "enableupdate" is set to "none" for stationary solutions and to "off" otherwise.
        if (eventInfo != null && eventInfo instanceof SolutionNative) {
            analysisType = ((SolutionNative)eventInfo).getAnalysisType();
            if (this.geomSequence.getGeom() != null) {
                if (analysisType == SOL_ANALYSIS_TYPES.STATIONARY) {
                    this.feature.set("enableupdate", "none");
                } else {
                    this.feature.set("enableupdate", "off");
                }
            }
        } else {
            analysisType = GeomFromMesh.analysisTypeOf(this.feature);
        }
        AnalysisTypeUpdater.update(this.feature, analysisType, SolutionPropUtil.isParametricOuter(this.feature));
        // Read-only nodes are left untouched, so only the analysis type update above applies to
        // them.
        if (!this.feature.getNode().isReadOnly()) {
            // Flipping the hidden property refreshes the properties that depend on it
            this.feature.set("touchprop", !this.feature.getBoolean("touchprop"));
        }
    }

    @Override
    public void handleListEvent(EventWrapper listEventWrapper) {
        // List events only recompute the analysis type and the parametric-outer state.
        SOL_ANALYSIS_TYPES analysisType = GeomFromMesh.analysisTypeOf(this.feature);
        AnalysisTypeUpdater.update(this.feature, analysisType, SolutionPropUtil.isParametricOuter(this.feature));
    }

    @Override
    public void action(PropValueContext w) {
        this.feature.importData();
        this.geomSequence.run();
    }

    @Override
    public UndoType getUndoType(PropValueContext w) {
        return UndoType.NONE;
    }

    @Override
    public String getActionName(PropValueContext w) {
        return "Update";
    }

    @Override
    public void activate(Property property) {
    }

    /**
     * Returns NONE when the selection is "none", when no solver sequence is referenced, or when
     * the sequence has no native solution. Otherwise it returns that native solution's analysis
     * type.
     */
    private static SOL_ANALYSIS_TYPES analysisTypeOf(PropFeature feature) {
        String solution = "solution";
        if ("none".equals(feature.getString(solution))) {
            return SOL_ANALYSIS_TYPES.NONE;
        }
        SolverSequence ss = (SolverSequence)feature.getPropertyReference(solution);
        if (ss == null) {
            return SOL_ANALYSIS_TYPES.NONE;
        }
        SolutionNative sn = ss.getSolutionnative();
        if (sn == null) {
            return SOL_ANALYSIS_TYPES.NONE;
        }
        return sn.getAnalysisType();
    }

    @Override
    public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
        return -1;
    }

    @Override
    protected Geom[] collectInputGeoms(ArrayList<String> outputTags, ArrayList<Integer> outputDimensions, ArrayList<int[]> outputSizeNums) throws FlException {
        ArrayList<Geom> geoms = new ArrayList<Geom>();
        return geoms.toArray(new Geom[0]);
    }

    @Override
    public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] importedInput, List<GeomFeatureList> geomFeatures) {
        // The first output is tagged with [feature id, code]. Each later output gets its index as
        // a third element, as in [id, code, 1].
        int fnum = this.feature.getId();
        int numout = outputGeoms.length;
        int[][] importedOutput = new int[numout][];
        for (int oind = 0; oind < numout; ++oind) {
            // Combine the codes of the output geometry into a single number
            int code = 0;
            // Each type code is treated as a base-100 digit. Codes {2, 3} give 2, then 2 * 100 + 3
            // = 203.
            for (int snum : outputGeoms[oind].getTypeCodes()) {
                code = 100 * code + snum;
            }
            importedOutput[oind] = oind == 0 ? new int[]{fnum, code} : new int[]{fnum, code, oind};
        }
        // All outputs are registered starting from offset 0, together with the imported input
        // associations.
        this.addOutputAssocs(outputGeoms, importedOutput, importedInput, 0, geomFeatures);
        return importedOutput;
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.YES;
    }

    @Override
    public boolean allowDuplicating() {
        return false;
    }
}
