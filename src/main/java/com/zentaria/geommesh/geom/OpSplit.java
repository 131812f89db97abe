/*
 * Splits each selected input object into its pieces and returns all pieces in one array, in input
 * order. doExecute records in splitCounts the running output count after each input.
 * createOutputAssoc uses that array to map outputs back to their inputs, and the cache hooks store
 * and restore it, so doExecute or restoreCacheInfo must run before createOutputAssoc. The feature
 * builds automatically only when its input selection holds at least one object.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OpSplit extends GeomOpFeature {
  // Number of output objects so far after each input object
  private int[] splitCounts;

  @Override
  protected void restoreCacheInfo(Object obj) {
    // Restores the array saved through getCacheInfo so associations can be built without
    // re-running the split.
    this.splitCounts = (int[])obj;
  }

  @Override
  protected Object getCacheInfo() {
    return this.splitCounts;
  }

  public OpSplit(String name) {
    super(name);
  }

  @Override
  public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> names, ArrayList<Integer> indices, ArrayList<String> tags) {
    Vector<Geom> outputs = new Vector<Geom>();
    this.splitCounts = new int[inputGeoms.length];
    for (int i = 0; i < inputGeoms.length; ++i) {
      Geom[] splits = inputGeoms[i].split(new GeomBuildOptions(), new GeomBuildOptions());
      for (Geom s : splits) {
        outputs.add(s);
      }
      // Stores a cumulative count, so inputs splitting into 2 and 3 pieces give {2, 5]; an input
      // yielding no pieces repeats the previous value.
      this.splitCounts[i] = outputs.size();
    }
    return outputs.toArray(new Geom[outputs.size()]);
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputPrims, List<GeomFeatureList> featureLists) {
    // splitCounts supplies the output boundaries per input object for the association ids.
    return createAssocIds(outputGeoms, inputPrims, this.splitCounts, featureLists);
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.KEEP_PROP;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> v = new ArrayList<FeatureGroupInfo>();
    FeatureGroupInfo snapshotGroup = getSnapshotForFeature();
    v.add(snapshotGroup);
    return v;
  }

  @Override
  public boolean autoBuild() {
    if (this.feature.selection("input").objects().length > 0) {
      return true;
    }
    return false;
  }

  @Override
  protected void onAssocRegistered(Geom[] geoms, Geom[] finalGeoms, GeomManager manager, int[][] inputAssoc, int[][] outputAssoc) {
    assembleRenderCache(geoms, finalGeoms, manager, inputAssoc, outputAssoc);
  }
}
