/*
 * Removes small faces from geometry objects, and can also search for them so the user can pick
 * which to remove. createPropSet declares the selection of detected faces and the maximum face
 * size. find runs the search on the input objects and fills the detail selection with one group
 * per face found. doExecute then removes either those chosen groups or every face the search
 * finds, per object, and records a warning for each face the removal reports as failed. find
 * stores 1-based face numbers and doExecute subtracts one before calling the repairer, so the two
 * must stay in step.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomObjectGroupSelection;
import com.zentaria.model.operations.GroupSelectionProperty;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class DeleteSmallFaces extends GeomDefeatureOp {

    public DeleteSmallFaces(String name) {
        super(name);
    }

    /**
     * Builds the property set: the "detail" group selection bound to the feature's detail (null
     * when no feature is attached yet), and the "entsize" size limit nested under the
     * single-option "entsizegroup" choice.
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet propSet = this.createPropSet(info, "small_faces");
        GeomObjectGroupSelection detailSel;
        if(this.feature != null) {
            detailSel = this.feature.detail();
        } else {
            detailSel = null;
        }

        propSet.registerProp(new GroupSelectionProperty(detailSel, "detail", "Small_face_selection"));
        ChoiceProp sizeGroup = new ChoiceProp("entsizegroup", "Maximum_face_size", "on", new String[]{"on"}, new String[]{"on"});
        CheckList checks = new CheckList();
        checks.add(new MinValueCheck(0.0D));
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
        // Maximum face size must be non-negative and is checked as a length; it defaults to
        // 1.0E-3.
        DoubleProp sizeProp = new DoubleProp("entsize", "Maximum_face_size", 1.0E-3D, checks);
        sizeProp.addSideEffect(this);
        sizeProp.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        sizeGroup.registerProp("on", sizeProp);
        propSet.registerProp(sizeGroup);
        return propSet;
    }

    /**
     * Each input object is handled on its own copy; faces come either from the user's groups on
     * that object or from a fresh search. Objects with nothing to remove are marked unchanged.
     */
    @Override
    protected Geom[] doExecute(Geom[] geomInput, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        Geom[] outputGeoms = this.convertCopies(geomInput);

        boolean anyRemoved = false;
        boolean anyAttempted = false;
        boolean deleteAll = this.feature.getString("delete").equals("all");
        // running face number used in warnings when faces were found automatically
        int numDeleted = 1;
        // Numbers the created problems warning1, warning2, … across all objects so their names
        // never collide.
        int warningCount = 1;
        GeomBuildOptions findOptions = new GeomBuildOptions();
        GeomBuildOptions removeOptions = new GeomBuildOptions();
        // Asking for "status" makes removeSmallFaces report one entry per face, which the failure
        // handling below reads.
        removeOptions.setStrings("out", new String[]{"status"});
        removeOptions.setDouble("entsize", this.feature.getDouble("entsize"));
        findOptions.setDouble("entsize", this.feature.getDouble("entsize"));
        GeomObjectGroupSelection detailSel = this.feature.detail();
        int[] allIndices = detailSel.group();

        for(int outputIndex = 0; outputIndex < geomInput.length; ++outputIndex) {
            String objectTag = objectTags.get(outputIndex);
            ArrayList groupList = new ArrayList();
            int[] tempSmallFaces;
            // Selection mode keeps only the detail groups that belong to this object, in selection
            // order, so that a status index can be mapped back to its group.
            if(!deleteAll) {
                for(int groupIndex : allIndices) {
                    if(detailSel.groupObject(groupIndex).equals(objectTag)) {
                        groupList.add(Integer.valueOf(groupIndex));
                    }
                }

                tempSmallFaces = new int[groupList.size()];
                int pos = 0;

                for(Iterator groupIter = groupList.iterator(); groupIter.hasNext(); ++pos) {
                    int group = ((Integer)groupIter.next()).intValue();
                    // Each group holds one 1-based face number as stored by find; the repairer
                    // expects 0-based indices.
                    tempSmallFaces[pos] = detailSel.groupEntities(group)[0] - 1;
                }
            } else {
                // In delete-all mode groupList stays empty, so failures below are numbered with
                // the running counter rather than group indices.
                tempSmallFaces = GeomRepairer.findSmallFaces(outputGeoms[outputIndex], findOptions);
            }

            GeomBuildOptions result = new GeomBuildOptions();
            if(tempSmallFaces.length > 0) {
                anyAttempted = true;
                GeomRepairer.removeSmallFaces(outputGeoms[outputIndex], tempSmallFaces, removeOptions, result);
                // A status of 0 means that face could not be removed. Any other value counts as
                // removed.
                if(result.has("status")) {
                    int[] status = result.getInts("status");

                    for(int j = 0; j < status.length; ++j) {
                        int failedIndex;
                        if(status[j] == 0) {
                            // In selection mode j indexes groupList and the warning names the
                            // group. Otherwise the face number runs on from earlier objects: with
                            // 3 faces on the first object, numDeleted is 4, so a failure at j = 1
                            // on the second object is reported as face 5.
                            if(j < groupList.size()) {
                                failedIndex = ((Integer)groupList.get(j)).intValue();
                            } else {
                                failedIndex = numDeleted + j;
                            }

                            String message = "Failed_to_remove_small_face_X_on_Y#" + FlStringUtil.valueOf(failedIndex) + "#" + objectTags.get(outputIndex);
                            this.feature.problem().create("warning" + warningCount, "GeomWarning").set("message", message);
                            ++warningCount;
                        } else {
                            anyRemoved = true;
                        }
                    }
                } else {
                    // Without a status array the removal is taken as successful for every face.
                    anyRemoved = true;
                }

                // Advances the 1-based running number past this object's faces, whether or not
                // they were removed.
                numDeleted += tempSmallFaces.length;
            } else {
                outputGeoms[outputIndex].markUnchanged();
            }
        }

        // Passes whether any removal was tried and whether any face was removed.
        this.checkSelection(anyAttempted, anyRemoved);
        return outputGeoms;
    }

    /**
     * Searches every input object with the current "entsize" and rebuilds the detail selection
     * from the results, in object order. onlyInit is not consulted.
     */
    @Override
    public void find(boolean onlyInit) {
        ArrayList labels = new ArrayList();
        Geom[] geoms = this.collectInputGeoms(labels, new ArrayList(), new ArrayList());
        this.convertGeomsDirect(geoms);
        GeomBuildOptions options = new GeomBuildOptions();
        options.setDouble("entsize", this.feature.getDouble("entsize"));
        int[][] faces = new int[geoms.length][];
        int total = 0;

        for(int i = 0; i < geoms.length; ++i) {
            faces[i] = GeomRepairer.findSmallFaces(geoms[i], options);
            total += faces[i].length;
        }

        // An empty search resets the selection to the defeature dimension and shows a hint; a
        // non-empty one clears any earlier hint.
        if(total == 0) {
            this.feature.detail().init(this.getDefeatureSelectionDimension());
            this.feature.detail().setWarning("Your_search_produced_no_results_Try_to_increase_the_maximum_face_size");
        } else {
            this.feature.detail().setWarning((String)null);
        }

        String[] objectNames = new String[total];
        int[][] entities = new int[total][];
        int pos = 0;

        for(int i = 0; i < faces.length; ++i) {
            for(int face : faces[i]) {
                objectNames[pos] = (String)labels.get(i);
                // One group per face, named after its object and holding the face number made
                // 1-based.
                entities[pos] = new int[]{face + 1};
                ++pos;
            }
        }

        this.feature.detail().initialize("Small_face_X", objectNames, entities, (double[][])null);
    }

    @Override
    public String getActionName(PropValueContext ctx) {
        // The "entsize" property gets the search action; all other properties use the parent's
        // label.
        return ctx.getName().equals("entsize")?"Find_small_faces":super.getActionName(ctx);
    }

    @Override
    public void activate(Property property) {
    }

    /**
     * The dimension that find passes when it resets the selection.
     */
    @Override
    public int getDefeatureSelectionDimension() {
        return 2;
    }

}
