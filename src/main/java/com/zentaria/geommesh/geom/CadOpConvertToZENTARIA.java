/*
 * Runs each input geometry object through GeomRepairer.convertToZentaria and returns the converted
 * objects in place of the inputs, which are not kept. The repairer is initialized once before the
 * loop. The feature builds automatically as soon as its "input" selection holds at least one
 * object. The GUI shows one group, taken from the feature snapshot.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.repair.GeomRepairer;

import java.util.ArrayList;
import java.util.List;

public class CadOpConvertToZENTARIA extends GeomOpFeature {

  public CadOpConvertToZENTARIA(String tag) {
    super(tag);
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> gl = new ArrayList<FeatureGroupInfo>();
    gl.add(getSnapshotForFeature());
    return gl;
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.NO;
  }

  @Override
  public Geom[] doExecute(Geom[] inGeoms,
                          ArrayList<String> inTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {

    // Called once, before the loop, so the repairer is set up before the first conversion.
    GeomRepairer.initialize();

    int len = inGeoms.length;
    for(int i=0; i<len; i++) {
      // Each slot of the caller's array is overwritten with its converted object, so the array
      // returned is the same one that was passed in.
      inGeoms[i] = GeomRepairer.convertToZentaria(inGeoms[i]);
    }

    return inGeoms;
  }

  @Override
  public boolean autoBuild() {
    GeomObjectSelection ci = feature.selection("input");
    if (ci.objects().length > 0) {
      return true;
    } else {
      return false;
    }
  }

}
