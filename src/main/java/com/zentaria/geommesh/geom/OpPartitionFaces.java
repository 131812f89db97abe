/*
 * Splits selected faces of 3D objects using one of three tool kinds chosen by the "partitionwith"
 * property: curve segments between vertices, extended edges, or a box placed by a work plane. The
 * chosen mode drives everything else. createPropSet registers one sub-property per mode, and the
 * selection dimensions, input names, descriptions and focus selection all switch on the same mode
 * string from getPartitionMode. doExecute takes the face objects as the first offsets.get(0)
 * inputs and any tool objects after them, builds per-face tool groups, and runs one partition per
 * face object inside a GeomTask. createOutputAssoc then links each output to its face input and,
 * depending on the mode, to the edge inputs or the work plane feature.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.properties.WorkPlaneReferenceCheck;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.GeomObjectUnionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.model.selections.PlaneSpanningCurveFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no instance fields, only constants, so every mode-dependent answer is recomputed from
 * the current "partitionwith" value on each call through the inherited propSet.
 */
public class OpPartitionFaces extends OpPartition {
    
    // Input names
    private static final String FACE = "face";
    
    /**
     * Description key for the face selection, paired with FACE in getSelectionDescriptions.
     */
    private static final String FACES_TO_PARTITION = "Faces_to_partition";

    /**
     * Mode value for curve segments between vertices; it is also the default because it is first
     * in the choice list built in createPropSet.
     */
    private static final String CURVE_SEGMENTS = "curvesegments";
    
    /**
     * Input name of the vertex selection registered under the curve segment mode; doExecute reads
     * the vertex entities from it.
     */
    private static final String VERTEX_SEGMENT = "vertexsegment";
    private static final String VERTICES_DEFINING_CURVE_SEGMENTS = "Vertices_defining_curve_segments";
    /**
     * Mode value for extended edges; EXTENDED_EDGE below is the input name of the matching edge
     * selection.
     */
    private static final String EXTENDED_EDGES = "extendededges";
    private static final String EXTENDED_EDGE = "extendededge";
    private static final String PLANAR_EDGES = "Planar_edges";
    /**
     * Entity dimension of faces, used both as the reported selection dimension and when reading
     * face entity indices; vertices use 0 and edges 1 elsewhere in this class.
     */
    private static final int faceSelectionEdim = 2;

