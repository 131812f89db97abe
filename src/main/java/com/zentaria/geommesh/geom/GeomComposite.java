/*
 * Geometry operation that yields a single geometry taken from already imported objects, or else
 * from a file named by the "filename" property. Execution uses the imported objects only when each
 * one holds a geometry; otherwise it reads the file and keeps the first component. The cache key
 * mixes in the feature's import tag, so re-importing invalidates cached results.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomFileReadTask;
import com.zentaria.nativemph.geom.GeomReadTask;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GeomComposite
extends GeometryOperation {
    public GeomComposite(String id) {
        super(id);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
        PropSet propSet = super.createPropSet(sequenceInfo);
        propSet.registerProp(new StringProp("filename", "Filename", ""));
        return propSet;
    }

    @Override
    protected long computeCacheKey() {
        // Adds 31 times the import cache tag to the base key, so a new import changes the key even
        // when no properties changed.
        return super.computeCacheKey() + 31L * this.feature.getCacheTagImported();
    }

    @Override
    public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> inputTags, ArrayList<Integer> inputSDims, ArrayList<String> outputTags) {
        Object[] geoms = null;
        List<GeomObject> importedObjs = this.feature.getImportedGeom();
        // A single object without a geometry discards the whole list, forcing a read from the file
        // instead.
        if (importedObjs != null && importedObjs.size() > 0) {
            for (GeomObject obj : importedObjs) {
                Geom g = obj.getGeom();
                if (g != null) continue;
                importedObjs = null;
                break;
            }
        }
        if (importedObjs != null && importedObjs.size() > 0) {
            geoms = new Geom[importedObjs.size()];
            int j = 0;
            for (GeomObject importedObj : importedObjs) {
                geoms[j++] = importedObj.getGeom();
            }
        } else {
            // The filename property is resolved through the model before it is read.
            File importedFile = ModelInternalUtil.getExistingFileOrThrow(this.feature.getString("filename"), this.feature.getModel());
            GeomReadTask readt = new GeomFileReadTask(importedFile.getAbsolutePath());
            // run() is called directly, so the read completes on this thread before getGeometries
            // is queried.
            readt.run();
            Geom[][] comps = readt.getGeometries();
            geoms = comps[0];
        }
        // Only the first geometry is returned; an empty first component would throw
        // ArrayIndexOutOfBoundsException here.
        return new Geom[]{(Geom)geoms[0]};
    }

    @Override
    public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssocIds, List<GeomFeatureList> outputLists) {
        int[][] outputAssocIds = this.buildOutputAssocIds(outputGeoms);
        this.addOutputAssocs(outputGeoms, outputAssocIds, inputAssocIds, 0, outputLists);
        return outputAssocIds;
    }

    @Override
    protected Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> inputSDims, ArrayList<int[]> configs) throws FlException {
        // No input geometry is consumed; the result comes from imported objects or the file.
        return new Geom[0];
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.YES;
    }
}
