/*
 * Provides the shared build for virtual operations driven by one selection. Subclasses give the
 * allowed dimension, the option key and extra flags. virtualExecute combines these into build
 * options for one virtual geometry created from the first input. Its order is: read the selection,
 * map the entities, set the key, apply subclass options, create the geometry, then read results.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;

public abstract class VirtualOpSingleSelection
extends VirtualOperation {
    public VirtualOpSingleSelection(String id) {
        super(id);
    }

    @Override
    public Geom[] virtualExecute(Geom[] geoms, ArrayList<String> inputNames, ArrayList<Integer> inputBases, ArrayList<String> pnames) {
        GeomObjectSelection sel = this.feature.selection(this.getInputPropNames()[0]);
        int dim = sel.dimension()[0];
        // With no input geometry nothing is built and an empty array is returned, even when the
        // selection is empty.
        if (geoms.length == 0) {
            return new Geom[0];
        }
        int[] targetEntities = sel.entities(inputNames.get(0), dim);
        // Only the first input's entities are used, and an empty selection is reported as a user
        // error.
        if (targetEntities.length == 0) {
            throw new FlException("You_need_to_provide_input_entities");
        }
        int[] faceOrEdges = ArrayUtil.add(this.getTargetEntities(geoms[0], targetEntities), -1);
        GeomBuildOptions options = new MeshLog();
        GeomBuildOptions result = new GeomBuildOptions();
        // The key is set before applyOptions, so subclass options are added on top of it.
        options.setIntArray(this.getIgnoreKey(), faceOrEdges);
        this.applyOptions(options);
        Geom[] results = null;
        // spatialDim picks the native type: 2 casts the first input to Geom2 and anything else to
        // Geom3, so the input must match.
        if (this.spatialDim == 2) {
            results = new Geom[]{((Geom2)geoms[0]).createVirtualGeom(options, result)};
        } else {
            results = new Geom[]{((Geom3)geoms[0]).createVirtualGeom(options, result)};
        }
        this.readResults(result);
        return results;
    }

    @Override
    protected int[] getTargetEntities(Geom geom, int[] entities) {
        return entities;
    }

    abstract String getIgnoreKey();

    void applyOptions(GeomBuildOptions options) {
    }

    /**
     * Hook for reading outputs that createVirtualGeom fills into result; it does nothing by
     * default.
     */
    void readResults(GeomBuildOptions result) {
    }

    @Override
    public boolean autoBuild() {
        // Builds automatically only when the "input" selection holds at least one object.
        if (this.feature.selection("input").objects().length > 0) {
            return true;
        }
        return false;
    }
}