    public OpPartitionFaces (String operationId) {
        super (operationId);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        // Starts from the base property set so the inherited properties are already registered
        // before the mode-specific ones are added.
        PropSet propSet = super.createPropSet(seqInfo);

        // Add active work plane as explicit option
        
        //Make partition option property
        String[] allChoices = new String[]{
                CURVE_SEGMENTS,
                EXTENDED_EDGES,
                "workplane",
        };

        String[] allDescriptions = new String[]{
                "Curve_segments_between_vertices",
                "Extended_edges",
                "Work_plane",
        };

        // Curve segments is the default choice; below, each choice value gets its own sub-property
        // registered against it.
        ChoiceProp partitionproperty = new ChoiceProp("partitionwith", "Partition_with",
                allChoices[0], allChoices, allDescriptions);
        
        // Vertex choice

        GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(geomSequence, feature, new int[]{0});
        // The vertex filter accepts only entity dimension 0, matching the {0} tool dimension that
        // getAllowedSelectionEdims reports for this mode.
        partitionproperty.registerProp(allChoices[0], new SelectionProperty(VERTEX_SEGMENT, VERTICES_DEFINING_CURVE_SEGMENTS, filter));
        
        // Edge choice
        
        GeomObjectSelectionFilter edgespacefilter = new PlaneSpanningCurveFilter(geomSequence,feature);
        LinearEntitySelectionFilter linearfilter = new LinearEntitySelectionFilter(geomSequence, feature, new int[]{1});
        GeomObjectSelectionFilter[] filters = new GeomObjectSelectionFilter[]{edgespacefilter,linearfilter};
        // Edges go through a union of a plane-spanning curve filter and a linear-entity filter
        // limited to dimension 1; the filter variable is reused to hold this union.
        filter = new GeomObjectUnionFilter(filters);
        partitionproperty.registerProp(allChoices[1], new SelectionProperty(EXTENDED_EDGE, PLANAR_EDGES, filter));
        
        // Work plane choice
        
        PropChoices choices = new PropChoices(new String[] {"none"}, new String[] {"None"});
        // The work plane reference is stored as a string whose only fixed choice is "none", and
        // the reference check below uses the same "none" value.
        StringProp workplaneref = new StringProp ("workplane", "Work_plane", "none", choices);
        ReferenceProperty refprop = new ReferenceProperty ("workplane", "Work_plane", new WorkPlaneReferenceCheck (feature, "none"));
        ReferenceChoiceProp choiceprop = new ReferenceChoiceProp (refprop);
        choiceprop.setStringProp (workplaneref);
        partitionproperty.registerProp(allChoices[2], choiceprop);

        Property extraKeyProp = new StringProp("extrainputkey","Extra input key","0");
        extraKeyProp.annotate().hidden().internal();
        propSet.registerProp(extraKeyProp);

        // The mode choice is registered between the hidden extra key and the repair tolerance
        // property; getGUIGroupInfoList later refers to "partitionwith" and "repairtoltype" by
        // name.
        propSet.registerProp(partitionproperty);
        propSet.registerProp(createRepairTolProp (seqInfo));
        // The hidden representation property defaults to the sequence's current representation.
        // doExecute copies it into the build options unless an input comes from a
        // CadOpConvertToZENTARIA feature.
        choices = new PropChoices(new String[]{"zentaria", "cadps"}, new String[]{"ZENTARIA geometry", "CAD Import Module geometry"});
        Property geomrep = new StringProp("geomrep", "#Representation", seqInfo.geomRep, choices);
        geomrep.annotate().hidden();
        propSet.registerProp(geomrep);
        
        return propSet;
    }

    /**
     * Returns the empty string when the property set or the mode property is missing, so callers
     * can use equals without a null check. An empty mode falls through to the faces-only or no-op
     * branch in every method.
     */
    private String getPartitionMode() {
        if (propSet == null)
            return "";
        ChoiceProp cp = (ChoiceProp) propSet.getProperty("partitionwith");
        if (cp == null)
            return "";
        return cp.getString();
    }

    @Override
    public int[][] getAllowedSelectionEdims() {
        String partMode;
        partMode = getPartitionMode();

        // The outer array has one entry per input, in the order of getInputPropNames. The work
        // plane mode and an unset mode share the last branch because their tool is not a
        // selection.
        if(partMode.equals(CURVE_SEGMENTS)){
            // Vertices and an arbitrary number of faces must be selected
            return new int[][]{{faceSelectionEdim},{0}};
        }
        else if(partMode.equals(EXTENDED_EDGES)){
            // Edges and an arbitrary number of faces must be selected
            return new int[][]{{faceSelectionEdim},{1}};
        }
        else
            // Only faces are selected
            return new int[][]{{faceSelectionEdim}};
    }

    @Override
    public String[] getInputPropNames() {
        String partMode;
        // Gives the same three outcomes as getAllowedSelectionEdims, so the names and dimensions
        // stay aligned index by index.
        partMode = getPartitionMode();

        if(partMode.equals(CURVE_SEGMENTS)){
            // Vertices and an arbitrary number of faces must be selected
            return new String[]{FACE,VERTEX_SEGMENT};
        }
        else if(partMode.equals(EXTENDED_EDGES)){
            // Edges and an arbitrary number of faces must be selected
            return new String[]{FACE,EXTENDED_EDGE};
        }
        else
            // Only faces are selected
            return new String[]{FACE};
    }

