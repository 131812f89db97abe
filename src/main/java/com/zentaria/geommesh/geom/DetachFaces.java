/*
 * Splits selected faces off each input object into separate pieces and outputs every piece from
 * every object as one flat array. The user picks the faces and two heal methods, one for the
 * parent and one for the child. Every property is copied into the repairer options. doExecute
 * records a running piece total per object, and createOutputAssoc uses those totals to map each
 * output piece back to its source object. The totals also go through the cache hooks, so they are
 * available after a restore as well as after a run.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;
import java.util.List;

public class DetachFaces extends GeomDefeatureOp {
    // cumulative number of output pieces after each input object
    private int[] pieceCounts;

    @Override
    protected void restoreCacheInfo(Object cacheInfo) {
        this.pieceCounts = (int[])cacheInfo;
    }

    /**
     * Hands back the counts from the latest execute or restore, so createOutputAssoc can work
     * without rerunning doExecute.
     */
    @Override
    protected Object getCacheInfo() {
        return this.pieceCounts;
    }

    public DetachFaces(String label) {
        super(label);

    }

    /**
     * Adds two heal-method choices: "healparent" defaults to patch, and "healchild" defaults to
     * patch-from-parent.
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet propSet = this.createPropSet(info, "faces");
        PropChoices parentMethodChoices = new PropChoices(new String[]{"fill", "patch"}, new String[]{"Fill", "Patch"});
        propSet.registerProp(new StringProp("healparent", "Parent_heal_method", "patch", parentMethodChoices));
        PropChoices childMethodChoices = new PropChoices(new String[]{"fill", "patchchild", "patchparent"}, new String[]{"Fill", "Patch_from_child", "Patch_from_parent"});
        propSet.registerProp(new StringProp("healchild", "Child_heal_method", "patchparent", childMethodChoices));
        return propSet;
    }

    @Override
    protected Geom[] doExecute(Geom[] geomInput, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        GeomObjectSelection sel = this.feature.selection("input");
        Geom[] outputGeoms = this.convertCopies(geomInput);
        ArrayList allPieces = new ArrayList();
        GeomBuildOptions options = new GeomBuildOptions();
        // Copies every property value, including both heal methods, into the options passed to
        // detachFaces.
        this.propSet.toProp(options);
        // Stays true throughout, so checkSelection's outcome depends only on whether any faces
        // were selected.
        boolean anyRemoved = true;
        boolean anyAttempted = false;
        this.pieceCounts = new int[geomInput.length];

        for(int outputIndex = 0; outputIndex < geomInput.length; ++outputIndex) {
            // Takes the face entities chosen for this object and converts them to the numbering
            // the repairer expects.
            int[] faces = this.decrementAll(sel.entities(objectTags.get(outputIndex), 2));
            GeomBuildOptions result = new GeomBuildOptions();
            if(faces.length > 0) {
                anyAttempted = true;
            }

            // detachFaces is called even when no faces are selected for the object, and its pieces
            // are added to the output either way.
            Geom3[] pieces = GeomRepairer.detachFaces(outputGeoms[outputIndex], faces, options, result);
            for(Geom3 piece : pieces) {
                allPieces.add(piece);
            }

            // Stores the running total rather than this object's own count, so createOutputAssoc
            // can find each object's range of pieces.
            this.pieceCounts[outputIndex] = allPieces.size();
        }

        this.checkSelection(anyAttempted, anyRemoved);
        return (Geom[])allPieces.toArray(new Geom3[allPieces.size()]);
    }

    @Override
    public int[][] createOutputAssoc(Geom[] result, int[][] inAssoc, List<GeomFeatureList> seqFeatLists) {
        // Depends on pieceCounts matching the result array, which holds only after doExecute or
        // restoreCacheInfo.
        return this.createAssocIds(result, inAssoc, this.pieceCounts, seqFeatLists);
    }

    @Override
    public boolean hasDefeaturingDetail() {
        return false;
    }

    @Override
    public void activate(Property property) {
    }

    /**
     * One selection, restricted to entities of dimension 2.
     */
    @Override
    public int[][] getAllowedSelectionEdims() {
        return new int[][]{{2}};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Faces_to_detach"};
    }

    /**
     * Returns the same label for every property.
     */
    @Override
    public String getActionName(PropValueContext ctx) {
        return "Detach_selected";
    }
}
