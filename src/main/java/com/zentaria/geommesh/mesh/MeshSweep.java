package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Swept mesh operation. Only 3D sequences with domain selections are built. The sweep path, target
 * mesh, face method, mapping method, smoothing and source and target face sets are passed to the
 * native sweep.
 */
public class MeshSweep extends MeshOperation
{
    private static final boolean debugFlag = false;
    static final MeshOperation.SelectionSpec defaultSpec = new MeshOperation.SelectionSpec(new int[] { 3 }, 
            3);

    public MeshSweep(MeshOperationID.ID opid)
    {
        super(opid);
    }

    /**
     * Set by createPropSet and handed to every selection filter made by getSelectionFilter; it
     * stays null until createPropSet has run.
     */
    MeshEdgeFilter faceFilter = null;

    @Override
    public PropSet createPropSet(MeshFeature mf, IUnitConverter uc, int meshDim)
    {
        PropSet ret = new PropSet("sweep", "Swept_mesh_properties");
        ret.registerProp(MeshPropertyFactory.createFaceMeshProperty(
                "sweeppath", mf));
        ret.registerProp(MeshPropertyFactory.createFaceMeshProperty(
                "targetmesh", mf));
        ret.registerProp(MeshPropertyFactory.createFaceMeshProperty(
                "facemethod", mf));

        SelectionProperty targetFace = (SelectionProperty) MeshPropertyFactory
                .createFaceMeshProperty("targetface", mf);
        SelectionProperty sourceFace = (SelectionProperty) MeshPropertyFactory
                .createFaceMeshProperty("sourceface", mf);
        // Connect the target face filter to the source face filter
        faceFilter = (MeshEdgeFilter) targetFace.getSelectionFilter();
        // The casts assume both face properties carry MeshEdgeFilter selection filters.
        faceFilter.connect((MeshEdgeFilter) sourceFace
                .getSelectionFilter());
        
        // External field interpolation method
        ret.registerProp(MeshPropertyFactory
                .createInterpProperty("mapinterpmethod"));
        
        // Smoothing control
        ret.registerProp(MeshPropertyFactory
                .createSmoothingProperty(mf, meshDim, "smoothcontrol"));
     
        ret.registerProp(sourceFace);
        ret.registerProp(targetFace);
        return ret;
    }

    @Override
    public String getDescription()
    {
        return "Swept";
    }

    @Override
    public double getWorkEstimate()
    {
        return 7;
    }

    @Override
    public ISelectionFilter getSelectionFilter(MeshSequence ms,
            MeshFeature mf)
    {
        int sdim = ms.getSDim();
        SelectionSpec selSpec = this.getSelectionSpec();
        SweepSelectionFilter sf = new SweepSelectionFilter(ms.getGeom(),
                selSpec.resolveIndices(sdim));
        sf.setAllowEntireGeometry(selSpec.allowEntireGeometry);
        // Meshing the remaining geometry follows the same flag as the entire geometry option.
        sf.setAllowMeshRemaining(selSpec.allowEntireGeometry);
       
        sf.setSingleSelection(selSpec.singleSelection);
        
        sf.setFilter(faceFilter); // Connect to the face filter
        return sf;
    }
    
