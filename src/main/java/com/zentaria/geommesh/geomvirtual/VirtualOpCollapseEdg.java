/*
 * Defines the edge-collapse virtual operation on top of the single-selection base. It adds an
 * ignoremerged flag to the property set, limits the selection to edges, records the flag in the
 * feature snapshot and copies it into the build options.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;

// Virtual operation "Collapse edges"
public class VirtualOpCollapseEdg extends VirtualOpSingleSelection {
  public VirtualOpCollapseEdg(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet propSet = super.createPropSet(seqInfo);
    propSet.registerProp(new BooleanProp("ignoremerged", "Ignore_merged_vertices", true));
    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{new int[]{1}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Edges_to_collapse"}; }

  @Override
  String getIgnoreKey() { return "colledg"; }

  @Override
  protected FeatureGroupInfo getSnapshotForFeature() {
    FeatureGroupInfo featureGroupInfo = super.getSnapshotForFeature();
    featureGroupInfo.addItemName("ignoremerged");
    return featureGroupInfo;
  }

  @Override
  void applyOptions(GeomBuildOptions options) {
    // The boolean is forwarded in its string form under the build-option key ignomerged.
    options.setString("ignomerged", feature.getString("ignoremerged"));
  }
}
