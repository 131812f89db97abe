/*
 * Base for virtual geometry operations that are inserted after finalization, keep no input objects
 * and expose their settings as GUI groups. They may sit inside a VirtualRemoveDetails feature that
 * drives them automatically. In that mode the parent hands over a prebuilt geometry through
 * setAutomaticResult, and doExecute returns it once instead of running virtualExecute. preBuild
 * and automaticMode defer to that parent. automaticResult is cleared when consumed and by
 * initializeBuilding; the index is reset on a normal run and by initializeBuilding.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.geommesh.geom.GeomOpFeature;
import com.zentaria.geommesh.geom.GeometryOperation;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public abstract class VirtualOperation
extends GeomOpFeature {
    /**
     * Prebuilt geometry handed in by the parent, returned by the next doExecute and then dropped.
     */
    private Geom automaticResult;
    /**
     * Index supplied with that geometry, reported as the extra cache time.
     */
    private int automaticResultIndex;

    public VirtualOperation(String id) {
        super(id);
    }

    @Override
    public final boolean isVirtual() {
        return true;
    }

    @Override
    public final IGeomOperation.InsertionType getInsertionType() {
        return IGeomOperation.InsertionType.AfterFinalize;
    }

    protected int[] getTargetEntities(Geom geom, int[] entities) {
        return entities;
    }

    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
        return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY};
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.NO;
    }

    @Override
    protected void finalizeGeoms(Geom[] geoms) {
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        ArrayList<FeatureGroupInfo> groups = new ArrayList<FeatureGroupInfo>();
        groups.add(this.getSnapshotForFeature());
        // The Mesh_control group appears only when a subclass registered a "keepformesh" property.
        if (this.propSet.getProperty("keepformesh") != null) {
            groups.add(new FeatureGroupInfo("Mesh_control", true, true, new String[]{"keepformesh"}));
        }
        return groups;
    }

    @Override
    public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seq) {
        return -1;
    }

    @Override
    public boolean hasCGHData() {
        return false;
    }

    @Override
    public final double getWorkEstimate() {
        // Work estimate is 0 when the parent supplies results automatically and 5 otherwise.
        if (this.automaticMode()) {
            return 0.0;
        }
        return 5.0;
    }

    @Override
    public boolean automaticMode() {
        // Automatic only when the feature is in the model and its container's container is a
        // feature run by VirtualRemoveDetails; the answer is then that operation's own mode.
        if (this.feature.isInModel() && this.feature.getContainer().getContainer() instanceof GeomFeature) {
            GeomFeature insertIn = (GeomFeature)this.feature.getContainer().getContainer();
            if (insertIn.getOperation() instanceof VirtualRemoveDetails) {
                return ((VirtualRemoveDetails)insertIn.getOperation()).automaticMode();
            }
        }
        return false;
    }

    @Override
    public final IGeomOperation.PreBuildInfo preBuild(double totalWork, double progress) {
        // The base preBuild is called only inside the assert, so it runs only when assertions are
        // enabled, and it is expected to return null.
        assert (super.preBuild(0.0, progress) == null);
        if (this.feature.getContainer().getContainer() instanceof GeomFeature) {
            GeomFeature insertIn = (GeomFeature)this.feature.getContainer().getContainer();
            if (insertIn.getOperation() instanceof VirtualRemoveDetails) {
                VirtualRemoveDetails vrd = (VirtualRemoveDetails)insertIn.getOperation();
                // If the enclosing VirtualRemoveDetails still has a pending build, its preBuild
                // runs and its info is returned; otherwise no pre-build info is given.
                if (vrd.isPendingBuild()) {
                    return vrd.preBuild(totalWork, progress);
                }
            }
        }
        return null;
    }

    @Override
    protected final Geom[] doExecute(Geom[] inputs, ArrayList<String> inputNames, ArrayList<Integer> inputBases, ArrayList<String> pnames) {
        // A stored automatic result is returned exactly once, and clearing it makes the next call
        // run normally.
        if (this.automaticResult != null) {
            Geom[] res = new Geom[]{this.automaticResult};
            this.automaticResult = null;
            return res;
        }
        // A normal run resets the index, so the extra cache time goes back to 0.
        this.automaticResultIndex = 0;
        Geom[] res = this.virtualExecute(inputs, inputNames, inputBases, pnames);
        PrimitiveModelEntity parent = this.feature.getContainer().getContainer();
        if (parent instanceof GeomFeature) {
            IGeomOperation parentOp = ((GeomFeature)parent).getOperation();
            // Under an automatic parent, results are expected only through setAutomaticResult, so
            // a normal run there throws unless the parent is rebuilding.
            if (parentOp.automaticMode() && !((VirtualRemoveDetails)parentOp).isRebuilding()) {
                throw new FlException("Internal_geometry_error");
            }
        }
        return res;
    }

    abstract Geom[] virtualExecute(Geom[] geoms, ArrayList<String> inputNames, ArrayList<Integer> inputBases, ArrayList<String> pnames);

    public void setAutomaticResult(Geom g, int index) {
        this.automaticResult = g;
        this.automaticResultIndex = index;
    }

    @Override
    protected int getExtraCacheTime() {
        return this.automaticResultIndex;
    }

    @Override
    public double initializeBuilding() {
        super.initializeBuilding();
        // Clears any leftover automatic result and index before each build.
        this.setAutomaticResult(null, 0);
        return 0.0;
    }

}
