/*
 * Removes chains of short edges from geometry objects in a find step and an execute step that
 * share the feature's detail selection. find runs GeomRepairer.findShortEdgeChains on each input
 * object with the maximum edge length and splits every chain into edge indices and lengths. It
 * stores each chain as a group holding one-based edge numbers plus those lengths. doExecute
 * rebuilds edges and lengths from the groups tagged with each object, or searches the output
 * geometry again when delete is "all". It then passes both arrays to deleteShortEdgeChains and
 * reports each zero status as a warning.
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

public class DeleteShortEdges extends GeomDefeatureOp {

    public DeleteShortEdges(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet propSet = super.createPropSet(info, "short_edges");
        GeomObjectGroupSelection shortEdgeSelection = feature != null ? feature.detail() : null;
        // The keys "detail", "entsizegroup" and "entsize" must match the ones read by find,
        // doExecute and getActionName.
        propSet.registerProp(new GroupSelectionProperty(shortEdgeSelection, "detail", "Short_edge_selection"));
        ChoiceProp entsizeChoice = new ChoiceProp("entsizegroup", "Maximum_edge_length", "on", new String[] { "on" }, new String[] { "on" });
        // A length is accepted only if it is non-negative and passes the length unit check.
        CheckList checker = new CheckList();
        checker.add(new MinValueCheck(0.0));
        checker.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
        DoubleProp entsizeProp = new DoubleProp("entsize", "Maximum_edge_length", "0.001", checker);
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
        GeomBuildOptions deleteChainsOptions = new GeomBuildOptions();
        // The deletion options request the status output and carry the same length limit that
        // feOptions uses for the delete-all search.
        deleteChainsOptions.setStringArray("out", new String[] { "status" });
        deleteChainsOptions.setDouble("entsize", feature.getDouble("entsize"));
        feOptions.setDouble("entsize", feature.getDouble("entsize"));
        GeomObjectGroupSelection shortEdgeSelection = feature.detail();
        int[] groups = shortEdgeSelection.group();
        // Both counters start at 1, so chain numbers in messages and warning tags are one-based;
        // totNumEdges grows by each object's chain count.
        int totNumEdges = 1;
        int totNumWarnings = 1;
        int totDeleted = 0;
        boolean hasInput = false;
        for (int i = 0; i < inputGeoms.length; i++) {
            String objectTag = objectTags.get(i);
            ArrayList<Integer> groupsOnBlock = new ArrayList<Integer>();
            int[][] edges;
            double[][] lengths;
            if (!deleteAll) {
                // Groups tagged with this object are collected in selection order, and that order
                // fixes the order of edges, lengths and status entries.
                for (int group : groups) if (shortEdgeSelection.groupObject(group).equals(objectTag)) groupsOnBlock.add(group);
                edges = new int[groupsOnBlock.size()][];
                lengths = new double[groupsOnBlock.size()][];
                int k = 0;
                for (int group : groupsOnBlock) {
                    // Entities stored in the selection are one-based and go through decrementAll;
                    // entSize returns the lengths that find stored for the group.
                    edges[k] = decrementAll(shortEdgeSelection.groupEntities(group));
                    lengths[k] = shortEdgeSelection.entSize(group);
                    k++;
                }
            } else {
                // In delete-all mode chains are searched on the output geometry itself, so their
                // indices refer to the object being edited.
                double[][][] chains = GeomRepairer.findShortEdgeChains(outputGeoms[i], feOptions);
                edges = new int[chains.length][];
                lengths = new double[chains.length][];
                splitChainData(chains, edges, lengths);
            }
            GeomBuildOptions deleteEdgesOut = new GeomBuildOptions();
            // An object with no chains is marked unchanged and does not count as input.
            if (edges.length > 0) {
                hasInput = true;
                GeomRepairer.deleteShortEdgeChains(outputGeoms[i], edges, lengths, deleteChainsOptions, deleteEdgesOut);
                if (deleteEdgesOut.contains("status")) {
                    int[] status = deleteEdgesOut.getIntArray("status");
                    for (int j = 0; j < status.length; j++) {
                        if (status[j] == 0) {
                            // Selected groups report their own group number; otherwise a running
                            // number is used, e.g. after 3 chains on object 0 totNumEdges is 4, so
                            // a failure at j = 1 on object 1 is chain 5.
                            int edgeInGroup = (j < groupsOnBlock.size() ? groupsOnBlock.get(j) : totNumEdges + j);
                            String message = "Failed_to_remove_edge_chain_X_on_Y#" + FlStringUtil.valueOf(edgeInGroup) + "#" + objectTags.get(i);
                            feature.problem().create("warning" + totNumWarnings, "GeomWarning").set("message", message);
                            totNumWarnings++;
                        } else totDeleted++;
                    }
                } else totDeleted++;
                totNumEdges += edges.length;
            } else outputGeoms[i].markUnchanged();
        }
        // checkSelection is told whether any object had chains and whether anything counted as
        // deleted.
        checkSelection(hasInput, totDeleted != 0);
        return outputGeoms;
    }

    // each chain holds edge indices in row 0 and edge lengths in row 1
    private void splitChainData(double[][][] chains, int[][] edges, double[][] lengths) {
        // Row 0 is stored as doubles, so edge indices are cast to int; callers must allocate edges
        // and lengths with chains.length rows beforehand.
        for (int i = 0; i < chains.length; i++) {
            // Row 0's length sizes both outputs, so row 1 must be at least as long as row 0.
            edges[i] = new int[chains[i][0].length];
            lengths[i] = new double[chains[i][0].length];
            for (int j = 0; j < chains[i][0].length; j++) {
                edges[i][j] = (int) chains[i][0][j];
                lengths[i][j] = chains[i][1][j];
            }
        }
    }

    @Override
    public void find(boolean onlyInit) {
        ArrayList<String> objectTags = new ArrayList<String>();
        Geom[] inputGeoms = collectInputGeoms(objectTags, new ArrayList<Integer>(), new ArrayList<int[]>());
        convertGeomsDirect(inputGeoms);
        // Results are kept per object first, so the total chain count can size the flat group
        // arrays.
        int[][][] edges = new int[inputGeoms.length][][];
        double[][][] lengths = new double[inputGeoms.length][][];
        int totNumEdges = 0;
        GeomBuildOptions cOptions = new GeomBuildOptions();
        cOptions.setDouble("entsize", feature.getDouble("entsize"));
        for (int i = 0; i < inputGeoms.length; i++) {
            double[][][] chains = GeomRepairer.findShortEdgeChains(inputGeoms[i], cOptions);
            edges[i] = new int[chains.length][];
            lengths[i] = new double[chains.length][];
            splitChainData(chains, edges[i], lengths[i]);
            totNumEdges += edges[i].length;
        }
        // With no chains found, the selection is reset to dimension 1 and gets a hint to raise the
        // length; initialize below then receives empty arrays.
        if (totNumEdges == 0) {
            feature.detail().init(getDefeatureSelectionDimension());
            feature.detail().setWarning("Your_search_produced_no_results_Try_to_increase_the_maximum_edge_length");
        } else feature.detail().setWarning(null);
        String[] groupObjects = new String[totNumEdges];
        int[][] edgeEntities = new int[totNumEdges][];
        double[][] edgeLengths = new double[totNumEdges][];
        int edge = 0;
        // edge advances together with j, numbering groups across objects in object order; each
        // chain gets one-based edge numbers and keeps its lengths.
        for (int i = 0; i < edges.length; i++) for (int j = 0; j < edges[i].length; j++, edge++) {
            groupObjects[edge] = objectTags.get(i);
            edgeEntities[edge] = incrementAll(edges[i][j]);
            edgeLengths[edge] = lengths[i][j];
        }
        feature.detail().initialize("Edge_chain_X", groupObjects, edgeEntities, edgeLengths);
    }

    @Override
    public String getActionName(PropValueContext propContext) {
        // Only the length property gets the Find_short_edges action name; every other property
        // falls back to the base class.
        if (propContext.getName().equals("entsize")) return "Find_short_edges";
        return super.getActionName(propContext);
    }

    @Override
    public void activate(Property p) {
    }

    @Override
    public int getDefeatureSelectionDimension() {
        // Short edge chains are selected as dimension 1 entities, and find uses this value to
        // reset an empty selection.
        return 1;
    }
}
