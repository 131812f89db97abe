/*
 * Removes spikes from geometry objects, and can also search for them so the user can choose which
 * to remove. It follows the same flow as the small-face operation, except that each spike is an
 * edge list plus a width rather than a single number. find stores each spike as a group holding
 * its incremented edge list and its width as the group's size. doExecute reads those back, or
 * searches again in delete-all mode, and passes edges and widths as parallel arrays to
 * removeSpikes. It raises one warning for each spike whose status reports failure.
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

public class DeleteSpikes extends GeomDefeatureOp {

    public DeleteSpikes(String label) {
        super(label);
    }

    /**
     * Registers the spike group selection (null when no feature exists) and the "entsize" maximum
     * spike width under the single-option "entsizegroup" choice.
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet set = this.createPropSet(info, "spikes");
        GeomObjectGroupSelection sel;
        if(this.feature != null) {
            sel = this.feature.detail();
        } else {
            sel = null;
        }

        set.registerProp(new GroupSelectionProperty(sel, "detail", "Spike_selection"));
        ChoiceProp choice = new ChoiceProp("entsizegroup", "Maximum_spike_width", "on", new String[]{"on"}, new String[]{"on"});
        CheckList check = new CheckList();
        check.add(new MinValueCheck(0.0D));
        check.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
        // Width limit must be non-negative and is checked as a length; it defaults to 1.0E-3.
        DoubleProp dprop = new DoubleProp("entsize", "Maximum_spike_width", 1.0E-3D, check);
        dprop.addSideEffect(this);
        dprop.annotate().setWidgetSize(IAnnotation.WidgetSize.SMALL);
        choice.registerProp("on", dprop);
        set.registerProp(choice);
        return set;
    }

    /**
     * Spikes are taken per object from the user's groups on that object or from a new search, then
     * removed from that object's copy. Objects with no spikes are marked unchanged.
     */
    @Override
    protected Geom[] doExecute(Geom[] geomInput, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        Geom[] outputGeoms = this.convertCopies(geomInput);

        boolean anyRemoved = false;
        boolean anyAttempted = false;
        boolean deleteAll = this.feature.getString("delete").equals("all");
        // running spike number used in warnings when spikes were found automatically
        int numDeleted = 1;
        // Suffix that keeps the names of created warning problems unique across all objects.
        int warningCount = 1;
        GeomBuildOptions findOptions = new GeomBuildOptions();
        GeomBuildOptions removeOptions = new GeomBuildOptions();
        // Requests a per-spike status array so that failures can be reported one by one.
        removeOptions.setStrings("out", new String[]{"status"});
        removeOptions.setDouble("entsize", this.feature.getDouble("entsize"));
        findOptions.setDouble("entsize", this.feature.getDouble("entsize"));
        GeomObjectGroupSelection sel = this.feature.detail();
        int[] allIndices = sel.group();

        for(int outputIndex = 0; outputIndex < geomInput.length; ++outputIndex) {
            int[][] spikeEdges = null;
            double[] spikeWidths = null;
            String objectTag = objectTags.get(outputIndex);
            ArrayList groupList = new ArrayList();

            // Groups are matched to this object by tag and kept in order, so status index k lines
            // up with groupList index k.
            if(!deleteAll) {
                for(int groupIndex : allIndices) {
                    if(sel.groupObject(groupIndex).equals(objectTag)) {
                        groupList.add(Integer.valueOf(groupIndex));
                    }
                }

                spikeEdges = new int[groupList.size()][];
                spikeWidths = new double[groupList.size()];
                int pos = 0;

                for(Iterator groupIter = groupList.iterator(); groupIter.hasNext(); ++pos) {
                    int group = ((Integer)groupIter.next()).intValue();
                    // find stored edge lists that had been passed through incrementAll, so they go
                    // through decrementAll here before reaching the repairer.
                    spikeEdges[pos] = this.decrementAll(sel.groupEntities(group));
                    // The width is the first size value of the group, which find set to the spike
                    // width.
                    spikeWidths[pos] = sel.entSize(group)[0];
                }
            } else {
                GeomRepairer.SpikeInfo[] spikes = GeomRepairer.findSpikes(outputGeoms[outputIndex], findOptions);
                spikeEdges = new int[spikes.length][];
                spikeWidths = new double[spikes.length];
                // A fresh search with the same "entsize" as the removal; groupList stays empty, so
                // failures use the running number.
                copySpikeData(spikes, spikeEdges, spikeWidths);
            }

            GeomBuildOptions result = new GeomBuildOptions();
            // edgesPerGeom and spikeWidths have the same length in both branches, one entry per
            // spike.
            if(spikeEdges.length > 0) {
                anyAttempted = true;
                GeomRepairer.removeSpikes(outputGeoms[outputIndex], spikeEdges, spikeWidths, removeOptions, result);
                if(result.has("status")) {
                    int[] status = result.getInts("status");

                    for(int k = 0; k < status.length; ++k) {
                        int failedIndex;
                        // Status 0 marks a spike that was not removed. In selection mode the
                        // warning names the group index; otherwise the number continues from
                        // earlier objects. For example, after 2 spikes on the first object
                        // numDeleted is 3, so failure k = 0 on the next object reads 3.
                        if(status[k] == 0) {
                            if(k < groupList.size()) {
                                failedIndex = ((Integer)groupList.get(k)).intValue();
                            } else {
                                failedIndex = numDeleted + k;
                            }

                            String message = "Failed_to_remove_spike_X_on_Y#" + FlStringUtil.valueOf(failedIndex) + "#" + objectTags.get(outputIndex);
                            this.feature.problem().create("warning" + warningCount, "GeomWarning").set("message", message);
                            ++warningCount;
                        } else {
                            anyRemoved = true;
                        }
                    }
                } else {
                    // A missing status array is treated as full success.
                    anyRemoved = true;
                }

                // Moves the running number past all spikes tried on this object, including those
                // that failed.
                numDeleted += spikeEdges.length;
            } else {
                outputGeoms[outputIndex].markUnchanged();
            }
        }

        // Receives whether anything was attempted and whether anything was removed.
        this.checkSelection(anyAttempted, anyRemoved);

        return outputGeoms;
    }

    /**
     * Splits SpikeInfo records into the parallel arrays the repairer takes. Both arrays must be at
     * least spikes.length long. Edge arrays are stored by reference, not copied.
     */
    private void copySpikeData(GeomRepairer.SpikeInfo[] spikes, int[][] edges, double[] widths) {
        for(int i = 0; i < spikes.length; ++i) {
            edges[i] = spikes[i].entities;
            widths[i] = spikes[i].width;
        }
    }

    /**
     * Searches all input objects, then flattens the results into one group per spike holding its
     * object label, its incremented edge list and a one-element size array with its width.
     * onlyInit is ignored.
     */
    @Override
    public void find(boolean onlyInit) {
        ArrayList labels = new ArrayList();
        Geom[] geoms = this.collectInputGeoms(labels, new ArrayList(), new ArrayList());
        this.convertGeomsDirect(geoms);
        GeomBuildOptions options = new GeomBuildOptions();
        options.setDouble("entsize", this.feature.getDouble("entsize"));
        GeomRepairer.SpikeInfo[][] spikesPerGeom = new GeomRepairer.SpikeInfo[geoms.length][];
        int[][][] edgesPerGeom = new int[geoms.length][][];
        double[][] widthsPerGeom = new double[geoms.length][];
        int total = 0;

        for(int i = 0; i < geoms.length; ++i) {
            spikesPerGeom[i] = GeomRepairer.findSpikes(geoms[i], options);
            edgesPerGeom[i] = new int[spikesPerGeom[i].length][];
            widthsPerGeom[i] = new double[spikesPerGeom[i].length];
            this.copySpikeData(spikesPerGeom[i], edgesPerGeom[i], widthsPerGeom[i]);
            total += edgesPerGeom[i].length;
        }

        // With no spikes found, the selection is reset to the defeature dimension and a hint is
        // shown; otherwise any earlier hint is cleared.
        if(total == 0) {
            this.feature.detail().init(this.getDefeatureSelectionDimension());
            this.feature.detail().setWarning("Your_search_produced_no_results_Try_to_increase_the_maximum_spike_width");
        } else {
            this.feature.detail().setWarning((String)null);
        }

        String[] objectNames = new String[total];
        int[][] entities = new int[total][];
        double[][] sizes = new double[total][];
        int pos = 0;

        for(int i = 0; i < edgesPerGeom.length; ++i) {
            for(int j = 0; j < edgesPerGeom[i].length; ++j) {
                objectNames[pos] = (String)labels.get(i);
                entities[pos] = this.incrementAll(edgesPerGeom[i][j]);
                sizes[pos] = new double[]{widthsPerGeom[i][j]};
                ++pos;
            }
        }

        // initialize is still called when total is 0, so the detail is left with no groups.
        this.feature.detail().initialize("Spike_X", objectNames, entities, sizes);
    }

    @Override
    public String getActionName(PropValueContext ctx) {
        // Only "entsize" maps to the spike search action.
        return ctx.getName().equals("entsize")?"Find_spikes":super.getActionName(ctx);
    }

    @Override
    public void activate(Property property) {
    }

    /**
     * The dimension that find passes when resetting an empty selection.
     */
    @Override
    public int getDefeatureSelectionDimension() {
        return 1;
    }

}
