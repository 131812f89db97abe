/*
 * Removes holes from geometry objects in two steps that share the feature's detail selection. find
 * searches each input object with GeomRepairer.findHoles, limited by the maximum hole radius. It
 * stores each hole found as one group in the selection, tagged with its object's tag and holding
 * one-based entity numbers. doExecute reads those groups back for each object, or searches the
 * output geometry again when delete is "all". It then calls GeomRepairer.deleteHoles and turns
 * each zero status into a warning. createPropSet builds the selection and radius properties that
 * both steps read.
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

public class DeleteHoles extends GeomDefeatureOp {

    /**
     * The keys below are shared by createPropSet, find, doExecute and getActionName, so renaming
     * one means changing every lookup that uses it.
     */
    private static final String detailKey = "detail";

    private static final String entsizeGroupKey = "entsizegroup";

    private static final String entsizeKey = "entsize";

    public DeleteHoles(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet propSet = super.createPropSet(info, "holes");
        // feature can be null while the property set is built, and the selection handed to the
        // property is then null.
        GeomObjectGroupSelection holeSelection = feature != null ? feature.detail() : null;
        propSet.registerProp(new GroupSelectionProperty(holeSelection, detailKey, "Hole_selection"));
        // The choice has the single option "on", and the radius property is attached under that
        // option further down.
        ChoiceProp entsizeChoice = new ChoiceProp(entsizeGroupKey, "Maximum_hole_radius", "on", new String[] { "on" }, new String[] { "on" });
        propSet.registerProp(entsizeChoice);
        CheckList checker = new CheckList();
        // A radius is accepted only if it is non-negative and passes the length unit check.
        checker.add(new MinValueCheck(0.0));
        checker.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
        DoubleProp entsizeProp = new DoubleProp(entsizeKey, "Maximum_hole_radius", 0.001, checker);
        entsizeProp.addSideEffect(this);
        entsizeProp.annotate().setWidgetSize(IAnnotation.WidgetSize.COMPACT);
        entsizeChoice.registerProp("on", entsizeProp);
        return propSet;
    }

    @Override
    public void find(boolean onlyInit) {
        // objectTags is filled in step with inputGeoms, so index i of both refers to the same
        // object; the other two lists are not used afterwards.
        ArrayList<String> objectTags = new ArrayList<String>();
        Geom[] inputGeoms = collectInputGeoms(objectTags, new ArrayList<Integer>(), new ArrayList<int[]>());
        convertGeomsDirect(inputGeoms);
        int[][][] holes = new int[inputGeoms.length][][];
        int totNumHoles = 0;
        GeomBuildOptions cOptions = new GeomBuildOptions();
        // doExecute passes the same radius limit when deleting all holes, so find and a delete-all
        // run search with identical options.
        cOptions.setDouble("entsize", feature.getDouble(entsizeKey));
        for (int i = 0; i < inputGeoms.length; i++) {
            holes[i] = GeomRepairer.findHoles(inputGeoms[i], cOptions);
            totNumHoles += holes[i].length;
        }
        // With no holes found, the selection is reset to dimension 2 and gets a hint to raise the
        // radius; initialize below then runs with empty arrays.
        if (totNumHoles == 0) {
            feature.detail().init(getDefeatureSelectionDimension());
            feature.detail().setWarning("Your_search_produced_no_results_Try_to_increase_the_maximum_hole_radius");
        } else feature.detail().setWarning(null);
        // Results are flattened into one group per hole in object order, e.g. 2 holes on object 0
        // and 1 on object 1 give groups 0 and 1 tagged with object 0 and group 2 tagged with
        // object 1.
        String[] groupObjects = new String[totNumHoles];
        int[][] holeEntities = new int[totNumHoles][];
        int hole = 0;
        for (int i = 0; i < holes.length; i++)
            for (int[] h : holes[i]) {
                groupObjects[hole] = objectTags.get(i);
                // the selection stores entity numbers one-based
                holeEntities[hole] = incrementAll(h);
                hole++;
            }
        feature.detail().initialize("Hole_X", groupObjects, holeEntities, null);
    }

    @Override
    protected Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        // Deletion acts on the arrays returned by convertCopies, and an object with no holes is
        // marked unchanged instead.
        Geom[] outputGeoms = convertCopies(inputGeoms);
        boolean deleteAll = feature.getString("delete").equals("all");
        GeomBuildOptions holeOptions = new GeomBuildOptions();
        holeOptions.setDouble("entsize", feature.getDouble(entsizeKey));
        GeomBuildOptions deleteHolesOptions = new GeomBuildOptions();
        // Asks deleteHoles for a status array with one entry per hole, where 0 means the hole was
        // not removed.
        deleteHolesOptions.setStringArray("out", new String[] { "status" });
        int numWarnings = 0;
        // holesSeen adds up the holes handled on earlier objects so delete-all warnings can number
        // holes across all objects.
        int holesSeen = 0;
        int deletedHoles = 0;
        int missingStatus = 0;
        boolean hasInput = false;
        GeomObjectGroupSelection holeSelection = feature.detail();
        for (int i = 0; i < outputGeoms.length; i++) {
            ArrayList<Integer> groupsOnBlock = new ArrayList<Integer>();
            int[][] holes;
            if (!deleteAll) {
                // Groups tagged with this object are kept in selection order, and that order lets
                // status entry j map back to groupsOnBlock.get(j).
                for (int group : holeSelection.group()) if (holeSelection.groupObject(group).equals(objectTags.get(i))) groupsOnBlock.add(group);
                holes = entitiesOfGroups(holeSelection, groupsOnBlock);
            } else holes = GeomRepairer.findHoles(outputGeoms[i], holeOptions);
            if (holes.length > 0) {
                hasInput = true;
                GeomBuildOptions deleteHolesOut = new GeomBuildOptions();
                GeomRepairer.deleteHoles(outputGeoms[i], holes, deleteHolesOptions, deleteHolesOut);
                if (deleteHolesOut.contains("status")) {
                    int[] status = deleteHolesOut.getIntArray("status");
                    for (int j = 0; j < status.length; j++) {
                        if (status[j] == 0) {
                            numWarnings++;
                            // groupsOnBlock is empty in delete-all mode, so a running number is
                            // used: 3 holes on object 0 and a failure at j = 1 on object 1 give 3
                            // + 1 + 1 = 5; otherwise the selection's group number is reported.
                            int holeInGroup = (groupsOnBlock.isEmpty() ? holesSeen + j + 1 : groupsOnBlock.get(j));
                            String message = "Failed_to_remove_hole_X_on_Y#" + FlStringUtil.valueOf(holeInGroup) + "#" + objectTags.get(i);
                            feature.problem().create("warning" + numWarnings, "GeomWarning").set("message", message);
                        } else deletedHoles++;
                    }
                } else missingStatus = 1;
                holesSeen += holes.length;
            } else outputGeoms[i].markUnchanged();
        }
        checkSelection(hasInput, deletedHoles != 0 || missingStatus != 0);
        return outputGeoms;
    }

    /**
     * Builds one entity array per group, in the order given, passing the selection's one-based
     * numbers through decrementAll before they reach GeomRepairer.
     */
    private int[][] entitiesOfGroups(GeomObjectGroupSelection sel, ArrayList<Integer> groups) {
        int[][] res = new int[groups.size()][];
        for (int i = 0; i < groups.size(); i++) res[i] = decrementAll(sel.groupEntities(groups.get(i)));
        return res;
    }

    @Override
    public void activate(Property p) {
    }

    @Override
    public int getDefeatureSelectionDimension() {
        // Holes are selected as groups of dimension 2 entities, and find uses this value to reset
        // an empty selection.
        return 2;
    }

    @Override
    public String getActionName(PropValueContext propContext) {
        // Only the radius property gets the Find_holes action name; every other property falls
        // back to the base class.
        if (propContext.getName().equals(entsizeKey)) return "Find_holes";
        return super.getActionName(propContext);
    }
}
