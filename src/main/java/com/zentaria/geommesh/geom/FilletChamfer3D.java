/*
 * Three-dimensional fillet or chamfer on selected edges, done by the CAD repair kernel and sharing
 * one class for both operations, split by feature ID. createPropSet adds a radius, option
 * switches, and filletsharp only when the ID is Fillet3D. doExecute checks the DESIGN license,
 * then for each object passes zero-based edge indices and on/off options to
 * GeomRepairer.filletChamfer, with one shared GeomBuildOptions collecting errors. A kernel
 * exception is rethrown, tagged with the object label when there are several objects. An errormsg
 * entry makes throwGeomError record a problem node with locked selections and throw. The operation
 * label from GeomOperationID supplies the kernel type string and message keys.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.cad.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.license.LicenseChecker;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DependsOnProps;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilletChamfer3D extends GeomOpFeature{
    
    public FilletChamfer3D(String id) {
        super(id);
    }
    
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo geomData){
        // Base properties come first; the radius and options are appended after them.
        var ps = super.createPropSet(geomData);
        
        // The same ID test is repeated in doExecute and getGUIGroupInfoList, keeping the
        // filletsharp property, kernel option and GUI item in step.
        final boolean fillet3d = "Fillet3D".equals(getID());

        
        // The 0.0 default passes NonNegativeCheck, but doExecute requires a positive radius.
        DoubleProp sizeProp = new DoubleProp("radius", "Radius", 0.0,
            new CheckChain(new PropCheck[]{
                new NonNegativeCheck(),
                new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), geomData.uConv, feature)
            })
        );
        ps.annotate().focusFirst();
        ps.registerProp(sizeProp);
        
        // Propagate
        ps.registerProp(new BooleanProp("propagate", "Propagate_to_tangent_edges", true, new DependsOnProps()));
            
        // Preserve overlapped
        ps.registerProp(new BooleanProp("preserveoverlapped", "Preserve_overlapped_entities", false));
        
        // Y-shaped
        ps.registerProp(new BooleanProp("yshaped", "Y-shaped_"+this.getOperationLabel().toLowerCase(Locale.ENGLISH), false));
        
        // Fillet sharp edges at vertices (Fillet3D only)
        if(fillet3d){
            // Registered only for Fillet3D; doExecute and getGUIGroupInfoList test the same ID
            // before reading or listing it.
            ps.registerProp(new BooleanProp("filletsharp", "Fillet_sharp_edges_at_vertices", false));
        }
        
        addErrorDescriptionProp(ps);
        return ps;
    }
    
    @Override
    public Geom[] doExecute(
            Geom[] inputGeoms, 
            ArrayList<String> labels, 
            ArrayList<Integer> levels,
            ArrayList<String> objAnnotations) {
        // The license is checked before any geometry is converted or modified.
        LicenseChecker.require(LicenseType.DESIGN);

        // filletChamfer modifies these converted geometries in place, and they are what the method
        // returns.
        var outputGeoms = convertCopies(inputGeoms);

        final boolean fillet3d = "Fillet3D".equals(getID());
        var edges = feature.selection("edge");
        double size = feature.getDouble("radius");
        boolean propagate = feature.getBoolean("propagate");
        boolean preserveOverlapped = feature.getBoolean("preserveoverlapped");
        boolean yshaped = feature.getBoolean("yshaped");
        // Stays false for the chamfer, and no filletsharp key is then put in the options.
        boolean filletsharp = false;
        if(fillet3d){
            filletsharp = feature.getBoolean("filletsharp");
        }
        // All properties are read before this check, but no geometry is touched until it passes.
        if(size <= 0){
            throw new FlException("Radius_must_be_positive");
        }

        // One options object is shared by all objects; the loop ends at the first object that
        // leaves errormsg in it.
        final var gbo = new GeomBuildOptions();
        for (int i = 0; i < outputGeoms.length; i++) {
            // For each output geometry, process the selected entities
            int[] entities = ArrayUtil.offset(edges.entities(labels.get(i), 1), -1);

            // The object's selected edge numbers are shifted to zero-based; for example, edges 2
            // and 7 become 1 and 6.
            var opts = new GeomBuildOptions();
            // The kernel type is the lowercased operation label, the same label used in the
            // property and message texts.
            opts.setString("type", this.getOperationLabel().toLowerCase(Locale.ENGLISH));
            opts.setDouble("radius", size);
            // Boolean switches are passed to the kernel as the strings "on" and "off".
            opts.setString("propagate", propagate ? "on" : "off");
            opts.setString("preserveoverlapped", preserveOverlapped ? "on" : "off");
            opts.setString("yshaped", yshaped ? "on" : "off");
            if(fillet3d){
                opts.setString("filletsharp", filletsharp ? "on" : "off");
            }

            try{
                GeomRepairer.filletChamfer(outputGeoms[i], entities, opts, gbo);
            }catch(FlNativeException geomFailed){
                // With a single object the failing object is unambiguous, so the label is appended
                // only when there are several.
                if(labels.size() > 1){
                    // Mark error context
                    geomFailed.appendMessage("Geometry_object_X#" + labels.get(i));
                }
                throw geomFailed;
            }
            // The kernel can report a failure through gbo instead of throwing; objname is added so
            // throwGeomError can name the object. throwGeomError always throws when errormsg is
            // present, so outputs are returned only if no object reported one.
            if(gbo.hasKey("errormsg")){
                gbo.putString("objname", labels.get(i));
                throwGeomError(gbo);
                break;
            }
        }
        return outputGeoms;
    }
    
    /**
     * Does nothing without errormsg; otherwise it always ends by throwing gfEx after recording the
     * problem node.
     */
    private void throwGeomError(GeomBuildOptions failedBuild) {
        if (failedBuild.hasKey("errormsg")) {
            String errorMsg = failedBuild.getString("errormsg");
            String objName = failedBuild.getString("objname");
            // The -1 defaults stay only when the matching keys are absent, and then the values are
            // never used, because nSelections does not count them.
            int edgeNo = -1, boNo = -1, boDim = -1;

            var errorDescriptions = new ArrayList<String>();
            
            var gfEx = new FlException(errorMsg);
            int nSelections = 0;
            if (failedBuild.hasKey("edgnumber")) {
                edgeNo = failedBuild.getInt("edgnumber");
                ++nSelections;
                gfEx.addParameterPair("Edge_to_" + this.getOperationLabel().toLowerCase(Locale.ENGLISH), edgeNo);                
                errorDescriptions.add("Edge_to_"+this.getOperationLabel().toLowerCase(Locale.ENGLISH));
                // A related topology entity is read only when an edge number was reported, so
                // nSelections is 0, 1 or 2.
                if (failedBuild.hasKey("topolnumber")) {
                    boNo = failedBuild.getInt("topolnumber");
                    boDim = failedBuild.getInt("topoldim");
                    ++nSelections;
                    // Builds a "Related_" key from the lowercased entity name for the space
                    // dimension and the reported dimension.
                    String topolDescr = "Related_"+com.zentaria.util.methods.EntityNames.getEntityName(
                            this.geomSequence.getSDim(), boDim, 
                            false).toLowerCase();
                    gfEx.addParameterPair(topolDescr, boNo);
                    errorDescriptions.add(topolDescr);
                }
            }
            if(errorDescriptions.size() > 0){
                // The descriptions are stored in the same order as entity1 and entity2 on the
                // problem node.
                this.feature.set("errseldescr", errorDescriptions.toArray(new String[errorDescriptions.size()]));
            }
            
            gfEx.appendMessage("Geometry_object_X#" + objName);

            // For example, edgnumber alone gives 1 and GeomErrorSel, edgnumber plus topolnumber
            // gives 2 and GeomErrorSel2, and neither gives GeomError.
            final String problemType = nSelections == 1
                    ? "GeomErrorSel" : (nSelections == 2 ? "GeomErrorSel2" : "GeomError");
            var problem = (GeomProblemFeature) this.feature.problem().create("error", problemType);
            problem.set("message", errorMsg);
            if (nSelections >= 1) {
                var problemEdgeSelection = problem.selection("entity1");
                // The edge selection is initialised at dimension 1, while entity2 below uses the
                // dimension the kernel reported; both are locked after filling.
                problemEdgeSelection.init(1);
                problemEdgeSelection.add(objName, edgeNo, new int[0]);

                problemEdgeSelection.setLocked(true);
            }
            if (nSelections >= 2) {
                var problemBoundarySelection = problem.selection("entity2");
                problemBoundarySelection.init(boDim);
                problemBoundarySelection.add(objName, boNo, new int[0]);

                problemBoundarySelection.setLocked(true);
            }
            
            // Thrown only after the problem node exists, so the problem stays recorded on the
            // feature.
            throw gfEx;
        }
    }
    
    @Override
    public int[][] getAllowedSelectionEdims() {
        // Only dimension 1 is allowed, matching edges.entities(label, 1) in doExecute.
        return new int[][]{{1}};
    }
    
    
    @Override
    public String[] getInputPropNames() {
        return new String[]{"edge"};
    }
    
    @Override
    public String[] getSelectionDescriptions() {
        // Uses the operation label rather than the raw ID, unlike the vertex-based FilletChamfer.
        return new String[]{"Edges_to_" + getOperationLabel().toLowerCase(Locale.ENGLISH)};
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
       return GeometryOperation.KeepType.NO;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List ret = new ArrayList();
        ret.add(new FeatureGroupInfo("Edges", true, true, new String[]{"edge"}));
        ret.add(new FeatureGroupInfo("Radius", true, true, new String[]{"radius"}));
        
        FeatureGroupInfo opts = new FeatureGroupInfo("Options", true, true, new String[]{"propagate", "preserveoverlapped", "yshaped"});
        
        // filletsharp joins the Options group only for Fillet3D, matching where the property is
        // registered.
        if("Fillet3D".equals(getID()))
            opts.addItemName("filletsharp");
        ret.add(opts);
        return ret;
    }
    
    @Override
    public boolean requireCad() {
        return true;
    }
    
    @Override
    public LicenseType[] getRequiredLicense() {
        // Matches the LicenseChecker.require call at the start of doExecute.
        return new LicenseType[]{LicenseType.DESIGN};
    }
    
    
    private String getOperationLabel() {
        // Resolves the label from this feature's ID; it feeds the kernel type option and all
        // "_to_" message keys.
        return GeomOperationID.ID.fromId(this.getID()).getLabel();
    }
    
    @Override
    protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeom, 
        GeomManager geomManager, 
        int[][] inAssoc, 
        int[][] outAssoc) {
        // Passes the input and output geometries and both association arrays straight to
        // assembleRenderCache.
        assembleRenderCache(inputGeoms, outputGeom, geomManager, inAssoc, outAssoc);
    }
    
    
}
