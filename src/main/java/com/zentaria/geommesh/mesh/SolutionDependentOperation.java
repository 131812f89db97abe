package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.data.Node;
import com.zentaria.model.data.Primitives;
import com.zentaria.model.data.Root;
import com.zentaria.model.dbimodel.FileResource;
import com.zentaria.model.dbimodel.FrameList;
import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MODEL_NODE_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelNode;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.dbimodel.StudyFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.LocalModel;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.model.util.ReInitInfo;
import com.zentaria.nativemph.binary.BinaryManager;
import com.zentaria.nativemph.mesh.InterpolationMatrix;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.CsCancelException;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract superclass for mesh operations that need to
 * look into the solution of the model.
 */
public abstract class SolutionDependentOperation extends MeshOperation
{
    /**
     * Copy of the parent model in which studies are run. It is null until reloadLocalModel runs
     * and after releaseLocalModel.
     */
    private LocalModel localModel = null;
    protected boolean needsRebuild = true;
    /**
     * Guards doBuild against re-entry on the same object.
     */
    private boolean building = false;
    public SolutionDependentOperation(MeshOperationID.ID id)
    {
        super(id);
    }
    
    @Override
    public final Mesh doBuild(MeshBuildData ms, MeshSizing mesh_props,
            boolean bIsPreview)
    {   
        // A build that starts while another is running on this object is cancelled instead of
        // recursing. The finally block clears the flag even when buildMesh throws.
        if (building) {
            throw new CsCancelException(); // No recursive builds
        } else {
            try {
                building = true;
                return buildMesh(ms, mesh_props, bIsPreview);
            } finally {
                building = false;
            }        
        }

    }
    
    protected abstract Mesh buildMesh(MeshBuildData ms, MeshSizing mesh_props,
            boolean bIsPreview);
    
