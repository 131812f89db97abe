// Stand-in for the Zentaria host's mesh build data: what the mesh sequence builder hands an operation and gets back.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshErrorLog;

import java.util.ArrayList;

public class MeshBuildData {
    /** Finds the feature that set a size (for messages about it). */
    public interface ISourceFeatureLookup {
        MeshFeature hminSource(int dim, int id);
    }

    /** The geometry that is meshed. */
    public GeomSequence geom;
    /** The mesh so far; an operation's build leaves its result here. */
    public Mesh mesh;
    /** The size properties collected along the build. */
    public IMeshPropCollector prop;
    public MeshErrorLog errorLog;
    public ISourceFeatureLookup sourceFeatureLookup;
    /** Warnings collected instead of being stored as problem features (null: stored). */
    public ArrayList<MeshWarningData> warningData;
    public long cacheTag;
    public boolean isFinalMesh;
}
