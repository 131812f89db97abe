/*
 * Partitions selected domains of input geometry objects with tools chosen by a "partitionwith"
 * choice: lines or segments through vertices, edges, extended edges, faces, extended faces, a work
 * plane, or whole objects. createPropSet builds that choice and hangs the matching selection
 * properties under each option, offering vertex and edge options in 2D and work plane and face
 * options otherwise. The stored choice then drives the selection lists, descriptions, allowed
 * entity dimensions, doExecute and createOutputAssoc through matching branches. doExecute treats
 * its inputs as the objects to partition followed by the tool objects, builds tool geometry, and
 * partitions each object inside a GeomTask that keeps the largest repair tolerances used. The
 * objects option is hidden once this feature sits after a feature tagged "fin", and handleMove and
 * canCopyTo keep the stored choice in line with that rule.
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
import com.zentaria.model.selections.CircularCurveSelectionFilter;
import com.zentaria.model.selections.CylindricalSurfaceSelectionFilter;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.GeomObjectUnionFilter;
import com.zentaria.model.selections.LinearEntitySelectionFilter;
import com.zentaria.model.selections.SphericalSurfaceSelectionFilter;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses spatialDim, geomSequence, feature, propSet and several helpers that this class does not
 * declare, so they come from OpPartition or its ancestors. Every override below branches on the
 * same "partitionwith" strings, so a new option has to be added to each branch and to
 * createPropSet together.
 */
public class OpPartitionDomains extends OpPartition {

    /**
     * The domain selection is always the first input selection. Except in one objects case, it is
     * also the only one reported as removable.
     */
    private static final String DOMAIN_PROP           = "domain";
    private static final String DOMAINS_DESCRIPTION   = "Domains_to_partition";

    /**
     * Option values stored in "partitionwith". These two exist only in the 2D choice list.
     */
    private static final String LINE_SEGMENTS_OPTION = "linesegments";
    private static final String LINES_OPTION         = "lines";

    /**
     * Only one of the two vertex selections is read at a time; getVertexSelectionName picks it
     * from the current option.
     */
    private static final String VERTEX_SEGMENT_PROP = "vertexsegment";
    private static final String VERTEX_SEGMENT_DESCRIPTION = "Vertices_defining_line_segments";
    private static final String VERTEX_LINE_PROP    = "vertexline";
    private static final String VERTEX_LINE_DESCRIPTION = "Vertices_defining_lines";

    /**
     * OBJECTS_DESCRIPTION must equal the description given to the objects option in both choice
     * lists, because FilteredChoiceProp removes the description by matching this string.
     */
    private static final String OBJECT_PROP = "object";
    private static final String OBJECTS_OPTION = "objects";
    private static final String OBJECTS_DESCRIPTION = "Objects";

    private static final String EDGES_OPTION = "edges";
    private static final String EDGE_PROP = "edge";
    private static final String EDGES_DESCRIPTION = "Edges";

    /**
     * Extended edges accept only edges that pass the linear or circular curve filters built in
     * createPropSet.
     */
    private static final String EXTENDED_EDGES_OPTION = "extendededges";
    private static final String EXTENDED_EDGE_PROP = "extendededge";
    private static final String EXTENDED_EDGES_DESCRIPTION = "Straight_or_circular_edges";

    private static final String FACES_OPTION = "faces";
    private static final String FACE_PROP = "face";
    private static final String FACES_DESCRIPTION = "Faces";

    /**
     * Extended faces accept only faces that pass the planar, cylindrical or spherical filters
     * built in createPropSet.
     */
    private static final String EXTENDED_FACES_OPTION = "extendedfaces";
    private static final String EXTENDED_FACE_PROP = "extendedface";
    private static final String EXTENDED_FACES_DESCRIPTION =
        "Planar,_cylindrical,_or_spherical_faces";

    /**
     * Passes the feature tag to OpPartition; the properties are built later by createPropSet.
     */
    public OpPartitionDomains(String tag) {
        super(tag);
    }

    /**
     * Returns true only when a feature tagged "fin" is in the linear feature list and this
     * feature's tag sits at a larger index. Example: "fin" at index 3 and this feature at 5 gives
     * true; at 2 it gives false. With no sequence, or no "fin" feature, the result is false.
     */
    private boolean isAfterFinalize() {
        if (geomSequence == null) {
            return false;
        }
        // The linear list gives each feature one position, so comparing two indices is enough to
        // decide order.
        LinearGeomFeatureList flist = geomSequence.getFeatureLinear();
        int i = flist.index("fin");
        if (i < 0) {
            // There's no Finalize feature in the sequence
            return false;
        } else {
            // There is a Finalize feature, return TRUE if this feature is after Finalize
            return flist.index(feature.tag()) > i;
        }
    }

    /**
     * An inner class, so each call can reach the enclosing operation's isAfterFinalize. The lists
     * are filtered on every call rather than once, so the objects option appears or disappears as
     * the feature moves, without rebuilding the property set.
     */
    private class FilteredChoiceProp extends PropChoices {
        public FilteredChoiceProp(String[] values, String[] descr) {
            super(values,descr);
        }
        /**
         * Skips the Finalize filtering and returns every option the list was built with.
         */
        public String[] getAllPossibleAllowedValues() {
            return super.getAllowedValues();
        }
        @Override
        public String[] getAllowedValues() {
            // Values and descriptions are filtered separately by string. They stay aligned because
            // each list holds the objects entry once, at the same position.
            String[] values = super.getAllowedValues();
            if (isAfterFinalize()) {
                // Remove the "objects" option if after finalize
                values = ArrayUtil.removeAll(values, new String[]{OBJECTS_OPTION});
            }
            return values;
        }
        @Override
        public String[] getDescriptions() {
            // Example: after Finalize in 3D, the four descriptions shrink to three, matching the
            // three values left by getAllowedValues.
            String[] descriptions = super.getDescriptions();
            if ( isAfterFinalize() ) {
                // Remove the "objects" option if after finalize
                descriptions = ArrayUtil.removeAll(descriptions, new String[]{OBJECTS_DESCRIPTION});
            }
            return descriptions;
        }
    }

