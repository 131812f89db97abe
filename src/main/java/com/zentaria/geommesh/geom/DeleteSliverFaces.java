/*
 * Removes sliver faces from geometry objects in a find step and an execute step that share the
 * feature's detail selection. find calls GeomRepairer.findSliverFaces on each input object with
 * the maximum face width. It stores each face as its own group, holding one one-based face number
 * and tagged with its object's tag. doExecute takes the first entity of each matching group, or
 * searches the output geometry again when delete is "all". It then calls deleteSliverFaces and
 * turns each zero status into a warning.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomObjectGroupSelection;
import com.zentaria.model.operations.GroupSelectionProperty;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;

public class DeleteSliverFaces extends GeomDefeatureOp {

    public DeleteSliverFaces(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet propSet = createPropSet(info, "sliver_faces");
        // feature can be null while the property set is built, and the selection handed to the
        // property is then null.
        GeomObjectGroupSelection sliverFaceSelection = feature != null ? feature.detail() : null;
        propSet.registerProp(new GroupSelectionProperty(sliverFaceSelection, "detail", "Sliver_face_selection"));
        ChoiceProp entsizeChoice = new ChoiceProp("entsizegroup", "Maximum_face_width", "on", new String[] { "on" }, new String[] { "on" });
        CheckList checker = new CheckList();
        // A width is accepted only if it is non-negative and passes the length unit check.
        checker.add(new MinValueCheck(0.0));
        checker.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
        DoubleProp entsizeProp = new DoubleProp("entsize", "Maximum_face_width", 0.001, checker);
        entsizeProp.addSideEffect(this);
        entsizeProp.annotate().setWidgetSize(IAnnotation.WidgetSize.COMPACT);
        entsizeChoice.registerProp("on", entsizeProp);
        propSet.registerProp(entsizeChoice);
        return propSet;
    }

    @Override
    protected Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        Geom[] outputGeoms = convertCopies(inputGeoms);
        boolean deleteAll = feature.getString("delete").equals("all");
        GeomBuildOptions feOptions = new GeomBuildOptions();
        GeomBuildOptions deleteSliversOptions = new GeomBuildOptions();
        // The status output is requested, and the width limit is passed both to the deletion and,
        // through feOptions, to the delete-all search.
        deleteSliversOptions.setStringArray("out", new String[] { "status" });
        deleteSliversOptions.setDouble("entsize", feature.getDouble("entsize"));
        feOptions.setDouble("entsize", feature.getDouble("entsize"));
        GeomObjectGroupSelection sliverSelection = feature.detail();
        int[] groups = sliverSelection.group();
        // Both counters start at 1, so face numbers in messages and warning tags are one-based.
        int totNumFaces = 1;
        int totNumWarnings = 1;
        int totDeleted = 0;
        boolean hasInput = false;
        for (int i = 0; i < inputGeoms.length; i++) {
            String objectTag = objectTags.get(i);
            ArrayList<Integer> groupsOnBlock = new ArrayList<Integer>();
            int[] surfaces;
            if (!deleteAll) {
                // Groups are matched to this object by tag in selection order; find puts one face
                // in each group, so only entity 0 is read.
                for (int group : groups) if (sliverSelection.groupObject(group).equals(objectTag)) groupsOnBlock.add(group);
                surfaces = new int[groupsOnBlock.size()];
                int k = 0;
                // the selection stores one-based face numbers
                for (int group : groupsOnBlock) surfaces[k++] = sliverSelection.groupEntities(group)[0] - 1;
            } else surfaces = GeomRepairer.findSliverFaces(outputGeoms[i], feOptions);
            GeomBuildOptions deleteSliversOut = new GeomBuildOptions();
            if (surfaces.length > 0) {
                hasInput = true;
                GeomRepairer.deleteSliverFaces(outputGeoms[i], surfaces, deleteSliversOptions, deleteSliversOut);
                if (deleteSliversOut.contains("status")) {
                    int[] status = deleteSliversOut.getIntArray("status");
                    for (int j = 0; j < status.length; j++) {
                        if (status[j] == 0) {
                            // Selected groups report their group number; in delete-all mode, after
                            // 2 faces on object 0 totNumFaces is 3, so a failure at j = 0 on
                            // object 1 is face 3.
                            int faceInGroup = (j < groupsOnBlock.size() ? groupsOnBlock.get(j) : totNumFaces + j);
                            String message = "Failed_to_remove_sliver_face_X_on_Y#" + FlStringUtil.valueOf(faceInGroup) + "#" + objectTags.get(i);
                            feature.problem().create("warning" + totNumWarnings, "GeomWarning").set("message", message);
                            totNumWarnings++;
                        } else totDeleted++;
                    }
                } else totDeleted++;
                totNumFaces += surfaces.length;
            } else outputGeoms[i].markUnchanged();
        }
        checkSelection(hasInput, totDeleted != 0);
        return outputGeoms;
    }

    @Override
    public void find(boolean onlyInit) {
        ArrayList<String> objectTags = new ArrayList<String>();
        Geom[] inputGeoms = collectInputGeoms(objectTags, new ArrayList<Integer>(), new ArrayList<int[]>());
        convertGeomsDirect(inputGeoms);
        // Results are kept per object first, so the total face count can size the flat group
        // arrays.
        int[][] faces = new int[inputGeoms.length][];
        int totNumFaces = 0;
        GeomBuildOptions cOptions = new GeomBuildOptions();
        cOptions.setDouble("entsize", feature.getDouble("entsize"));
        for (int i = 0; i < inputGeoms.length; i++) {
            faces[i] = GeomRepairer.findSliverFaces(inputGeoms[i], cOptions);
            totNumFaces += faces[i].length;
        }
        // With no faces found, the selection is reset to dimension 2 and gets a hint to raise the
        // width; initialize below then receives empty arrays.
        if (totNumFaces == 0) {
            feature.detail().init(getDefeatureSelectionDimension());
            feature.detail().setWarning("Your_search_produced_no_results_Try_to_increase_the_maximum_face_width");
        } else feature.detail().setWarning(null);
        String[] groupObjects = new String[totNumFaces];
        int[][] faceEntities = new int[totNumFaces][];
        int face = 0;
        // Each face becomes its own group in object order, holding a one-based number, e.g. faces
        // 4 and 7 on object 0 give groups {5} and {8}.
        for (int i = 0; i < faces.length; i++) for (int f : faces[i]) {
            groupObjects[face] = objectTags.get(i);
            faceEntities[face] = new int[] { f + 1 };
            face++;
        }
        // No sizes are stored with these groups, so doExecute passes only face numbers to the
        // deletion.
        feature.detail().initialize("Sliver_face_X", groupObjects, faceEntities, null);
    }

    @Override
    public String getActionName(PropValueContext propContext) {
        // Only the width property gets the Find_sliver_faces action name; every other property
        // falls back to the base class.
        if (propContext.getName().equals("entsize")) return "Find_sliver_faces";
        return super.getActionName(propContext);
    }

    @Override
    public void activate(Property p) {
    }

    @Override
    public int getDefeatureSelectionDimension() {
        // Sliver faces are selected as dimension 2 entities, and find uses this value to reset an
        // empty selection.
        return 2;
    }
}
