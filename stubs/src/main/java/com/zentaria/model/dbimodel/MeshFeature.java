// Stand-in for the Zentaria host's mesh feature: a feature of a mesh sequence, with its child features, problems, selections and imported data.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.NastranEntry;

import java.util.ArrayList;
import java.util.List;

public class MeshFeature extends GeomMeshFeature {
    private MeshFeatureList children;
    private MeshProblemFeatureList problems;
    private MeshSelectionFeatureList meshSelections;
    private Mesh importedMesh;
    private NastranEntry[] nastranEntries;
    private Mesh builtMesh;

    public MeshFeature(String tag, IMeshOperation operation) {
        super(tag, operation);
    }

    @Override
    public IMeshOperation getOperation() {
        return (IMeshOperation) super.getOperation();
    }

    public MeshSequence getSequence() {
        return enclosing(MeshSequence.class);
    }

    /** The child features (attributes of this feature). */
    public MeshFeatureList feature() {
        if (children == null) {
            children = newFeatureList();
        }
        return children;
    }

    /** Makes the list of child features (problem features have problem features as children). */
    MeshFeatureList newFeatureList() {
        return new MeshFeatureList(this);
    }

    @Override
    public MeshFeatureList getFeature() {
        return feature();
    }

    @Override
    public MeshProblemFeatureList problem() {
        if (problems == null) {
            problems = new MeshProblemFeatureList(this);
        }
        return problems;
    }

    public MeshProblemFeature problem(String tag) {
        return (MeshProblemFeature) problem().get(tag);
    }

    /** The problem features that are errors. */
    public MeshProblemFeature[] errors() {
        List<MeshProblemFeature> errors = new ArrayList<>();
        for (MeshFeature p : problem()) {
            if (p.getOperationID() != null && p.getOperationID().contains("Error")) {
                errors.add((MeshProblemFeature) p);
            }
        }
        return errors.toArray(new MeshProblemFeature[0]);
    }

    /** The generator of the feature's child features (its child list). */
    public MeshFeatureList getFeatureGen() {
        return feature();
    }

    @Override
    public MeshSelection selection() {
        return (MeshSelection) super.selection();
    }

    @Override
    public MeshSelection selection(String name) {
        return (MeshSelection) super.selection(name);
    }

    public MeshSelection getSelection() {
        return selection();
    }

    /** The filter of the entities that the feature's operation allows in a selection. */
    public ISelectionFilter getSelectionFilter(MeshSelection selection) {
        return getOperation().getSelectionFilter(getSequence(), this);
    }

    @Override
    protected Selection newSelection(String name) {
        return new MeshSelection(name);
    }

    public void active(boolean active) {
        setActive(active);
    }

    public void setStatus(FEATURE_STATUS status) {
        setBuildStatus(status);
    }

    /** Sets the build status of the feature and of its child features. */
    public void setBuildStatusGen(FEATURE_STATUS status) {
        setBuildStatus(status);
        for (MeshFeature f : feature()) {
            f.setBuildStatus(status);
        }
    }

    public boolean hasSelection() {
        return getOperation().hasSelection();
    }

    /** Copies this feature's selection to the feature of the same tag in a model being created anew. */
    public void createResetSel(MeshFeature target, boolean skip) {
        if (!skip) {
            target.selection().copyFrom(selection());
        }
    }

    /** A key of the feature's external input (an imported file or sequence), folded into its cache key. */
    public long getExternalCacheTag() {
        return getCacheTagImported();
    }

    /** The number by which the sequence's import association knows this feature. */
    public int getImportAssocID(String suffix) {
        return getId();
    }

    /** The mesh that the feature's last build left (the host's sequence builder keeps it; null when not built). */
    public Mesh getBuiltMesh() {
        return builtMesh;
    }

    void setBuiltMesh(Mesh builtMesh) {
        this.builtMesh = builtMesh;
    }

    public Mesh getImportedMesh() {
        return importedMesh;
    }

    public void setImportedMesh(Mesh importedMesh) {
        this.importedMesh = importedMesh;
    }

    public NastranEntry[] getNastranEntries() {
        return nastranEntries;
    }

    public void setNastranEntries(NastranEntry[] nastranEntries) {
        this.nastranEntries = nastranEntries;
    }

    /** The selections that an imported mesh defines. */
    public MeshSelectionFeatureList getMeshSelections() {
        if (meshSelections == null) {
            meshSelections = new MeshSelectionFeatureList(this);
        }
        return meshSelections;
    }
}