    /**
     * Starts from the superclass property set and adds four things: the "partitionwith" choice
     * with its per-option sub-properties, the repair tolerance property and the geometry
     * representation choice. In 3D it also adds a hidden extra input key.
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {

        PropSet propSet = super.createPropSet(sequenceInfo);

        ChoiceProp patch;
        // 2D choice list; the default is line segments, so a new 2D feature starts by asking for
        // vertices.
        if (spatialDim == 2) {
            patch = new ChoiceProp("partitionwith",
                                   "Partition_with",
                                   OpPartitionDomains.LINE_SEGMENTS_OPTION,
                                   new FilteredChoiceProp(
                                       new String[] { OpPartitionDomains.LINE_SEGMENTS_OPTION,
                                                      OpPartitionDomains.LINES_OPTION,
                                                      OpPartitionDomains.EDGES_OPTION,
                                                      OpPartitionDomains.EXTENDED_EDGES_OPTION,
                                                      OpPartitionDomains.OBJECTS_OPTION},
                                       new String[] { "Line_segments_between_vertices",
                                                      "Lines_through_vertices",
                                                      "Edges",
                                                      "Extended_edges",
                                                      "Objects" }
                                       )
                );


            // Entity dimension 0 restricts picks to vertices. One filter serves both vertex
            // properties because only the property under the active option is used.
            GeomObjectSelectionFilter vertexFilter = new GeomObjectSelectionFilter(geomSequence, feature, new int[]{0});

            // The sub-property registered under an option is the selection that getInputPropNames
            // names for that option, so the property names here must match those returned there.
            patch.registerProp(OpPartitionDomains.LINE_SEGMENTS_OPTION,
                               new SelectionProperty(OpPartitionDomains.VERTEX_SEGMENT_PROP,
                                                     OpPartitionDomains.VERTEX_SEGMENT_DESCRIPTION,
                                                     vertexFilter));

            patch.registerProp(OpPartitionDomains.LINES_OPTION,
                               new SelectionProperty(OpPartitionDomains.VERTEX_LINE_PROP,
                                                     OpPartitionDomains.VERTEX_LINE_DESCRIPTION,
                                                     vertexFilter));

            // Entity dimension 1 restricts the plain edges selection to edges of any shape.
            GeomObjectSelectionFilter edgeFilter = new GeomObjectSelectionFilter(geomSequence,
                                                                                 feature,
                                                                                 new int[]{1});

            patch.registerProp(OpPartitionDomains.EDGES_OPTION,
                               new SelectionProperty(OpPartitionDomains.EDGE_PROP,
                                                     OpPartitionDomains.EDGES_DESCRIPTION,
                                                     edgeFilter));

            // Straight edges come from the linear filter at dimension 1 and circular ones from the
            // circular curve filter. The union filter accepts an edge that either child filter
            // accepts.
            LinearEntitySelectionFilter lineFilter = new LinearEntitySelectionFilter(geomSequence,
                                                                                     feature,
                                                                                     new int[]{1});

            CircularCurveSelectionFilter circlesFilter =
                new CircularCurveSelectionFilter(geomSequence, feature);

            GeomObjectSelectionFilter[] childFilters  = new GeomObjectSelectionFilter[] {
                lineFilter, circlesFilter
            };

            GeomObjectUnionFilter extendedFilter = new GeomObjectUnionFilter(childFilters);


            patch.registerProp(OpPartitionDomains.EXTENDED_EDGES_OPTION,
                               new SelectionProperty(OpPartitionDomains.EXTENDED_EDGE_PROP,
                                                     OpPartitionDomains.EXTENDED_EDGES_DESCRIPTION,
                                                     extendedFilter));
        }
        else {
            // 3D choice list; the default is "workplane", which, unlike the other options, has no
            // named constant.
            patch = new ChoiceProp("partitionwith",
                                   "Partition_with",
                                   "workplane",
                                   new FilteredChoiceProp(
                                       new String[] { "workplane",
                                                      OpPartitionDomains.FACES_OPTION,
                                                      OpPartitionDomains.EXTENDED_FACES_OPTION,
                                                      OpPartitionDomains.OBJECTS_OPTION},
                                       new String[] { "Work_plane",
                                                      OpPartitionDomains.FACES_DESCRIPTION,
                                                      "Extended_faces",
                                                      OpPartitionDomains.OBJECTS_DESCRIPTION }
                                       )
                );


            // The work plane value is a string whose fixed choice list holds only "none". Wrapping
            // it in a ReferenceChoiceProp with a WorkPlaneReferenceCheck lets the stored value
            // name a work plane feature, which createOutputAssoc later looks up through
            // feature.getString("workplane").
            PropChoices choices = new PropChoices(new String[] {"none"}, new String[] { "None"});
            StringProp prop = new StringProp("workplane",
                                             "Work_plane", "none", choices);

            WorkPlaneReferenceCheck check = new WorkPlaneReferenceCheck(feature, "none");
            ReferenceProperty propref = new ReferenceProperty("workplane",
                                                              "Work_plane", check);
            ReferenceChoiceProp refChoice = new ReferenceChoiceProp(propref);
            refChoice.setChoice(prop);

            patch.registerProp("workplane", refChoice);

            // Entity dimension 2 restricts the plain faces selection to faces of any shape.
            GeomObjectSelectionFilter faceFilter = new GeomObjectSelectionFilter(geomSequence,
                                                                                 feature,
                                                                                 new int[]{2});

            patch.registerProp(OpPartitionDomains.FACES_OPTION,
                               new SelectionProperty(OpPartitionDomains.FACE_PROP,
                                                     OpPartitionDomains.FACES_DESCRIPTION,
                                                     faceFilter));

            // Planar faces come from the linear filter at dimension 2. Together with the
            // cylindrical and spherical filters they form the union behind extended faces.
            LinearEntitySelectionFilter planarFilter = new LinearEntitySelectionFilter(geomSequence,
                                                                                       feature,
                                                                                       new int[]{2});

            CylindricalSurfaceSelectionFilter cylindricalFilter =
                new CylindricalSurfaceSelectionFilter(geomSequence, feature);

            SphericalSurfaceSelectionFilter sphericalFilter =
                new SphericalSurfaceSelectionFilter(geomSequence, feature);

            GeomObjectSelectionFilter[] childFilters  = new GeomObjectSelectionFilter[] {
                planarFilter, cylindricalFilter, sphericalFilter
            };

            GeomObjectUnionFilter extendedFilter = new GeomObjectUnionFilter(childFilters);


            patch.registerProp(OpPartitionDomains.EXTENDED_FACES_OPTION,
                               new SelectionProperty(OpPartitionDomains.EXTENDED_FACE_PROP,
                                                     OpPartitionDomains.EXTENDED_FACES_DESCRIPTION,
                                                     extendedFilter));

            // Registered on the property set directly rather than under an option, so it exists
            // for every 3D choice. It is marked advanced and hidden, with a default of "0".
            Property extrainputkey = new StringProp("extrainputkey",
                                                    "Extra input key",
                                                    "0");
            extrainputkey.annotate().markAdvanced().markHidden();

            propSet.registerProp(extrainputkey);
        }
        // Registered after the if/else, so the objects option carries the same two sub-properties
        // in 2D and 3D.
        GeomObjectSelectionFilter objectsfilter =
            new GeomObjectSelectionFilter(geomSequence, feature);
        patch.registerProp(OpPartitionDomains.OBJECTS_OPTION,
        		new SelectionProperty(OpPartitionDomains.OBJECT_PROP,
                                      OpPartitionDomains.OBJECTS_DESCRIPTION,
                                      objectsfilter));
        // keepobject defaults to true. getRemovableInputPropNames reads it to decide whether the
        // object selection may be removed.
        patch.registerProp(OpPartitionDomains.OBJECTS_OPTION,
                           new BooleanProp("keepobject",
                                           "Keep_objects",
                                           true));

        // The choice must be registered here, after all its sub-properties are attached; the later
        // getters look it up by the name "partitionwith".
        propSet.registerProp(patch);
        propSet.registerProp(createRepairTolProp(sequenceInfo));
            Property geomrep;
            // The default representation comes from sequenceInfo.geomRep. doExecute copies the
            // chosen value into the build options only when no input comes from a
            // CadOpConvertToZENTARIA feature.
            PropChoices choices = new PropChoices (new String[]{"zentaria",
                                                                "cadps"},
                                                   new String[]{"ZENTARIA geometry",
                                                                "CAD Import Module geometry"});
            geomrep = new StringProp("geomrep", "#Representation",
                                         sequenceInfo.geomRep,
                                         choices);
            geomrep.annotate().markAdvanced();

            propSet.registerProp(geomrep);

        return propSet;
    }

    /**
     * Returns "" when no property set or no "partitionwith" property exists. "" matches no option,
     * so every branching method below falls to its last case; getInputPropNames, for example, then
     * returns only the domain selection.
     */
    private String getPartitionWith() {
        if (propSet == null) return "";
        ChoiceProp wp = (ChoiceProp)propSet.getProperty("partitionwith");
        if (wp == null) return "";
        return wp.getString();
    }

