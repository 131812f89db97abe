/*
 * Keeps the model's selection list in step with the mesh selections of one mesh feature, while
 * subclasses supply tag and label naming for each source format. updateSelections first finds the
 * model selections already linked to mesh selections. When creation is on, it keeps those and
 * creates selections for the other valid mesh selections. Their labels come from the stored
 * tagsel/outsel properties or from a subclass default, and it then writes the per-dimension tag
 * and label arrays back. When creation is off, it removes the linked selections and clears earlier
 * selection warnings.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeature;
import com.zentaria.model.dbimodel.MeshSelectionFeatureList;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.dbimodel.SelectionList;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.GeomBuildOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class MeshSelectionImporter {

    MeshFeature meshFeature;
    /**
     * The model-wide selection list; subclasses also use it to make tags unique.
     */
    SelectionList<? extends SelectionFeature> selections;
    boolean selectionCreation;
    String sourceLabel;

    public MeshSelectionImporter(MeshFeature meshFeature, boolean createSelections, String sourceLabel) {

        this.meshFeature = meshFeature;
        this.selections = meshFeature.getModel().selection();
        this.selectionCreation = createSelections;
        this.sourceLabel = sourceLabel;
    }

    public boolean isSelectionCreation() {
        return selectionCreation;
    }
    
    public String getSourceLabel() {
        return sourceLabel;
    }

    public abstract String selectionTag(MeshSelectionFeature ms);

    public abstract String defaultLabel(MeshSelectionFeature ms);

    public abstract String displayLabel(MeshSelectionFeature ms);

    public void updateSelections(boolean inProblemUpdate) {

        final boolean createSelections = isSelectionCreation();
        MeshSelectionFeatureList meshSelections = meshFeature.getMeshSelections();
        Set<MeshSelectionFeature> recreatedMs = new HashSet<MeshSelectionFeature>();
        ArrayList<SelectionFeature> toRemove = new ArrayList<SelectionFeature>();
        ArrayList<SelectionFeature> existingSelections = new ArrayList<SelectionFeature>();

        // Comparison is by identity, so only selection objects actually held by a mesh selection
        // count as existing.
        for (SelectionFeature oldSelection: selections) {
            for (MeshSelectionFeature ms: meshSelections) {
                if (oldSelection == ms.getSelectionFeature()) {
                    existingSelections.add(oldSelection);
                }
            }
        }

        if (createSelections) {

            // Each existing selection is matched to its mesh selection, which is recorded as
            // recreated and gets no new selection below.
            for (SelectionFeature feature: existingSelections) {
                boolean removeIt = true;
                for (MeshSelectionFeature ms: meshSelections) {
                    if (feature == ms.getSelectionFeature()) {
                        recreatedMs.add(ms);
                        removeIt = false;
                        break;
                    }
                }
                if (removeIt) {
                    toRemove.add(feature);
                }
            }

            // Map the stored selection tags of each dimension to their output labels
            Map<String, String> selTagMap = new HashMap<String, String>();
            int sDim = meshFeature.getSequence().getSDim();
            // Indexed by dimension 0 to sDim; an entry is true only for a dimension that uses
            // positional keys.
            boolean[] useKeys = new boolean[sDim + 1];
            for (int ii = 0; ii <= sDim; ii++) {
                String tagselName = "tagsel_" + GeomSequenceUtil.getLevelLabel(sDim, ii);
                String outselName = "outsel_" + GeomSequenceUtil.getLevelLabel(sDim, ii);
                String tags[] = meshFeature.getStringArray(tagselName);
                String outtags[] = meshFeature.getStringArray(outselName);

                // With equal lengths, keys are "<stored tag>_dim<d>". If no tags were stored,
                // positional keys "forced_selection_tag_key_<k>_dim<d>" match labels by order. Any
                // other length mismatch adds no entries, so those labels fall back to defaults.
                if (tags.length == outtags.length) {
                    useKeys[ii] = false;
                    for (int kk = 0; kk < outtags.length; kk++) {
                        String key = tags[kk] + "_dim" + ii;
                        selTagMap.put(key, outtags[kk]);
                    }
                } else if (tags.length == 0) {
                    useKeys[ii] = true;
                    for (int kk = 0; kk < outtags.length; kk++) {
                        String key = "forced_selection_tag_key_" + kk + "_dim" + ii;
                        selTagMap.put(key, outtags[kk]);
                    }
                }
            }

            // Get new selection labels
            Map<String, Integer> allSelectionLabelsG = new HashMap<String, Integer>();
            // Labels of selections on this mesh's geometry, other than those linked to recreated
            // mesh selections, are gathered so new labels can avoid them; a repeated label keeps
            // the last dimension put.
            for (SelectionFeature ss: selections) {
                if (ss.geom().equals(meshFeature.getSequence().getGeom().tag())) {
                    boolean addS = true;
                    for (MeshSelectionFeature smf: recreatedMs) {
                        if (smf.getSelectionFeature() == ss) {
                            addS = false;
                            break;
                        }
                    }
                    if (addS) {
                        allSelectionLabelsG.put(ss.label(), ss.getDim());
                    }
                }
            }

            // Only valid mesh selections fill these arrays, in list order, so index jj here lines
            // up with ll in the creation loop.
            int validCount = meshSelections.getNValid();
            String[] selectionLabels = new String[validCount];
            int[] dimTmps = new int[validCount];

            // One counter per dimension, 0 to 3, numbering positional keys.
            int[] forcedIndex = new int[4];
            int jj = 0;
            for (MeshSelectionFeature ms: meshSelections) {

                if (!ms.isValid()) {
                    continue;
                }

                String selKey = ms.getTag();
                int dimTmp = ms.getDimTmp();
                // A temporary dimension of -2 takes the linked selection's dimension instead, and
                // the import association's geometry selection for this mesh selection is reset to
                // an empty entity array at that dimension.
                if (dimTmp == -2) {

                    // Take the dimension from the selection and clear the associated geometry selection
                    dimTmp = ms.getSelectionFeature().getDim();
                    GeomBuildOptions options = new GeomBuildOptions();
                    options.setInt("geomdim", dimTmp);
                    options.setIntArray("geoment", new int[0]);
                    meshFeature.getSequence().getImportAssoc().setGeomSelection(
                            ms.getAssocId(), meshFeature.getSequence().getMeshCurrent(), options);
                }

                // For example, the second valid dimension-2 selection under positional keys looks
                // up forced_selection_tag_key_1_dim2, while a selection tagged sel3 of dimension 1
                // otherwise looks up sel3_dim1.
                String lk = (useKeys[dimTmp] ? "forced_selection_tag_key_" + forcedIndex[dimTmp] : selKey);
                String tmpLabel = lk + "_dim" + dimTmp;
                forcedIndex[dimTmp]++;

                selectionLabels[jj] = selTagMap.get(tmpLabel);
                if (selectionLabels[jj] == null) {
                    selectionLabels[jj] = defaultLabel(ms); // No stored label - Use default
                }
                dimTmps[jj] = dimTmp;
                jj++;
            }

            // Receives the labels, their dimensions and the labels of other selections; the result
            // is indexed like selectionLabels.
            String[] labels = meshSelections.getUniqueLabels(selectionLabels, dimTmps, allSelectionLabelsG);
            final String modelTag = meshFeature.getParentModel().tag();
            int ll = 0;
            for (MeshSelectionFeature ms: meshSelections) {

                if (!ms.isValid()) {
                    // Invalid mesh selections create nothing; a warning naming the label and
                    // dimension is added only during a problem update or when the feature is built
                    // or has a warning.
                    if (inProblemUpdate || meshFeature.getStatus() == FEATURE_STATUS.BUILT
                            || meshFeature.getStatus() == FEATURE_STATUS.WARNING) {

                        int d = ms.getDimTmp();
                        String label = ms.getLabel();
                        String badSel = "#" + label + "#" + d;
                        meshFeature.getOperation().addWarning(
                                meshFeature,
                                "sel",
                                "Selection_X_(dimension_Y)_refers_to_entities_that_are_not_defined_by_the_mesh"
                                        + badSel);
                    }
                    continue;
                }

                if (recreatedMs.contains(ms)) {
                    // ll also advances for recreated selections, which keep their current labels,
                    // so later labels stay aligned with the valid-selection order.
                    ll++;
                } else {
                    String tag = selectionTag(ms);
                    SelectionFeature sf = (SelectionFeature) selections.create(tag, "FromMesh");
                    sf.addFlag(ModelEntity.Flags.AUTOGENERATED);
                    sf.model(modelTag);
                    sf.label(labels[ll++]);
                    sf.geom(ms.getDimTmp());

                    ms.setSelectionFeature(sf);
                }
            }

            // These stored arrays are what the label lookup above reads on the next update.
            for (int dimP = 0; dimP <= sDim; dimP++) {

                String nameLab = GeomSequenceUtil.getLevelLabel(sDim, dimP);

                String tagsel = "tagsel_" + nameLab;
                String insel = "insel_" + nameLab;
                String outsel = "outsel_" + nameLab;

                List<String> tagLevel = new ArrayList<String>();
                List<String> inLevel = new ArrayList<String>();
                List<String> outLevel = new ArrayList<String>();

                for (MeshSelectionFeature ms: meshSelections) {

                    if (!ms.isValid()) {
                        continue;
                    }

                    if (ms.getDimTmp() == dimP) {
                        tagLevel.add(ms.getTag());
                        inLevel.add(displayLabel(ms));
                        // Every valid mesh selection has a linked selection at this point, either
                        // recreated or just created.
                        outLevel.add(ms.getSelectionFeature().label());
                    }
                }

                int dd = inLevel.size();
                meshFeature.set(tagsel, tagLevel.toArray(new String[dd]));
                meshFeature.set(insel, inLevel.toArray(new String[dd]));
                meshFeature.set(outsel, outLevel.toArray(new String[dd]));

                MultiChoiceProp multiChoiceProp =
                        (MultiChoiceProp) meshFeature.getPropValueInternal(outsel).getProperty();
                // Captured for the anonymous provider, which gives the headers "Name", the
                // subclass source label, and an empty third column.
                final String header = getSourceLabel();
                multiChoiceProp.annotate().tableInfo().setHeaderProvider(
                        new PropAnnotationInfo.TableInfo.HeaderProvider() {

                            public String[] getHeaders() {
                                return new String[]{"Name", header, ""};
                            }
                        });
            }

        } else {

            // selections are not created: remove the ones linked to the mesh selections
            for (SelectionFeature feature: existingSelections) {
                // Linked selections are removed in the shared step at the end.
                toRemove.add(feature);
            }

            // Tags are collected first and removed afterwards, so the problem list is not changed
            // while being iterated; NOREMOVE is cleared on each one before removal.
            List<String> problemTags = new ArrayList<String>();
            // remove the selection warnings of earlier updates
            for(PropFeature pf : meshFeature.problem()) {
                if (pf.getString("message").startsWith("Selection_X_(dimension_Y)_")) {
                    problemTags.add(pf.getTag());
                    pf.removeFlag(ModelEntity.Flags.NOREMOVE);
                }
            }
            for(String tag : problemTags) {
                meshFeature.problem().remove(tag);
            }
            meshFeature.getModel().metaUtil().getModelEventManager().sendNamedEvent(meshFeature, NAMED_EVENT.MODIFIED_PROBLEM);
            // Once no problems remain, a warning status goes back to built.
            if (meshFeature.problem().size() == 0 && meshFeature.getStatus() == FEATURE_STATUS.WARNING) {
                meshFeature.setStatus(FEATURE_STATUS.BUILT);
            }
        }

        // Runs after either branch and removes each selection from the model list by its tag.
        for (SelectionFeature feature: toRemove) {
            selections.remove(feature.tag());
        }
    }
}