    @Override
    public Mesh doBuild(MeshBuildData mbd, MeshSizing mesh_props, boolean bIsPreview)
    {
        Mesh oldmesh = mbd.mesh;

        Mesh newmesh = null;

        GeomBuildOptions bopt = new GeomBuildOptions();

        // Check dims.
		if (sDim == 3) { 
			// Only 3D sequences reach the build; any other space dimension throws before options
			// are written.
			checkSelection(feature.selection(), new int[] { 3 },
            true, false);
		} else {
		    throw new FlException("Unsupported_mesh_operation");
		}

        MeshSizing realProps = getLocalProperties(mesh_props, bIsPreview);
        realProps.writeSizeProperties(bopt, mbd.geom);
        
        // Check that the entities are meshed
        checkEntitiesMeshed(oldmesh, 3);
        
        // Sweep path and target mesh from the property set
        String sweeppath = propSet.getString("sweeppath");
        String targetmesh = propSet.getString("targetmesh");
        // Duplicate one string for all dom indices.
        int ndoms = mbd.geom.getNEntitiesMesh()[3];
        // The option takes one entry per domain index, so the same string is repeated; four
        // domains give four identical entries.
        String[] singleSweepPathForEachDom = new String[ndoms];
        String[] singleTargetMeshForEachDom = new String[ndoms];
        for (int i=0; i < ndoms; i++) {
        	singleSweepPathForEachDom[i] = sweeppath;
        	singleTargetMeshForEachDom[i] = targetmesh;
        }
        bopt.setStrings("sweeppath", singleSweepPathForEachDom);
    	bopt.setStrings("targetmesh", singleTargetMeshForEachDom);
		
    	// Face method
    	if (feature.getString("facemethod").equals("quad")) {
           	bopt.setString("methodfac", "quad");
    	} else if (feature.getString("facemethod").equals("quadlegacy52")) {
           	bopt.setString("methodfac", "quadlegacy52");
    	} else if (feature.getString("facemethod").equals("quadlegacy52a")) {
           	bopt.setString("methodfac", "quadlegacy52a");
    	} else if (feature.getString("facemethod").equals("quadlegacy54")) {
           	bopt.setString("methodfac", "quadlegacy54");
    	} else {
           	// Any face method not listed above, including an unknown value, falls back to auto.
           	bopt.setString("methodfac", "auto");
    	}
   
    	// External field interpolation method
    	bopt.setFixedString("mapmethod", feature.getString("mapinterpmethod"));
    	
    	// Smoothing control
        String smoothcontrol = feature.getString("smoothcontrol");
        bopt.setChoice("smoothcontrol", smoothcontrol);
        // The iteration and depth limits are only read and passed when smoothing is on.
        if (smoothcontrol.equals("on")) {
            bopt.setInt("smoothmaxiter", feature.getInt("smoothmaxiter"));
            bopt.setInt("smoothmaxdepth", feature.getInt("smoothmaxdepth"));	
        }
        
        // Selection dimension and the source and target face sets
        saveSelectionDim(bopt, null, 3);
        addFaceSet("sourceface", "sourcefaceset", bopt);
        addFaceSet("targetface", "targetfaceset", bopt);
        
        // If the property "cs.meshdelaunayversion" is set,
        // pass its value on as the Delaunay version.
        String version = System.getProperty("cs.meshdelaunayversion");
        // Integer.parseInt throws NumberFormatException if the system property is not an integer.
        if(version != null){
            bopt.setFixedInt("delaunayversion", Integer.parseInt(version));
        }

        MeshLog mlog = new MeshLog();
        // The native sweep writes into mlog, which is read after the run for the domains it
        // meshed.
        newmesh = MeshLibRunner.run(oldmesh,
                mbd.geom.getGeom(), bopt, mlog, MeshLibOperation.SWEEP).getMesh();
        
        allocateChangedDomains(mlog.getIntArray("mesheddom"));

        restoreMeshErrorLog(mbd, mlog, bIsPreview, realProps);

        return newmesh;
    }

    /**
     * Add a set of boundaries to the build options
     * @param selectionRef      the name of the selection property.
     * @param optionName        the name of the build option.
     * @param bopt              the build options
     * @throws FlException      If the selection has the wrong dimension.
     */
    private void addFaceSet(String selectionRef, String optionName, GeomBuildOptions bopt) throws FlException {
        // An empty dimension list means nothing is selected and leaves the option unset. Any
        // dimension list other than exactly [2] throws. An empty face list also leaves the option
        // unset instead of passing an empty array.
        Selection sel = feature.selection(selectionRef);
    	int[] dims = sel.dimension();
        if (dims.length>0) {
            if (dims.length != 1 || dims[0]!= 2) {
	            throw new FlException("Face_selection_has_wrong_dimension");
            }            
            int[] fcs = sel.entities(2);
            if (fcs.length>0) {
                bopt.setInts(optionName, fcs);
            }
        }
    }


    /**
     * Get the names of models which are allowed as sub-operations to meshing
     * operations
     * 
     * @return An array of strings, each the identifier for a subfeature model type
     *  that can be added to this mesh feature.
     *   
     */
    @Override
    public String[] getAllowedSubOperations()
    {
        // Return the list of all possible size subfeatures
        return MeshOperationID.sizeDistrNames;
    }

    @Override
    MeshOperation.SelectionSpec getSelectionSpec()
    {
        return defaultSpec;
    }

    @Override
    boolean isSelectionDependent()
    {
        return true;
    }

    @Override
    public boolean generatesStructuredMesh()
    {
        return true;
    }

}