    /**
     * Throws when there is no property set to read. Any option other than line segments maps to
     * the lines description, so callers should use this only for the two vertex options.
     */
    private String getVertexSelectionDescription() {
        String propname = getVertexSelectionName();

        if (propname == null) {
            throw new RuntimeException("Vertex selection expected");
        } else if (propname.equals(OpPartitionDomains.VERTEX_SEGMENT_PROP)) {
            return OpPartitionDomains.VERTEX_SEGMENT_DESCRIPTION;
        } else {
            return OpPartitionDomains.VERTEX_LINE_DESCRIPTION;
        }
    }

    /**
     * Any choice other than "linesegments" yields the vertexline name, including non-vertex
     * options; only getInputPropNames calls it, for the two vertex options.
     */
    private String getVertexSelectionName() {
        if (propSet == null) return null;
        ChoiceProp wp = (ChoiceProp)propSet.getProperty("partitionwith");
        if (wp == null) return null;
        String choice = wp.getString();
        if (choice.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION)) {
            return OpPartitionDomains.VERTEX_SEGMENT_PROP;
        } else {
            return OpPartitionDomains.VERTEX_LINE_PROP;
        }
    }

    /**
     * Returns one row per entry of getInputPropNames, in the same order: the domains at
     * spatialDim, then the entity dimension of the tool selection. Example: 2D with the edges
     * option gives {{2},{1}}.
     */
    @Override
    public int[][] getAllowedSelectionEdims() {
        String choice = getPartitionWith();
        if (choice.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION) ||
            choice.equals(OpPartitionDomains.LINES_OPTION)) {
            // new int[1] holds a single 0, the vertex dimension.
            return new int[][]{new int[]{spatialDim}, new int[1]};
        }
        else if (choice.equals(OpPartitionDomains.EDGES_OPTION) ||
                 choice.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION)){
            return new int[][]{new int[]{spatialDim}, new int[]{1}};
        }
        else if (choice.equals(OpPartitionDomains.FACES_OPTION) ||
                 choice.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)) {
            return new int[][]{new int[]{spatialDim}, new int[]{2}};
        }
        else if (choice.equals(OpPartitionDomains.OBJECTS_OPTION)) {
            // No entity dimension restriction for the object selection
            return new int[][]{new int[]{spatialDim}, null};
        }
        else {
            // Reached for "workplane" and for "", where the domain selection is the only input.
            return new int[][]{new int[]{spatialDim}};
        }
    }

    /**
     * Order matters: the domain always comes first, and getAllowedSelectionEdims and
     * getSelectionDescriptions return rows in the same positions.
     */
    @Override
    public String[] getInputPropNames() {
        String choice = getPartitionWith();
        if (choice.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION) ||
            choice.equals(OpPartitionDomains.LINES_OPTION)) {
            // Picks vertexsegment or vertexline from the current option, so the segment and line
            // options read different selections.
            return new String[]{OpPartitionDomains.DOMAIN_PROP, getVertexSelectionName()};
        }
        else if (choice.equals(OpPartitionDomains.EDGES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.EDGE_PROP};
        }
        else if (choice.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.EXTENDED_EDGE_PROP};
        }
        else if (choice.equals(OpPartitionDomains.FACES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.FACE_PROP};
        }
        else if (choice.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.EXTENDED_FACE_PROP};
        }
        else if (choice.equals(OpPartitionDomains.OBJECTS_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.OBJECT_PROP};
        }
        else {
            return new String[]{OpPartitionDomains.DOMAIN_PROP};
        }
    }

    /**
     * Returns user-facing labels parallel to getInputPropNames, so entry i describes selection i.
     */
    @Override
    public String[] getSelectionDescriptions() {
        String choice = getPartitionWith();
        if (choice.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION) ||
            choice.equals(OpPartitionDomains.LINES_OPTION)) {
            // The vertex label follows the same option check as the vertex selection name, keeping
            // name and label together.
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION,
                                getVertexSelectionDescription()};
        }
        else if (choice.equals(OpPartitionDomains.EDGES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION, OpPartitionDomains.EDGES_DESCRIPTION};
        }
        else if (choice.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION, OpPartitionDomains.EXTENDED_EDGES_DESCRIPTION};
        }
        else if (choice.equals(OpPartitionDomains.FACES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION, OpPartitionDomains.FACES_DESCRIPTION};
        }
        else if (choice.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION, OpPartitionDomains.EXTENDED_FACES_DESCRIPTION};
        }
        else if (choice.equals(OpPartitionDomains.OBJECTS_OPTION)) {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION, OpPartitionDomains.OBJECTS_DESCRIPTION};
        }
        else {
            return new String[]{OpPartitionDomains.DOMAINS_DESCRIPTION};
        }
    }

    /**
     * Returns the first input selection other than the domain, so a tool selection gets focus when
     * there is one. Example: the edges option yields "edge". rightClickPoint is not consulted.
     * When only the domain exists, as with "workplane", the domain is returned.
     */
    @Override
    public String getFocusSelection(String rightClickPoint) {
        String[] availableSelections = getInputPropNames();
        for (int i = 0; i < availableSelections.length; i++) {
            String selection = availableSelections[i];
            if (!selection.equals(OpPartitionDomains.DOMAIN_PROP)){
                return selection;
            }
        }
        return OpPartitionDomains.DOMAIN_PROP;
    }


    /**
     * Returns two entries. The domain selection always takes entities only; the tool selection may
     * take whole geometry objects only under the objects option.
     */
    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
        String choice = getPartitionWith();
        GeomObjectSelectionFilter.Type geomObjectType = GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT;
        if (!choice.equals(OpPartitionDomains.OBJECTS_OPTION)) {
        	geomObjectType = GeomObjectSelectionFilter.Type.ENTITIESONLY;
        }
        return new GeomObjectSelectionFilter.Type[] {GeomObjectSelectionFilter.Type.ENTITIESONLY, geomObjectType};

    }

    /**
     * Always NO, regardless of the keepobject setting; that setting only affects
     * getRemovableInputPropNames.
     */
    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.NO;
    }

    /**
     * The domain is always removable. The object selection is also reported as removable only when
     * three things hold: the feature is before Finalize, the objects option is chosen and
     * keepobject is false. Example: with keepobject true, only the domain is returned.
     */
    @Override
    public String[] getRemovableInputPropNames() {
    	 if (!isAfterFinalize()) {
             {
                 String pw = getPartitionWith();
                 if (pw.equals(OpPartitionDomains.OBJECTS_OPTION)) {
                	 if (!feature.getBoolean("keepobject"))
                         return new String[]{OpPartitionDomains.DOMAIN_PROP, OpPartitionDomains.OBJECT_PROP};
                 }
             }
         }
        return new String[]{OpPartitionDomains.DOMAIN_PROP};
    }

    /**
     * The snapshot group shows the operation description, with the domain selection as its item;
     * the two true flags are passed to FeatureGroupInfo unchanged.
     */
    @Override
    protected FeatureGroupInfo getSnapshotForFeature() {
        return new FeatureGroupInfo(getDescription(), true, true,
                                    new String[]{OpPartitionDomains.DOMAIN_PROP});
    }

    /**
     * Builds a single GUI group: the snapshot plus the "partitionwith" choice and the
     * "repairtoltype" item.
     */
    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        FeatureGroupInfo snapshot = getSnapshotForFeature();
        snapshot.addItemName("partitionwith");
        snapshot.addItemName("repairtoltype");
        List<FeatureGroupInfo> output = new ArrayList<>();
        output.add(snapshot);
        return output;
    }

    /**
     * final, so subclasses cannot change the General insertion type.
     */
    @Override
    public final IGeomOperation.InsertionType getInsertionType() {
        return IGeomOperation.InsertionType.General;
    }

    /**
     * Computes each output's primitive ids with buildOutputAssocIds, then records associations in
     * several geometry managers: the sequence's new-version manager and the manager of every
     * copied input feature list. The vertex options link each output only to its own input ids.
     * Edge, face and objects options also link the tool ids, and the work plane option adds a row
     * built from feature ids.
     */
    @Override
    public int[][] createOutputAssoc(Geom[] updatedInputs, int[][] primitivesIds,
                                     List<GeomFeatureList> listOfCopiedInputFlists) {

        // One entry per partitioned object. primitivesIds may hold more rows than this; in the
        // tool branches, the extra rows are taken as tool associations.
        int numberOfObjectsToProcess = updatedInputs.length;
        int[][] primitivesIdsInTheirManagers =
            buildOutputAssocIds(updatedInputs);

        String option = getPartitionWith();

        if (option.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION) ||
            option.equals(OpPartitionDomains.LINES_OPTION)) {

            // The new-version manager is assigned first, then each copied list's manager, with the
            // same per-object rows.
            assignOutputAssoc(updatedInputs, primitivesIdsInTheirManagers, primitivesIds,
                              geomSequence.geomManagerNative().getGeomManagerNewVersion());

            for (GeomFeatureList flist : listOfCopiedInputFlists) {
                assignOutputAssoc(updatedInputs, primitivesIdsInTheirManagers, primitivesIds,
                        flist.getGeomManager());
            }
        }
        else if (option.equals(OpPartitionDomains.OBJECTS_OPTION) ||
                 option.equals(OpPartitionDomains.EDGES_OPTION) ||
                 option.equals(OpPartitionDomains.FACES_OPTION) ||
                 option.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION) ||
                 option.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)) {
            // Sized for the new-version manager plus one manager per copied feature list.
            List<GeomManager> gmlist =
                    new ArrayList<>(listOfCopiedInputFlists.size()+1);


            gmlist.add(geomSequence.geomManagerNative().getGeomManagerNewVersion());
            for (GeomFeatureList flist : listOfCopiedInputFlists) {
                gmlist.add(flist.getGeomManager());
            }
            // Example: 2 objects and 5 rows in primitivesIds give 3 tool rows, stored in slots 1
            // to 3 of a 4-slot array. Slot 0 is left for the object being assigned.
            int numberOfToolAssocs = primitivesIds.length-numberOfObjectsToProcess;
            int[][] assocWithTools = new int[numberOfToolAssocs+1][];
            for (int i = 0; i < numberOfToolAssocs; ++i) {
                assocWithTools[i+1] = primitivesIds[numberOfObjectsToProcess + i];
            }
            // Only slot 0 changes per object, so every object is associated with the same tool
            // rows. The array is handed to every manager.
            for (int i = 0; i < numberOfObjectsToProcess; ++i) {
                assocWithTools[0] = primitivesIds[i];
                for (GeomManager gm : gmlist) {
                    gm.assign(new Geom[]{updatedInputs[i]},
                                         new int[][]{primitivesIdsInTheirManagers[i]},
                                         assocWithTools, 0);
                }


            }
       }
        else if (option.equals("workplane")) {
            // Same manager list as the tool branch above, built in the same order.
            List<GeomManager> gmlist =
                    new ArrayList<>(listOfCopiedInputFlists.size()+1);

            gmlist.add(geomSequence.geomManagerNative().getGeomManagerNewVersion());
            for (GeomFeatureList flist : listOfCopiedInputFlists) {
                gmlist.add(flist.getGeomManager());
            }

            // Each object gets a three-int tool row: this feature's id plus one, the object index
            // and the work plane feature's id. Example: feature id 7, object 2 and work plane id 4
            // give {8, 2, 4}.
            int toolId = feature.getId();
            int[][] assocWithTools = new int[2][];
            String wpName = feature.getString("workplane");
            // The work plane feature is looked up by the name stored in the "workplane" property.
            GeomFeature wpFeature = geomSequence.feature(wpName);

            for (int i = 0; i < numberOfObjectsToProcess; ++i) {
                assocWithTools[0] = primitivesIds[i];
                // A new row is allocated for each object because the object index it holds differs
                // per object.
                assocWithTools[1] = new int[3];
                assocWithTools[1][0] = toolId+1;
                assocWithTools[1][1] = i;
                assocWithTools[1][2] = wpFeature.getId();
                for (GeomManager gm : gmlist) {
                    gm.assign(new Geom[]{updatedInputs[i]},
                            new int[][]{primitivesIdsInTheirManagers[i]},
                            assocWithTools, 0);
            }

            }
        }

        // Returned in every case. For an option matched by no branch, no manager receives an
        // assignment.
        return primitivesIdsInTheirManagers;
    }


    /**
     * Makes one assign call per input on the given manager, pairing row i of the id arrays with
     * updatedInputs[i]. Only the object's own primitive ids are passed, with no tool rows.
     */
    private void assignOutputAssoc(Geom[] updatedInputs,
            int[][] primitivesIdsInTheirManagers, int[][] primitivesIds,
            GeomManager manager) {
        for (int i = 0; i < updatedInputs.length; ++i) {
            manager.assign(new Geom[]{updatedInputs[i]},
                    new int[][]{primitivesIdsInTheirManagers[i]},
                    new int[][]{primitivesIds[i]}, 0);
        }
    }


    /**
     * inputs holds listIndices.get(0) objects to partition, followed by the tool objects, and
     * inputGeomObjectNames lists names in the same order. The result has one geometry per object.
     * Every branch builds tools first, sets build options, then runs a GeomTask that partitions
     * each object in turn.
     */
    @Override
    public Geom[] doExecute(Geom[] inputs, ArrayList<String> inputGeomObjectNames,
                            ArrayList<Integer> listIndices, ArrayList<String> copyTags) {

        String option = getPartitionWith();

        // getActiveWorkPlaneFeature is called here for the work plane option, and again in its
        // branch below to read the rotation matrix.
        if (option.equals("workplane")) {
            getActiveWorkPlaneFeature();
        }

        // Number of leading inputs that are objects to partition; later inputs are tools.
        int indexOfGeom = listIndices.get(0);

        // Partition objects.
        Geom objects[] = new Geom[indexOfGeom];
        String[] inputObjectNames = new String[indexOfGeom];

        for (int i = 0; i < inputObjectNames.length; ++i) {
            objects[i] = inputs[i];
            inputObjectNames[i] = inputGeomObjectNames.get(i);
        }

        Geom result[] = new Geom[objects.length];
        // With no objects to partition, an empty array is returned before any selection or tool is
        // read.
        if (result.length == 0) {
            return result;
        }

        GeomObjectSelection domains = feature.selection(OpPartitionDomains.DOMAIN_PROP);
        // Row i holds the selected domain entities of object i at the spatial dimension, and is
        // passed to that object's partition call.
        int[][] domainEntities = domains.entities(inputObjectNames, spatialDim);

        final GeomBuildOptions options = new GeomBuildOptions();

        // Scans every input name, tools included. If any comes from a CadOpConvertToZENTARIA
        // feature, geomrep is not written and the builder's own setting stays in effect.
        boolean initialSolidExists = false;
        for (String objectName : inputGeomObjectNames) {
            GeomFeature f = geomSequence.getFeatureOfObject(objectName);
            if (f.getOperation() instanceof CadOpConvertToZENTARIA) {
                initialSolidExists = true;
                break;
            }
        }
        if (!initialSolidExists) {
            options.setString("geomrep", feature.getString("geomrep"));
        }

        // Writes the repair tolerance settings into the shared options before any tool or task
        // uses them.
        writeRepairTolerance(options);

        // Sets norunlog to 1 on the same options object that every task branch below uses.
        options.setInt("norunlog", 1);

        if (option.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION) ||
            option.equals(OpPartitionDomains.LINES_OPTION)) {
            GeomObjectSelection vertices;
            // The option decides which vertex selection supplies the line endpoints.
            if (option.equals(OpPartitionDomains.LINE_SEGMENTS_OPTION)) {
                vertices = feature.selection(OpPartitionDomains.VERTEX_SEGMENT_PROP);
            }
            else {
                vertices = feature.selection(OpPartitionDomains.VERTEX_LINE_PROP);
            }

            // The remaining elements in the input are the tool objects.
            int numberOfToolObjects = inputs.length - indexOfGeom;
            // Vertex options exist only in 2D, so each tool input is cast to Geom2; any other kind
            // would throw ClassCastException.
            Geom2[] tools = new Geom2[numberOfToolObjects];
            for (int i = 0; i < tools.length; ++i) {
                tools[i] = (Geom2)inputs[indexOfGeom+i];
            }

            // Counts the selected vertices over all objects in the selection, to size toolAssoc.
            List<GeomObject> objs = vertices.getGeomObjects();
            int numberOfToolAssocs = 0;
            for (GeomObject obj : objs) {
                int[] entities = vertices.entities(obj.getTag(), 0);
                numberOfToolAssocs += entities.length;
            }

            // Exactly one vertex is rejected, since a line needs two; the message is passed as a
            // key string.
            if (numberOfToolAssocs == 1) {
                throw new FlException("You_need_to_select_at_least_two_vertices");
            }

            // Associate tools with vertex nodes.

            int[][] toolAssoc = new int[2][numberOfToolAssocs];

            // Row 0 holds the tool index and row 1 the zero-based vertex index, since selection
            // entities are numbered from 1. Example: tool 0 with vertices {3,5} and tool 1 with
            // {2} give row 0 {0,0,1} and row 1 {2,4,1}. objs.get(i) pairs tools[i] with the
            // selection's i-th object.
            int savePos = 0;
            for (int i = 0; i < tools.length; ++i) {
                GeomObject obj = objs.get(i);
                int[] vertexEntities = vertices.entities(obj.getTag(), 0);
                for (int j = 0; j < vertexEntities.length; ++j) {
                    toolAssoc[0][savePos] = i;
                    toolAssoc[1][savePos] = vertexEntities[j]-1;
                    ++savePos;
                }
            }

            GeomBuildOptions builderOptions = new GeomBuildOptions();
            // The chosen option string is passed to the builder under "partitionwith".
            builderOptions.putString("partitionwith", option);

            Geom[] outTools = Geom2.createLineTools(objects, domainEntities, tools,
                    toolAssoc, builderOptions);

            // Vertex-built tools are partitioned with tool association and tool history off,
            // unlike the edge and face options.
            options.setInt("toolsassoc", 0);
            options.setInt("toolshistory", 0);
            options.setInt("checkignore", 0);
            GeometryOperation.GeomTask task = new GeometryOperation.GeomTask(inputs, geomSequence.getSDim(), options) {
                @Override
                protected void doRun() throws FlException {
                    // The shared results are rewritten by each partition call, so the largest
                    // tolerance seen is kept here. Example: 1e-6 then 1e-5 leaves 1e-5. The maxima
                    // are written back only when positive.
                    double newRepairTol = 0.0;
                    double newrepairabstol = 0.0;

                    int numberOfObjects = objects.length;

                    GeomRunnable runnable =
                        new GeomRunnable(this, "Partition", false);

                    if (numberOfObjects > 0) {
                        // Progress moves in steps of 1/n. Example: 4 objects report 0, 0.25, 0.5
                        // and 0.75 before each call.
                        runnable.setStepSize(1.0/numberOfObjects);
                    }
                    for (int i = 0; i < numberOfObjects; ++i) {

                        runnable.setProgress((double)i/(double)numberOfObjects);

                        int[] tmpdomains = domainEntities[i];

                        // Each object is cut only within its own domains, but with every tool
                        // built by createLineTools.
                        result[i] = Geom.partition(objects[i], tmpdomains, outTools,
                                                    options, results, this);
                        newRepairTol = Math.max(newRepairTol, results.getDouble("usedrepairtol"));
                        newrepairabstol = Math.max(newrepairabstol, results.getDouble("usedabsrepairtol"));
                    }
                    if (newRepairTol > 0.0) {
                        results.setDouble("usedrepairtol", newRepairTol);
                    }
                    if (newrepairabstol > 0.0) {
                        results.setDouble("usedabsrepairtol", newrepairabstol);
                    }
                }
            };
            // Warnings gathered by the task are attached to the feature before association ids are
            // built from the task's results.
            task.run();
            task.addWarnings(feature);
            buildOutputAssocIds(task.getResults());
        } else if (option.equals(OpPartitionDomains.EDGES_OPTION) ||
                   option.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION)) {

            GeomObjectSelection edges;
            // The option decides which edge selection supplies the tool edges.
            if (option.equals(OpPartitionDomains.EDGES_OPTION)) {
                edges = feature.selection(OpPartitionDomains.EDGE_PROP);
            }
            else {
                edges = feature.selection(OpPartitionDomains.EXTENDED_EDGE_PROP);
            }

            // The remaining elements in the input are the tool objects.
            int numberOfToolObjects = inputs.length - indexOfGeom;
            // Edge options exist only in 2D, so the tools are cast to Geom2.
            Geom2[] tools = new Geom2[numberOfToolObjects];
            for (int i = 0; i < tools.length; ++i) {
                tools[i] = (Geom2)inputs[indexOfGeom+i];
            }

            List<GeomObject> objs = edges.getGeomObjects();
            // One row per tool with its zero-based edge indices. Example: selected edges {4,7}
            // become {3,6}. As in the vertex branch, tools[i] is paired with the selection's i-th
            // object.
            int[][] toolAssoc = new int[tools.length][];

            // Associate tools with edge entities.
            for (int i = 0; i < tools.length; ++i) {
                GeomObject obj = objs.get(i);
                int[] edgeEntities = edges.entities(obj.getTag(), 1);
                toolAssoc[i] = new int[edgeEntities.length];
                for (int j = 0; j < edgeEntities.length; ++j) {
                    toolAssoc[i][j] = edgeEntities[j]-1;
                }
            }

            GeomBuildOptions builderOptions = new GeomBuildOptions();
            builderOptions.putString("partitionwith", option);

            // Builds the tools from the objects, their domains, the 2D tool inputs and the
            // selected edges, again passing the option string.
            Geom[] outTools = Geom2.createEdgeTools(objects, domainEntities, tools,
                                       toolAssoc, builderOptions);
            // Tool association and tool history are on for edges. checkignore is 1 only for
            // extended edges.
            options.setInt("toolsassoc", 1);
            options.setInt("toolshistory", 1);
            options.setInt("checkignore", option.equals(OpPartitionDomains.EXTENDED_EDGES_OPTION)? 1 : 0);

            GeometryOperation.GeomTask task = new GeometryOperation.GeomTask(inputs, geomSequence.getSDim(), options) {
                @Override
                protected void doRun() throws FlException {
                    double newRepairTol = 0.0;
                    double newrepairabstol = 0.0;

                    int numberOfObjects = objects.length;

                    GeomRunnable runnable =
                        new GeomRunnable(this, "Partition", false);

                    if (numberOfObjects > 0) {
                        runnable.setStepSize(1.0/numberOfObjects);
                    }

                    for (int i = 0; i < numberOfObjects; ++i) {

                        runnable.setProgress((double)i/(double)numberOfObjects);

                        int[] tmpdomains = domainEntities[i];

                        // Same per-object loop as the vertex branch, using the edge-based tools.
                        result[i] = Geom.partition(objects[i], tmpdomains, outTools,
                                                    options, results, this);
                        newRepairTol = Math.max(newRepairTol, results.getDouble("usedrepairtol"));
                        newrepairabstol = Math.max(newrepairabstol, results.getDouble("usedabsrepairtol"));
                    }
                    if (newRepairTol > 0.0) {
                        results.setDouble("usedrepairtol", newRepairTol);
                    }
                    if (newrepairabstol > 0.0) {
                        results.setDouble("usedabsrepairtol", newrepairabstol);
                    }
                }
            };

            task.run();
            task.addWarnings(feature);
            buildOutputAssocIds(task.getResults());
        } else if (option.equals(OpPartitionDomains.FACES_OPTION) ||
                option.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)) {
            GeomObjectSelection faces;
            // The option decides which face selection supplies the tool faces.
            if (option.equals(OpPartitionDomains.FACES_OPTION)) {
                faces = feature.selection(OpPartitionDomains.FACE_PROP);
            }
            else {
                faces = feature.selection(OpPartitionDomains.EXTENDED_FACE_PROP);
            }

            // The remaining elements in the input are the tool objects.
            int numberOfToolObjects = inputs.length - indexOfGeom;
            // Face options exist only in 3D, so the tool inputs are cast to Geom3.
            Geom3[] tools = new Geom3[numberOfToolObjects];
            for (int i = 0; i < tools.length; ++i) {
                tools[i] = (Geom3)inputs[indexOfGeom+i];
            }

            List<GeomObject> objs = faces.getGeomObjects();
            int[][] toolAssoc = new int[tools.length][];

            // Associate tools with face entities.

            for (int i = 0; i < tools.length; ++i)  {
                GeomObject obj = objs.get(i);
                // Face entities are read at dimension 2 and stored zero-based, so a selected face
                // 1 becomes 0.
                int[] faceEntities = faces.entities(obj.getTag(), 2);
                toolAssoc[i] = new int[faceEntities.length];
                for (int j = 0; j < faceEntities.length; ++j) {
                    toolAssoc[i][j] = faceEntities[j]-1;
                }
            }

            GeomBuildOptions options2 = new GeomBuildOptions();
            options2.putString("partitionwith", option);

            // Face tools are built by Geom3, with a separate options object that carries only the
            // chosen option.
            Geom[] outTools = Geom3.createFaceTools(objects, domainEntities, tools,
                    toolAssoc, options2);

            // As with edges, tool association and tool history are on, and checkignore is 1 only
            // for extended faces.
            options.setInt("toolsassoc", 1);
            options.setInt("toolshistory", 1);
            options.setInt("checkignore", option.equals(OpPartitionDomains.EXTENDED_FACES_OPTION)? 1 : 0);

            GeometryOperation.GeomTask task = new GeometryOperation.GeomTask(inputs, geomSequence.getSDim(), options) {
                @Override
                protected void doRun() throws FlException {
                    double newRepairTol = 0.0;
                    double newrepairabstol = 0.0;

                    int numberOfObjects = objects.length;
                    GeomRunnable runnable =
                        new GeomRunnable(this, "Partition", false);

                    if (numberOfObjects > 0) {
                        runnable.setStepSize(1.0/numberOfObjects);
                    }
                    for (int i = 0; i < numberOfObjects; ++i) {

                        runnable.setProgress((double)i/(double)numberOfObjects);

                        int[] tmpdomains = domainEntities[i];

                        // Partitions each object with all face tools inside the task, keeping the
                        // largest repair tolerances as in the other branches.
                        result[i] = Geom.partition(objects[i], tmpdomains, outTools,
                                                    options, results, this);
                        newRepairTol = Math.max(newRepairTol, results.getDouble("usedrepairtol"));
                        newrepairabstol = Math.max(newrepairabstol, results.getDouble("usedabsrepairtol"));
                    }
                    if (newRepairTol > 0.0) {
                        results.setDouble("usedrepairtol", newRepairTol);
                    }
                    if (newrepairabstol > 0.0) {
                        results.setDouble("usedabsrepairtol", newrepairabstol);
                    }
                }
            };

            task.run();
            task.addWarnings(feature);
            buildOutputAssocIds(task.getResults());
        } else if (option.equals("workplane")) {
            // One box tool per object, built by OpPartition.makeBoxGeom from that object and the
            // work plane's rotation matrix.
            final Geom[] tools = new Geom3[indexOfGeom];
            double[][] rot = getActiveWorkPlaneFeature().getWorkPlaneMatrix();
            for (int i = 0; i < indexOfGeom; ++i) {
                Geom b = OpPartition.makeBoxGeom(inputs[i], rot);
                tools[i] = b;
            }

            // Work plane boxes are used without tool association or tool history.
            options.setInt("toolsassoc", 0);
            options.setInt("toolshistory", 0);
            options.setInt("checkignore", 0);
            GeometryOperation.GeomTask task = new GeometryOperation.GeomTask(inputs, geomSequence.getSDim(), options) {
                @Override
                protected void doRun() throws FlException {
                    double newRepairTol = 0.0;
                    double newrepairabstol = 0.0;

                    final int numberOfObjects = objects.length;

                    // A single-slot array is refilled for each object, so each object is
                    // partitioned only by its own box.
                    final Geom[] aTool = new Geom[1];
                    GeomRunnable runnable =
                        new GeomRunnable(this, "Partition", false);

                    if (numberOfObjects > 0) {
                        runnable.setStepSize(1.0/numberOfObjects);
                    }
                    for (int i = 0; i < numberOfObjects; ++i) {

                        runnable.setProgress((double)i/(double)numberOfObjects);

                        int[] tmpdomains = domainEntities[i];

                        aTool[0] = tools[i];
                        // Uses Geom3.partitionSolids rather than Geom.partition, passing the one
                        // box for this object.
                        result[i] = Geom3.partitionSolids  (objects[i], tmpdomains,
                                        aTool, options, results, this);
                        newRepairTol = Math.max(newRepairTol, results.getDouble("usedrepairtol"));
                        newrepairabstol = Math.max(newrepairabstol, results.getDouble("usedabsrepairtol"));
                    }
                    if (newRepairTol > 0.0) {
                        results.setDouble("usedrepairtol", newRepairTol);
                    }
                    if (newrepairabstol > 0.0) {
                        results.setDouble("usedabsrepairtol", newrepairabstol);
                    }
                }
            };
            task.run();
            task.addWarnings(feature);
            buildOutputAssocIds(task.getResults());
        } else if (option.equals(OpPartitionDomains.OBJECTS_OPTION)) {

            // Needs at least two entries in listIndices. Example: {2,5} gives 2 objects and 3
            // tools taken from inputs 2 to 4.
            final Integer[] objectIndices = listIndices.toArray(new Integer[listIndices.size()]);
            final Geom[] tools = new Geom[objectIndices[1] - objectIndices[0]];

            // Tool association is on and tool history off for whole-object tools.
            options.setInt("toolsassoc", 1);
            options.setInt("toolshistory", 0);
            options.setInt("checkignore", 0);
            GeometryOperation.GeomTask task = new GeometryOperation.GeomTask(inputs, geomSequence.getSDim(), options) {
                @Override
                protected void doRun() throws FlException {
                    // The object count comes from the first list index, which matches indexOfGeom.
                    final int numberOfObjects = objectIndices[0];

                    // The tool objects follow the objects to partition in the task inputs.
                    for (int i = 0; i < tools.length; ++i) {
                        tools[i] = inputs[numberOfObjects + i];
                    }

                    double newRepairTol = 0.0;
                    double newrepairabstol = 0.0;

                    GeomRunnable runnable =
                        new GeomRunnable(this, "Partition", false);

                    if (numberOfObjects > 0) {
                        runnable.setStepSize(1.0/numberOfObjects);
                    }
                    for (int i = 0; i < numberOfObjects; ++i) {

                        runnable.setProgress((double)i/(double)numberOfObjects);

                        int[] tmpdomains = domainEntities[i];

                        // Every object is partitioned with the full tool list, within its own
                        // domain entities.
                        result[i] = Geom.partition(inputs[i], tmpdomains,
                                                    tools, options, results, this);
                        newRepairTol = Math.max(newRepairTol, results.getDouble("usedrepairtol"));
                        newrepairabstol = Math.max(newrepairabstol, results.getDouble("usedabsrepairtol"));
                    }
                    if (newRepairTol > 0.0) {
                        results.setDouble("usedrepairtol", newRepairTol);
                    }
                    if (newrepairabstol > 0.0) {
                        results.setDouble("usedabsrepairtol", newrepairabstol);
                    }
                }
            };
            task.run();
            task.addWarnings(feature);
            buildOutputAssocIds(task.getResults());
      }

        // Holds one partitioned geometry per object; entries stay null if the option matched no
        // branch.
        return result;
    }


    /**
     * Names the choice whose value selects which group of properties is shown.
     */
    @Override
    public String getChangeableFeatureGroupPropName() {
        return "partitionwith";
    }

    /**
     * After the superclass handles the move, the stored choice is reset to its default when the
     * new position no longer allows it. Example: moving a feature with the objects option after
     * Finalize resets it to the first option of its dimension.
     */
    @Override
    public void handleMove() {
        super.handleMove();
        if (propSet == null) {
            return;
        }
        // The check's allowed values are filtered by position, so they reflect where the feature
        // now sits.
        String[] allowedValues = propSet.getCheck("partitionwith").getAllowedValues();
        String value = feature.getString("partitionwith");
        if (!ArrayUtil.contains(allowedValues, value)) {
            // Reset value if (cut and paste) move the feature to a situation
            // where the current value is not allowed.
            propSet.getProperty("partitionwith").resetToDefault();
        }
    }

    @Override
    public boolean canPaste(GeomFeatureList destinationFlist, boolean isAppendMode) {
        // Pastes are checked as copies placed at the sequence's current feature.
        return canCopyTo(destinationFlist, geomSequence.getCurrent(), isAppendMode);
    }

    /**
     * Refuses the copy when the superclass paste check fails. It also refuses when the objects
     * option would land at or after the Finalize feature in the destination list. Example:
     * Finalize at index 4 and a destination at 4 gives false; at 3 it gives true.
     */
    @Override
    public boolean canCopyTo(GeomFeatureList destinationFlist,
            GeomFeature gfDest, boolean isAppendMode) {
        // Append mode is passed on only when appending and either no destination feature is given
        // or the destination sequence is empty.
        if (!super.canPaste(destinationFlist,
                (gfDest == null || destinationFlist.getSequence().isEmptySequence()) && isAppendMode)) {
            return false;
        }
        // Skipped when gfDest is null, so such copies are decided by the superclass check alone.
        if (feature.getString("partitionwith").
                equals(OpPartitionDomains.OBJECTS_OPTION) && gfDest != null) {
            GeomFeature featureFinalize = geomSequence.getFinalizeFeature();
            if (featureFinalize != null) {
                // The Finalize feature comes from this sequence but is looked up by tag in the
                // destination list; a negative index means the destination has no such feature.
                int index =  destinationFlist.index(featureFinalize.tag());
                if (index >= 0  && destinationFlist.index(gfDest.tag()) >= index) {
                    return false;
                }
            }
        }
        return true;
    }
}
