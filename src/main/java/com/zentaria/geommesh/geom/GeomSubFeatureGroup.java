/*
 * Base for feature groups whose work is done by sub features: it allows sub features, executes to
 * an empty geometry array and offers no GUI group info. It throws a RuntimeException if asked to
 * build an output association, so callers must not request one for such a group.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.nativemph.geom.Geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feature group that allows sub features.
 */
public abstract class GeomSubFeatureGroup extends GeomOpFeature {

    public GeomSubFeatureGroup(String id) {
        super(id);
    }

    @Override
    public final boolean allowSubFeatures() {
        return true;
    }
    
    @Override
    protected Geom[] doExecute(Geom[] inputs, ArrayList<String> inTags,
                               ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {
        return new Geom[0];
    }

    @Override
    public int[][] createOutputAssoc(Geom[] out, int[][] inAssoc,
                                     List<GeomFeatureList> subfeatures) {
        throw new RuntimeException("Internal error");
    }
    
    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        return Collections.emptyList();
    }

}