    @Override
    public String[] getSelectionDescriptions() {
        String partMode;

        // Descriptions are listed in the same order as the input names, with the face description
        // always first.
        partMode = getPartitionMode();
        if(partMode.equals(CURVE_SEGMENTS)){
            // Vertices and an arbitrary number of faces must be selected
            return new String[]{FACES_TO_PARTITION,VERTICES_DEFINING_CURVE_SEGMENTS};
        }
        else{
            if(partMode.equals(EXTENDED_EDGES)){
                // Edges and an arbitrary number of faces must be selected
                return new String[]{FACES_TO_PARTITION,PLANAR_EDGES};
            }
            else
                // Only faces are selected
                return new String[]{FACES_TO_PARTITION};
        }
    }

    @Override
    public String getFocusSelection(String paramID)
    {
        // Focus goes to the tool selection when the mode has one (VERTEX_SEGMENT or
        // EXTENDED_EDGE), and to FACE otherwise; paramID does not affect the result.
        String [] inputNames = getInputPropNames();
        for (int i = 0; i < inputNames.length; i++)
            if(!inputNames[i].equals(FACE))
                return inputNames[i];
        return FACE;
    }

    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
        // Two entries, one for the face selection and one for the tool selection, both of type
        // ENTITIESONLY.
        return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.ENTITIESONLY, 
                GeomObjectSelectionFilter.Type.ENTITIESONLY};
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.NO;
    }

    @Override
    public String[] getRemovableInputPropNames() {
        // Only the face selection is listed; the vertex and edge selections are not.
        return new String[] {FACE};
    }

    /** Creates snapshot (i.e. base) for feature.
     * @return The snapshot */
    @Override
    protected FeatureGroupInfo getSnapshotForFeature()
    {
        return new FeatureGroupInfo(getDescription(), true, true, new String[]{FACE});
    }

    /** Subclass GeomOperation informs framework about property groups in GUI.
     *  @return List of property groups */
    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList()
    {
        // Builds a fresh snapshot group on each call and adds the mode and repair tolerance type
        // properties, so the GUI gets a single group.
        FeatureGroupInfo base = getSnapshotForFeature();
        base.addItemName("partitionwith");
        base.addItemName("repairtoltype");
        List<FeatureGroupInfo> output = new ArrayList<>();
        output.add(base);
        return output;
    }


    @Override
    public final IGeomOperation.InsertionType getInsertionType (){
        return IGeomOperation.InsertionType.General;
    }
    
    @Override
    public int[][] createOutputAssoc(Geom[] geoms, int[][] inputassoc,
                                     List<GeomFeatureList> featureListArr)
    {
        // Propagate the input association to the output
        int numFaces = geoms.length;
        // In the edge mode, the code reads inputassoc as the numFaces face entries first and the
        // edge entries after them, matching the input order in doExecute.
        int numInputs = inputassoc.length;
        
        // One output id group per output geom. Every branch returns this same array; only the
        // associations added to the managers differ.
        int [][] entgroups = buildOutputAssocIds (geoms);
        
        // Create output association and output history.
        String partMode = getPartitionMode();

        // Each output is linked only to its own face input; the vertex inputs are not recorded in
        // the association.
        if(partMode.equals(CURVE_SEGMENTS)){
            // A vertex and face object are selected
            assignOutputAssoc(geoms, entgroups, inputassoc, geomSequence.geomManagerNative().getGeomManagerNewVersion());
            // The same associations are written to each extra feature list's manager as well as to
            // the sequence's new-version manager.
            for(GeomFeatureList extraList: featureListArr){
                assignOutputAssoc(geoms,entgroups,inputassoc,extraList.getGeomManager());
            }
            return entgroups;
        }
        else if(partMode.equals(EXTENDED_EDGES)){
            // A curve and face object are selected
            List<GeomManager> all_managers = new ArrayList<>(featureListArr.size()+1);
            all_managers.add(geomSequence.geomManagerNative().getGeomManagerNewVersion());
            
            for (GeomFeatureList extraList : featureListArr) {
                all_managers.add(extraList.getGeomManager());
            }
            
            // Slot 0 holds the current face and slots 1 onward hold every edge input. Example: 2
            // faces and 2 edge inputs give numInputs 4 and a length of 3, so each output is linked
            // to [face i, edge 0, edge 1].
            int [][] entgroup = new int[numInputs - numFaces +1][]; 
            
            int prev_size = entgroup.length - 1;
            for(int ii=0; ii<prev_size; ii++){
                entgroup[ii+1] = inputassoc[ii + numFaces];
            }
            
            for (int iii = 0; iii < numFaces; iii++) {

                // Only slot 0 changes per face; the edge slots filled above stay the same for
                // every output.
                entgroup[0] = inputassoc[iii];
                for (GeomManager geomMgr : all_managers) {
                    geomMgr.addAssociation(new Geom[]{geoms[iii]},
                            new int[][]{entgroups[iii]},
                            entgroup,
                            0);
                }
            }
            return entgroups;
        }
        else if(partMode.equals("workplane")){
            // Face objects are partitioned by a work plane

            List<GeomManager> managers = new ArrayList<>(featureListArr.size()+1);
            managers.add(geomSequence.geomManagerNative().getGeomManagerNewVersion()); 
            for (GeomFeatureList extraList : featureListArr) {
                managers.add(extraList.getGeomManager());
            }

            int featureID = feature.getId();
            // The work plane feature is looked up by the name stored in the feature's "workplane"
            // property.
            String workplaneref = feature.getString("workplane");
            GeomFeature wp = geomSequence.feature(workplaneref);
            
            int [][] entgroup = new int[2][];
            
            for (int jj = 0; jj < numFaces; jj++) {

                entgroup[0] = inputassoc[jj];

                // The second group is built from the feature id plus one, the face index jj and
                // the work plane feature's id.
                entgroup[1] = new int[]{featureID + 1, jj, wp.getId()};
                for (GeomManager geomMgr : managers) {
                    geomMgr.addAssociation(new Geom[]{geoms[jj]},
                            new int[][]{entgroups[jj]},
                            entgroup,
                            0);
                }
            }
            return entgroups;
        }
        else
        {
            // An unset or unknown mode adds no associations and only returns the id groups.
            return entgroups;
        }

    }

    /**
     * Links output i to input i one to one, so geoms and inputassoc must follow the same face
     * order and inputassoc must have at least geoms.length entries.
     */
    private void assignOutputAssoc(Geom[] geoms, int[][] entgroups, int[][] inputassoc, GeomManager geomMgr) {
        for (int iii = 0; iii < geoms.length; iii++) {
            geomMgr.addAssociation(new Geom[]{geoms[iii]},
                    new int[][]{entgroups[iii]},
                    new int[][]{inputassoc[iii]},
                    0);
        }
    }


    /** Create the output geoms.
     * @throws FlException on error
     * @return Array of new geoms */
    @Override
    public Geom[] doExecute(Geom[] input, ArrayList<String> inputselections, ArrayList<Integer> offsets, ArrayList<String> inputobjects)
    {
        // The first offset is the number of face objects. input holds those faces first and any
        // tool objects after them.
        int numFaces = offsets.get(0).intValue();
        Geom3 [] iterGeom = new Geom3[numFaces];
        

        for(int ii = 0; ii < numFaces; ii++){
            iterGeom[ii] = (Geom3)input[ii];
        }

        Geom3 [] output = new Geom3[numFaces];

        // With no faces, the empty array is returned before any selection, option or task work.
        if (numFaces == 0)
            return output;

        int [][] partobjs = new int[numFaces][];
        int [][] partitiontoolgroups = new int[numFaces][];
        
        String partMode;
        Geom3 [] tools;
        GeometryOperation.GeomTask partTask;
        partMode = getPartitionMode();
        // The i-th object of the face selection is paired with input[i] below, so both must be in
        // the same order.
        GeomObjectSelection faces = feature.selection(FACE);
        List<GeomObject> faceObjects = faces.getGeomObjects();

        
        GeomObjectSelection allSel;
        for (int iii = 0; iii < numFaces; iii++)
        {
            // Selection entity indices are one-based, the geometry uses zero-based indices
            partobjs[iii] = faces.entities(faceObjects.get(iii).getTag(), faceSelectionEdim);
            // Example: face entities {1, 3} become {0, 2}.
            for (int sss=0; sss < partobjs[iii].length; sss++)
                partobjs[iii][sss] = partobjs[iii][sss]-1;
        }

        GeomBuildOptions opts = new GeomBuildOptions();
        // mesh becomes true as soon as any input selection comes from a CadOpConvertToZENTARIA
        // feature, and the loop stops at the first match.
        boolean mesh = false;
        for(String name: inputselections){
            if(geomSequence.getFeatureOfObject(name).getOperation() instanceof CadOpConvertToZENTARIA)
            {
                mesh = true;
                break;
            }
        }
        
        // The representation option is set only when no such input was found; otherwise it is left
        // unset here.
        if(!mesh)
            opts.setString("geomrep", feature.getString("geomrep"));
        // Repair tolerance and norunlog are set before the mode branches, so every mode's options,
        // and the per-face copies made in the curve segment branch, include them.
        writeRepairTolerance(opts);
        opts.setInt("norunlog", 1);

        // Partition tools per face object and per face entity
        final Geom3[][][] toolGroups = new Geom3[numFaces][][];

        // Faces are objects, here they are partitioned.
        if(partMode.equals(CURVE_SEGMENTS)){
            
            allSel = feature.selection(VERTEX_SEGMENT);
            
            // Exactly as many tool inputs as face objects are required. For example, 2 faces with
            // 3 tool inputs throw before any work is done.
            if((input.length - numFaces) != numFaces)
                throw new FlException ("Each_selected_vertex_must_be_adjacent_to_a_selected_face");

            tools = new Geom3[input.length - numFaces];

            for(int ii = 0; ii < input.length - numFaces; ii++){
                tools[ii] = (Geom3)input[ii + numFaces];
            }

            // The iii-th vertex selection object is paired with the iii-th tool input, tools[iii].
            List<GeomObject> VertexSegments = allSel.getGeomObjects();

            // Used selection for the curve segment to determine which vertices are part
            // of the curve segment.

            int geomIndex;
            
            for (int iii = 0; iii < input.length - numFaces; iii++)
            {
                geomIndex = -1;
                
                // Find the face object that the selected vertices belong to
                
                for(int faceselect_ii = 0; faceselect_ii < numFaces; faceselect_ii++){
                    // Matches by reference: the tool input must be the very same Geom instance as
                    // one of the face inputs, which ties the vertices to a selected face object.
                    if(iterGeom[faceselect_ii] == tools[iii]){
                        geomIndex = faceselect_ii;
                        break;
                    }
                }
                
                if(geomIndex == -1)
                    throw new FlException ("Each_selected_vertex_must_be_adjacent_to_a_selected_face");
                
                int [] vertexIndices = allSel.entities(VertexSegments.get(iii).getTag(),0);
                // If two tool inputs map to the same face object, the later one replaces the
                // earlier vertex group.
                partitiontoolgroups[geomIndex] = new int[vertexIndices.length];
                
                for(int vv = 0; vv < vertexIndices.length; vv++){
                     // Vertex indices are shifted from one-based to zero-based, the same way as
                     // the face indices.
                     partitiontoolgroups[geomIndex][vv] = vertexIndices[vv] - 1;
                }
            }
            
            // These options are set before the per-face copies below, so each copy inherits them.
            opts.setInt("toolsassoc", 0);
            opts.setInt("toolshistory", 0);
            opts.setInt("checkignore", 0);
            
            GeomBuildOptions[] optsGroup = new GeomBuildOptions[numFaces];
            for (int iii = 0; iii < numFaces; iii++)
            {
                // Each face gets its own copy of opts. The copy is used to build that face's curve
                // segment tools and again in its partition call inside the task.
                optsGroup[iii] = new GeomBuildOptions(opts);
                toolGroups[iii] = iterGeom[iii].createCurveSegmentTools(partobjs[iii],
                        partitiontoolgroups[iii],
                        optsGroup[iii]);
            }

            partTask = new GeometryOperation.GeomTask (input, geomSequence.getSDim(), opts)
            {
                @Override
                protected void doRun() throws FlException
                {
                    double usedRepairTol = 0.0;
                    double usedAbsRepairTol = 0.0;
                    for(int iii = 0; iii < iterGeom.length; iii++)
                    {
                        output[iii] = Geom3.partitionFaces(iterGeom[iii], partobjs[iii],
                                toolGroups[iii], optsGroup[iii], results, this);
                        // Each partition call overwrites the shared results, so the largest used
                        // tolerances are tracked across faces. Example: face 0 reports 1e-6 and
                        // face 1 reports 0; results would otherwise end at 0, but the maximum
                        // written back is 1e-6.
                        usedRepairTol = Math.max (usedRepairTol, results.getDouble("usedrepairtol"));
                        usedAbsRepairTol = Math.max (usedAbsRepairTol, results.getDouble("usedabsrepairtol"));
                    }
                    // A zero maximum leaves in place whatever the last call stored.
                    if (usedRepairTol > 0) results.setDouble("usedrepairtol", usedRepairTol);
                    if (usedAbsRepairTol > 0) results.setDouble("usedabsrepairtol", usedAbsRepairTol);
                }
            };
            partTask.run();
            partTask.addWarnings(feature);
            buildOutputAssocIds(partTask.getResults());

        }
        // Faces are objects, others define curves defining a partition plane.
        else if(partMode.equals(EXTENDED_EDGES)){

            allSel = feature.selection(EXTENDED_EDGE);
            
            if((input.length - numFaces) != numFaces)
                throw new FlException ("Each_selected_edge_must_be_adjacent_to_a_selected_face");

            tools = new Geom3[input.length - numFaces];

            for(int ii = 0; ii < input.length - numFaces; ii++){
                tools[ii] = (Geom3)input[ii + numFaces];
            }

            List<GeomObject> EdgeSegments = allSel.getGeomObjects();

            int geomIndex;
            
            for (int iii = 0; iii < input.length - numFaces; iii++)
            {
                geomIndex = -1;

                // Find the face object that the selected edges belong to

                for(int faceselect_ii = 0; faceselect_ii < numFaces; faceselect_ii++){
                    if(iterGeom[faceselect_ii] == tools[iii]){
                        geomIndex = faceselect_ii;
                        break;
                    }
                }

                if(geomIndex == -1)
                    throw new FlException ("Each_selected_edge_must_be_adjacent_to_a_selected_face");

                // Edge indices are read at dimension 1 and shifted to zero-based like the vertex
                // indices.
                int [] edgeIndices = allSel.entities(EdgeSegments.get(iii).getTag(),1);
                partitiontoolgroups[geomIndex] = new int[edgeIndices.length];

                for(int vv = 0; vv < edgeIndices.length; vv++){
                    partitiontoolgroups[geomIndex][vv] = edgeIndices[vv] - 1;
                }
            }

            for (int iii = 0; iii < numFaces; iii++)
            {
                // Extended edge tools are built without options, before the tool options below are
                // set.
                toolGroups[iii] = iterGeom[iii].createExtendedEdgeTools(partobjs[iii], partitiontoolgroups[iii]);
            }
            
            // Unlike the other two modes, tool association, tool history and ignore checking are
            // switched on here; createOutputAssoc likewise links each output to the edge inputs in
            // this mode.
            opts.setInt("toolsassoc", 1);
            opts.setInt("toolshistory", 1);
            opts.setInt("checkignore", 1);
            
            partTask = new GeometryOperation.GeomTask(input, geomSequence.getSDim(), opts) 
            {
                @Override
                protected void doRun() throws FlException
                {
                    double usedRepairTol = 0;
                    double usedAbsRepairTol = 0;
                    int iii;
                    for(iii = 0; iii < iterGeom.length; iii++)
                    {
                        // Uses the options of the task, which was constructed with opts, rather
                        // than a per-face copy.
                        output[iii] = Geom3.partitionFaces(iterGeom[iii], partobjs[iii],
                                toolGroups[iii], options, results, this);

                        usedRepairTol = Math.max (usedRepairTol, results.getDouble("usedrepairtol"));
                        usedAbsRepairTol = Math.max (usedAbsRepairTol, results.getDouble("usedabsrepairtol"));
                    }

                    if (usedRepairTol > 0)
                        results.setDouble("usedrepairtol", usedRepairTol);
                    if (usedAbsRepairTol > 0)
                        results.setDouble("usedabsrepairtol", usedAbsRepairTol);
                }
            };
            partTask.run();
            partTask.addWarnings(feature);
            buildOutputAssocIds(partTask.getResults());

        }
        // Faces are objects, the active work plane is the tool.
        else if(partMode.equals("workplane")){
            
            double[][] tempworkplane;
            // The box tool is placed using the matrix of the active work plane feature.
            tempworkplane = getActiveWorkPlaneFeature().getWorkPlaneMatrix();

            for(int iii = 0; iii < numFaces; iii++){
                // One box tool per face object, built from that object and the work plane matrix.
                Geom3 tmp = (Geom3) OpPartition.makeBoxGeom(input[iii], tempworkplane);
                
                int gl = partobjs[iii].length;
                // One row per selected face entity, each holding the same single tool. Example: 3
                // selected faces on an object give [[tmp], [tmp], [tmp]].
                toolGroups[iii] = new Geom3[gl][1];
                for ( int jjj = 0; jjj < gl; jjj++) 
                    toolGroups[iii][jjj][0] = tmp;  // the same tool for every selected face
            }
            
            opts.setInt("toolsassoc", 0);
            opts.setInt("toolshistory", 0);
            opts.setInt("checkignore", 0);
            
            partTask = new GeometryOperation.GeomTask (input, geomSequence.getSDim(), opts)
            {
                @Override
                protected void doRun() throws FlException
                {
                    double usedRepairTol = 0.0;
                    double usedAbsRepairTol = 0.0;
                    for(int iii = 0; iii < iterGeom.length; iii++)
                    {
                        output[iii] = Geom3.partitionFaces(iterGeom[iii], partobjs[iii],
                                toolGroups[iii], options, results, this);
                        usedRepairTol = Math.max (usedRepairTol, results.getDouble("usedrepairtol"));
                        usedAbsRepairTol = Math.max (usedAbsRepairTol, results.getDouble("usedabsrepairtol"));
                    }

                    if (usedRepairTol > 0) results.setDouble("usedrepairtol", usedRepairTol);
                    if (usedAbsRepairTol > 0) results.setDouble("usedabsrepairtol", usedAbsRepairTol);
                }
            };
            partTask.run();
            partTask.addWarnings(feature);
            buildOutputAssocIds(partTask.getResults());
        }

        // If the mode matches none of the three branches, output is returned as allocated, holding
        // nulls.
        return output;
    }

    @Override
    public String getChangeableFeatureGroupPropName() {
        // Names the mode property, the same value that decides the inputs, selections, tools and
        // output associations above.
        return "partitionwith";
    }

}
