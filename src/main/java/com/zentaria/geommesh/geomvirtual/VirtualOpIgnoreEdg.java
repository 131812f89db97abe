/*
 * Defines the ignore-edges virtual operation, with one edge selection of dimension 1, an ignorevtx
 * flag defaulting to true and a keepformesh flag defaulting to false. applyOptions copies both
 * flags into the build options, and the snapshot records ignorevtx.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;

// Virtual operation "Ignore edges"
public class VirtualOpIgnoreEdg extends VirtualOpSingleSelection {
  public VirtualOpIgnoreEdg(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet propSet = super.createPropSet(seqInfo);
    propSet.registerProp(new BooleanProp("ignorevtx", "Ignore_adjacent_vertices", true));
    propSet.registerProp(new BooleanProp("keepformesh", "Keep_input_for_mesh_control", false));
    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{new int[]{1}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Edges_to_ignore"}; }
  @Override
  String getIgnoreKey() { return "ignoedg"; }

  @Override
  void applyOptions(GeomBuildOptions options) {
    // ignorevtx is forwarded in its string form under ignoadj, the same build key that the face
    // and domain operations use for their adjacency flags.
    options.setString("ignoadj", feature.getString("ignorevtx"));
    // keepformesh maps true to 1 and false to 0.
    options.setInt("keepformesh", feature.getBoolean("keepformesh") ? 1 : 0);
  }

  @Override
  protected FeatureGroupInfo getSnapshotForFeature() {
    FeatureGroupInfo featureGroupInfo = super.getSnapshotForFeature();
    featureGroupInfo.addItemName("ignorevtx");
    return featureGroupInfo;
  }
}