    /**
     * Have we got a local model where we run a study?
     * @return true if we have 
     */
    protected boolean hasLocalModel() {
        if (localModel != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Load a new local model, disposing any previous one
     * @return The local model
     */
    protected Model reloadLocalModel() {
        // The previous copy is disposed before the new one is built, so at most one copy is held
        // per operation.
        if (this.localModel != null) {
            localModel.dispose();
            localModel = null;
        }
        localModel = buildLocalModel(feature);
        return localModel.getModel();
    }
    
    /**
     * Return the local cached model
     * @return The local model where we find our meshSequence
     */
    protected Model getCachedModel() {
        // Throws NullPointerException when no local model is loaded; check hasLocalModel first.
        return localModel.getModel();
    }

    
    /**
     * Builds the local cached model
     */
    private static LocalModel buildLocalModel(MeshFeature feature)
    {
        // Steps: run every physics geometry so the copy holds built geometries, copy the tree
        // without solutions, create and initialize the local model, then restore each geometry's
        // previous current feature.
        Model parentModel = feature.getModel();
        
        List<GeomSequence> geomseqs = parentModel.physicsGeom();
        int nseq = geomseqs.size();
        // Save old current pointers
        String[] currentTag = new String[nseq];
        GeomFeature[] currentFea = new GeomFeature[nseq];
        Set<String> failedToRun = new HashSet<String>();
        for (int i=0; i<nseq; i++) {
            GeomSequence geomSeq = geomseqs.get(i);
            // Store the currently active feature, if any
            currentTag[i] = (geomSeq.getLastBuiltFeature() != null && geomSeq.getLastBuiltFeature().isBuilt()) ? 
                    geomSeq.getLastBuiltFeature().getTag():"";
            // An empty tag means no built feature was last; the restore loop then falls back to
            // this current feature.
            currentFea[i] = geomSeq.getCurrent();
            // A geometry that fails to run does not stop the copy.
            try {
                geomSeq.run(); // auto run
            } catch (FlException e) {
                // Remember the sequences that failed to run
                failedToRun.add(geomSeq.tag());
            }           
        }

        Root rootNode = parentModel.getNode().getRoot();
        // The tree is copied by a binary round trip, so edits below apply to the copy and not to
        // the parent tree.
        byte[] binaryTree = rootNode.toBinaryArray();
        
        // Make a copy of the model tree
        Root newrootNode = Root.readBinary(binaryTree, rootNode.getMetaModel());
        newrootNode.setMetaModel(rootNode.getMetaModel());
        
        // Pre-initialize mode stays on while nodes are removed and rewritten, and is switched off
        // before the local model is created.
        newrootNode.setPreInitialize(true);
        
        // Remove all solutions
        // remove the solution data node
        if (newrootNode.indexOf("soldata") != -1)
            newrootNode.removeChild("soldata");

        // remove the save point data node, too.
        if (newrootNode.indexOf("savePointData") != -1)
            newrootNode.removeChild("savePointData");

        if (newrootNode.indexOf("sol") != -1)
            newrootNode.removeChild("sol");
        
        if (newrootNode.indexOf("result") != -1)
            newrootNode.removeChild("result");
 
        // Runs after all removals so references to any removed node are covered.
        newrootNode.clearInvalidReferences();
 
        // Reset the solution numbers of the study features
        Node studies = newrootNode.getChild("study");
        if (studies != null) {
            for (Node study : (List<Node>) (List) studies.getChildren()) {
                Node studyfeature = study.getChild("feature");
                if (studyfeature != null) {
                    for (Node studyFeatureNode : (List<Node>) (List) studyfeature.getChildren()) {                        
                        resetSolnum(studyFeatureNode);
                    }
                }
            }
        }
        
        // Change geometry sequences in deformed configuration to standard ones
        Node geom = newrootNode.getChild("geom");
        if (geom != null) {
           for (Node thegeom : (List<Node>) (List) geom.getChildren()) {
                // Only deformed configuration geometries are converted to standard; all others are
                // left as they are.
                if (thegeom.dGet("sequenceType") != GEOMSEQUENCE_TYPES.DEFORMED_CONFIGURATION)
                    continue;
                thegeom.dSet("sequenceType", GEOMSEQUENCE_TYPES.STANDARD);
                Node geomFeatures = thegeom.getChild("feature");
                if (geomFeatures != null) {
                    for (Node geomFeature : (List<Node>) (List) geomFeatures.getChildren()) {
                        if (geomFeature.getSubType().equals("FromMesh")){
                            PropValue pv = (PropValue)geomFeature.dGet("p:solnum");
                            // If a solution number is specified, use the first solution
                            if (pv.getCompositeIndex() == 1) {
                                // Composite index 1 marks a specified number; other indices are
                                // left unchanged.
                                pv.setValue("1");
                            }
                        }
                        
                    }
                }
            }
        }
        
        // The copy takes over the parent's file manager, and binary resources are read through the
        // parent's binary manager.
        newrootNode.takeOverFileManager(rootNode, true);
        // Install a resource provider backed by the original binary manager
        newrootNode.setResourceProvider(
                new MeshSizeExpression.BinaryResourceProvider((BinaryManager) rootNode.getBinaryManager()));
        
        newrootNode.lockAllResources();
        
        newrootNode.setPreInitialize(false);
        
        LocalModel newModel = ModelInternalUtil.getModelManager()
                .createLocalModel(newrootNode);
        newModel.registerOwnership(parentModel);
        
        Model local = newModel.getModel();
       

        // Link the file resources to those of the parent model
        for (FileResource fileRes : local.file()) {
            FileResource parentfileRes = parentModel.file(fileRes.tag());
            fileRes.setResourceParent(parentfileRes);
        }
        
        
        // If geometry copying or initialization fails, the copied tree is disposed before the
        // exception is rethrown, so no half-built local model is left.
        try {
            feature.getModel().copyGeomManagers(local);
        
            local.reInitialize(ReInitInfo.allChildren);
            local.postLoadInitialize(false);            
        } catch (Exception e) {
            newrootNode.finalDispose();
            throw e;
        }

        // Restore current pointers as before we started to run the geoms. 
        for (int i=0; i<nseq; i++) {
            // Each parent geometry is run back to the feature recorded before the auto run. With
            // an empty tag, the earlier current feature is restored, but only if it is still in
            // the model.
            GeomSequence geomSeq = geomseqs.get(i);
            geomSeq.run(currentTag[i]);
            // Set the current to the original if it was not set to a definite feature
            if (currentTag[i].isEmpty() && currentFea[i] != null && currentFea[i].isInModel())
                geomSeq.setCurrent(currentFea[i], false);
        }
        
        // Turn generated meshes into adapted meshes
        for (MeshSequence ms : local.mesh()) {
            // Non-import meshes
            if (ms.isGeneratingSequence() &&  
                    ms.getParentModel().getModelType() != MODEL_NODE_TYPES.EXTRA_DIMENSION) {
                // Generating sequences in extra dimension components are left as they are.
                ms.initialize(ms.getMesh(), MESH_TYPES.ADAPTED);
            // The import sequence of this feature in a mesh part
            } else if (ms.isImportSequence() && 
                       ms.tag().equals(feature.getSequence().tag()) &&
                       ms.getParentModel().getModelType() == MODEL_NODE_TYPES.MESH_PART) {
                // Convert the mesh part to a standard component and add a material frame
                ModelNode mpmn = ms.getParentModel();
                mpmn.getNode().dSet("modelType", MODEL_NODE_TYPES.STANDARD);
                FrameList frames = mpmn.getModel().frame();
                // The frame tag is made unique from the base name material.
                frames.create(frames.uniquetag("material"), ms.geom());                
                mpmn.touch();
                mpmn.updateFrames();
            }
        }
        
        // Use linear shape order in all components
        local.component().forEach(cpNode -> cpNode.sorder("linear"));
        // The caller holds the returned model; reloadLocalModel and releaseLocalModel dispose it.
        return newModel;

    }
    
    /**
     * Sets p:solnum and p:notsolnum back to auto when composite index 1 marks a specified
     * solution; a missing attribute (index -1) is skipped. Study features in the copy then no
     * longer point at a solution whose nodes were removed.
     */
    private static void resetSolnum(Node feature) {
        int solNumIx = feature.getAttribIx("p:solnum");
        if (solNumIx != -1) {
            PropValue pv = (PropValue)feature.dGet(solNumIx);
            // If a solution is specified, reset it to automatic
            if (pv.getCompositeIndex() == 1) {
                pv.setCompositeIndex(0);
                pv.setValue("auto");
            }
        }

        // Same for the solution number of the variables not solved for
        int notSolNumIx = feature.getAttribIx("p:notsolnum");
        if (notSolNumIx != -1) {
            PropValue pv = (PropValue)feature.dGet(notSolNumIx);
            if (pv.getCompositeIndex() == 1) {
                pv.setCompositeIndex(0);
                pv.setValue("auto");
            }
        } 

    }
    
    /**
     * Returns null without a local model, otherwise the first solver sequence; get(0) throws if
     * the copy has none.
     */
    protected SolverSequence getSolverSequence() {
        SolverSequence solseq = null;
        if (localModel != null) {
            Model local = localModel.getModel();
            if (local != null) {
                 solseq = local.sol().get(0);
            }
        }
        return solseq;
    }
    
    /**
     * Can be called when no local model exists; the field is null afterwards in every case.
     */
    protected void releaseLocalModel() {
        if (localModel != null)
            localModel.dispose();
        this.localModel = null;
    }
    
    /**
     * Utility function for configuring a study on a local model using meshes on a mesh sequence meshTag.
     * @param local		The local model.
     * @param meshTag	The tag of the mesh sequence used in the study
     * @param studyRef	The study reference, either "none" to create a new stationary study, or a study reference "study1/step1"
     */
    protected static void configureSolverStudy(Model local, String meshTag, String studyRef) {

        // Each call creates a new solver sequence with a unique tag.
        String solTag = local.sol().uniquetag("sol");

        SolverSequence solver = local.sol().create(solTag);

        // Create or look up the study step
        String stdTag;
        String stpTag;

        StudyFeature stdFeature;

        // "none": create a default Stationary study
        if ("none".equals(studyRef)) {
            // Create a new stationary study feature
            stdTag = local.study().uniquetag("std");
            stpTag = "stat";
            stdFeature = local.study().create(stdTag).create(stpTag, "Stationary");

        } else { // Parse the study and step tags
            // studyRef must contain a slash: "study1/step1" gives study study1 and step step1.
            // Without a slash, parts[1] throws ArrayIndexOutOfBoundsException.
            String[] parts = studyRef.split("/");
            stpTag = parts[1];
            stdTag = parts[0];
            stdFeature = local.study(stdTag).feature(stpTag);
        }

        // If the solver step supports it, set it to start from a zero solution
        if (stdFeature.hasProperty("useinitsol")) {
            stdFeature.set("useinitsol", true);
            stdFeature.set("initmethod", "init");
            stdFeature.set("initstudy", "zero");
        }

        stdFeature.set("usesol", true);
        stdFeature.set("notsolmethod", "init");
        stdFeature.set("notstudy", "zero");

        // Collect the standard geometries that are not in the study's mesh list
        Set<GeomSequence> missingGeom = new HashSet<GeomSequence>();
        // Starts with every standard geometry; those already listed in the mesh array are removed
        // below, leaving the ones the study has no entry for.
        local.geom().stream()
            .filter(g -> g.getSequenceType() == GEOMSEQUENCE_TYPES.STANDARD)
            .forEach(gs -> missingGeom.add(gs));
        
        // The mesh array holds geometry and mesh tag pairs, as {geom1, mesh1, geom2, mesh2}. Our
        // geometry gets meshTag and every other gets nomesh.
        String[] oldMesh = stdFeature.getStringArray("mesh");
        String ourGeomTag = local.mesh(meshTag).geom();
        for (int i = 0; i < oldMesh.length; i += 2) {
            missingGeom.remove(local.geom(oldMesh[i]));

            if (oldMesh[i].equals(ourGeomTag) ) {
                oldMesh[i + 1] = meshTag;
            } else {
                oldMesh[i + 1] = "nomesh";
            }
        }

        if (!missingGeom.isEmpty()) {
            // Add an entry for each missing geometry,
            // with no mesh unless it is ours
            FlStringList olditems = new FlStringList(oldMesh);

            // Missing geometries are appended as new pairs in HashSet iteration order, which is
            // unspecified; extra dimension geometries are left out.
            for (GeomSequence geomSeq : missingGeom) {

                // Skip extra dimension geometries
                if (geomSeq.getParentModel().getModelType() == MODEL_NODE_TYPES.EXTRA_DIMENSION)
                    continue;

                olditems.add(geomSeq.getTag());
                olditems.add(geomSeq.getTag().equals(ourGeomTag) ? meshTag : "nomesh");
            }
            oldMesh = olditems.toArray();
        }
        stdFeature.set("mesh", oldMesh);
        stdFeature.mesh(ourGeomTag, meshTag); // Use this mesh in our study   

        // The solver sequence was created above, so the fixed tags st1 and v1 cannot clash with
        // existing features.
        solver.study(stdTag);
        solver.create("st1", "StudyStep");
        solver.feature("st1").set("study", stdTag);
        solver.feature("st1").set("studystep", stpTag);
        solver.create("v1", "Variables");
        solver.feature("v1").set("control", stpTag);
        solver.runFromTo("st1", "v1");
    }
    
    /**
     * More than one expression counts as the surface case, where the interpolation matrix is
     * scaled by 1/scale instead of scale. The expressions are rewritten in place to complete names
     * without the root, so the caller's array changes.
     */
    static void applySizeExpression(MeshFeature parentFeature, MeshLog fillParams, String[] expressions, SolverSequence solver, Xmesh xmesh, Mesh existingMesh, MeshLog sizeLog)
    {
        boolean isSurface = (expressions.length > 1);
        fillParams.setInt("refine", 1);
        fillParams.setString("postallowfailingblocks", "on");
        fillParams.setStringArray("frame", new String[] { "mesh" });
        fillParams.setVector("weights", MeshSolutionUtil.computeWeights(parentFeature, solver, true));
        IVariableData varData = parentFeature.getModel().physics().getVarData();
        for (int i=0; i<expressions.length; i++) {
            expressions[i] = varData.replaceWithCompleteNames(expressions[i], parentFeature.scopeDot());
            expressions[i] = varData.checkRemoveRoot(expressions[i]);
        }
        fillParams.setValue("sizeexpr", Xmesh.parseSizeExpressions(expressions, fillParams, 
                parentFeature.getModel().modelNode(parentFeature.model()).getStoredConverter()));
        InterpolationMatrix matrix = new InterpolationMatrix();
        fillParams.setMatrix("interpolationmatrix", matrix);
        xmesh.evaluate(fillParams, sizeLog);
        
        double scale = getXMeshScaleFactor(parentFeature);        
        if (isSurface) {
            matrix.scale(1./scale);
        } else {
            matrix.scale(scale);
        }
        sizeLog.setMesh("mesh", existingMesh);
    }
    
    /**
     * Computes scale factor for mesh coordinates. Mesh coordinates are scaled using scale
     * factor = value of unit m / value of current geometry unit.
     * @param mf the mesh feature
     * @return Scale factor for mesh coordinates.
     */
    public static double getXMeshScaleFactor(MeshFeature mf)
    {
        IUnitConverter uc = mf.getModel().modelNode(mf.model()).getStoredConverter();
        double scaleFactor = mf.getSequence().getGeom().lengthUnitValue(); 
        return uc.convertToUnit(1.0, "m")/scaleFactor;
    }
    
    /**
     * Compute the parameters for the size expression
     * @param fillParams   modified to hold the size expression parameters
     * @param props        the data to build the mesh on
     */
    protected void computeSizeExpression(MeshLog fillParams, MeshBuildData props)
    {
        // Off a cluster, the parameters are filled directly. On a cluster, the mesh and matrix are
        // broadcast from rank 0 after the root-only operation.
        try {
        	if (!SystemUtil.isCluster()) { 
        		fillMeshParams(fillParams, props);
        	} else {
	        	// One-element arrays let the lambda hand results back, since captured locals must
	        	// be effectively final.
	        	Mesh[] m = new Mesh[] { new Mesh() };	    
	        	InterpolationMatrix[] im = new InterpolationMatrix[] { new InterpolationMatrix() };
	            // Stays true where the lambda did not run; those processes take the broadcast mesh
	            // and matrix and clear needsRebuild.
	            boolean[] forceExistingSizeExpression = new boolean[] { true };
	        	ModelInternalUtil.clusterRootOnlyOperation("No_solution_data_available", () -> {
	        		fillMeshParams(fillParams, props);
		            fillParams.require("mesh");
		            fillParams.require("interpolationmatrix");
	                m[0] = fillParams.getMesh("mesh");
	                im[0] = fillParams.getMatrix("interpolationmatrix");
	                forceExistingSizeExpression[0] = false;
	            });
	            com.zentaria.util.cluster.ClusterComm.broadcast(m[0], 0);
	            com.zentaria.util.cluster.ClusterComm.broadcast(im[0], 0);
	            if (forceExistingSizeExpression[0]) {
	                needsRebuild = false;
	                fillParams.setMesh("mesh", m[0]);
	                fillParams.setMatrix("interpolationmatrix", im[0]);
	            }
        	}                    
        } catch (FlException e) {
            // A message that already names the failing mesh feature loses its front entry; any
            // other failure gets a size expression prefix. Both are rethrown.
            if (e.getMessage(0).startsWith("A_problem_occurred_when_building_mesh_feature")) {
                e.popMessageFront();
            } else {
                e.prependMessage("Failed_to_compute_the_size_expression");
            }
            throw e;
        }
    }
    
    /**
     * Fill in the size expression parameters.
     * @param fillParams    a MeshLog for adding the size expression   
     * @param props         the data to build the mesh on
     */
    protected abstract void fillMeshParams(MeshLog fillParams, MeshBuildData props);
    
    /**
     * Get the selection dimension of the feature, or, if it is undefined,
     * the highest dimension that has selected entities.
     * @return The dimension.
     */
    protected int resolveDim(MeshFeature mf)
    {
        // A negative dimension means undefined. The search runs from sDim down to 0 and returns
        // the first dimension with selected entities; if none has any, the negative value is
        // returned.
        int dim = mf.selection().getDim();        
        if (dim < 0) {
            // Find the highest dimension with selected entities
            for (int i=sDim;i>=0;i--)
            {
                if (mf.selection().getNEntities(i) > 0) {
                    return i;
                }
            }
        }
        return dim;
    }
    
    @Override
    public List<NamedPrimitive<String, Primitives>> getExtraAttributes() {
        // The attribute types match the casts in getMeshChecksum (Long) and getUpdateCondition
        // (Double).
        List<NamedPrimitive<String, Primitives>> attrs = new ArrayList<>(super.getExtraAttributes());
        attrs.add(new NamedPrimitive<String,Primitives>("meshchecksum", Primitives.LONG));
        attrs.add(new NamedPrimitive<String,Primitives>("updatecondition", Primitives.DOUBLE));
        return attrs;
    }
    
    /**
     * Return the mesh checksum attribute, if there is one.
     * It is set in the feature containing this mesh operation
     * @return the checksum or 0 if it does not exist
     */
    long getMeshChecksum() {
        // A missing attribute reads as 0. The cast assumes a Long was stored, as setMeshChecksum
        // does.
        Object meshchecksum = feature.getNode().dGet("meshchecksum");
        if (meshchecksum == null)
            return 0l;
        else 
            return (Long)meshchecksum;
    }
    
    /**
     * Set the mesh checksum attribute in the feature containing this mesh operation
     * @param checksum  mesh checksum
     */
    void setMeshChecksum(long checksum) {
        // Nothing is stored while no feature is attached.
        if (feature != null) {
            feature.getNode().dSet("meshchecksum", checksum);
        }
    }
    
    /**
     * Return the update condition attribute, if there is one.
     * It is set in the feature containing this mesh operation
     * @return the update condition or 0 if it does not exist
     */
    double getUpdateCondition() {
        // A missing attribute reads as 0. The cast assumes a Double was stored, as
        // setUpdateCondition does.
        Object updateCond = feature.getNode().dGet("updatecondition");
        if (updateCond == null)
            return 0d;
        else 
            return (Double)updateCond;
    }
    
    /**
     * Set the update condition attribute on the feature containing this mesh operation
     * @param updateCondition time, parameter or the like
     */
    void setUpdateCondition(double updateCondition) {
        // Nothing is stored while no feature is attached.
        if (feature != null) {
            feature.getNode().dSet("updatecondition", updateCondition);
        }
    }
   
}
