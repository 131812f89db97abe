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

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo hybridInfo) {
        PropSet propSet = this.createPropSet(hybridInfo, "small_faces");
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
        checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), hybridInfo.uConv, this.feature));
        DoubleProp sizeProp = new DoubleProp("entsize", "Maximum_face_size", 1.0E-3D, checks);
        sizeProp.addSideEffect(this);
        sizeProp.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        sizeGroup.registerProp("on", sizeProp);
        propSet.registerProp(sizeGroup);
        return propSet;
    }

    @Override
    protected Geom[] doExecute(Geom[] geomInput, ArrayList<String> baseLabels, ArrayList<Integer> baseTags, ArrayList<String> defeatLabels) {
        Geom[] outputGeoms = this.convertCopies(geomInput);

        boolean anyRemoved = false;
        boolean anyAttempted = false;
        boolean deleteAll = this.feature.getString("delete").equals("all");
        // running face number used in warnings when faces were found automatically
        int numDeleted = 1;
        int warningCount = 1;
        GeomBuildOptions p2 = new GeomBuildOptions();
        GeomBuildOptions p3 = new GeomBuildOptions();
        p3.setStrings("out", new String[]{"status"});
        p3.setDouble("entsize", this.feature.getDouble("entsize"));
        p2.setDouble("entsize", this.feature.getDouble("entsize"));
        GeomObjectGroupSelection sel1 = this.feature.detail();
        int[] allIndices = sel1.group();

        for(int outputIndex = 0; outputIndex < geomInput.length; ++outputIndex) {
            String outputName = baseLabels.get(outputIndex);
            ArrayList tagList = new ArrayList();
            int[] tempSmallFaces;
            if(!deleteAll) {
                int[] groupIndices = allIndices;
                int groupCount = allIndices.length;

                for(int k = 0; k < groupCount; ++k) {
                    int groupIndex = groupIndices[k];
                    if(sel1.groupObject(groupIndex).equals(outputName)) {
                        tagList.add(Integer.valueOf(groupIndex));
                    }
                }

                tempSmallFaces = new int[tagList.size()];
                int pos = 0;

                for(Iterator tagIter = tagList.iterator(); tagIter.hasNext(); ++pos) {
                    int tag = ((Integer)tagIter.next()).intValue();
                    tempSmallFaces[pos] = sel1.groupEntities(tag)[0] - 1;
                }
            } else {
                tempSmallFaces = GeomRepairer.findSmallFaces(outputGeoms[outputIndex], p2);
            }

            GeomBuildOptions result = new GeomBuildOptions();
            if(tempSmallFaces.length > 0) {
                anyAttempted = true;
                GeomRepairer.removeSmallFaces(outputGeoms[outputIndex], tempSmallFaces, p3, result);
                if(result.has("status")) {
                    int[] status = result.getInts("status");

                    for(int j = 0; j < status.length; ++j) {
                        int failedIndex;
                        if(status[j] == 0) {
                            if(j < tagList.size()) {
                                failedIndex = ((Integer)tagList.get(j)).intValue();
                            } else {
                                failedIndex = numDeleted + j;
                            }

                            String message = "Failed_to_remove_small_face_X_on_Y#" + FlStringUtil.valueOf(failedIndex) + "#" + baseLabels.get(outputIndex);
                            this.feature.problem().create("warning" + warningCount, "GeomWarning").set("message", message);
                            ++warningCount;
                        } else {
                            anyRemoved = true;
                        }
                    }
                } else {
                    anyRemoved = true;
                }

                numDeleted += tempSmallFaces.length;
            } else {
                outputGeoms[outputIndex].markUnchanged();
            }
        }

        this.checkSelection(anyAttempted, anyRemoved);
        return outputGeoms;
    }

    @Override
    public void find(boolean flag) {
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
            int[] geomFaces;
            int count = (geomFaces = faces[i]).length;

            for(int j = 0; j < count; ++j) {
                int face = geomFaces[j];
                objectNames[pos] = (String)labels.get(i);
                entities[pos] = new int[]{face + 1};
                ++pos;
            }
        }

        this.feature.detail().initialize("Small_face_X", objectNames, entities, (double[][])null);
    }

    @Override
    public String getActionName(PropValueContext ctx) {
        return ctx.getName().equals("entsize")?"Find_small_faces":super.getActionName(ctx);
    }

    @Override
    public void activate(Property property) {
    }

    @Override
    public int getDefeatureSelectionDimension() {
        return 2;
    }

}
