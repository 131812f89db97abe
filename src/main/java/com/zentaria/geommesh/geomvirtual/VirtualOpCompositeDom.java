/*
 * Defines the composite-domains virtual operation. Its single selection has the model's full
 * spatial dimension, and it adds an ignoreadj flag and a keepformesh flag, both of which
 * applyOptions copies into the build options.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;

// Virtual operation "Form composite domains"
public class VirtualOpCompositeDom extends VirtualOpSingleSelection {
  public VirtualOpCompositeDom(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet propSet = super.createPropSet(seqInfo);
    // In 3D the label covers adjacent edges and vertices; in any other dimension it covers only
    // adjacent vertices. The property key is ignoreadj in both cases.
    String ignLabel = spatialDim == 3 ? "Ignore_adjacent_edges_and_vertices" : "Ignore_adjacent_vertices";
    propSet.registerProp(new BooleanProp("ignoreadj", ignLabel, true));
    propSet.registerProp(new BooleanProp("keepformesh", "Keep_input_for_mesh_control", false));
    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{new int[]{spatialDim}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Domains_to_composite"}; }
  @Override
  String getIgnoreKey() { return "compdom"; }

  @Override
  void applyOptions(GeomBuildOptions options) {
    options.setString("ignoadj", feature.getString("ignoreadj"));
    // keepformesh is sent as an int: 1 for true, 0 for false.
    options.setInt("keepformesh", feature.getBoolean("keepformesh") ? 1 : 0);
  }

  @Override
  protected FeatureGroupInfo getSnapshotForFeature() {
    // Adds ignoreadj to the group info built by the superclass.
    FeatureGroupInfo featureGroupInfo = super.getSnapshotForFeature();
    featureGroupInfo.addItemName("ignoreadj");
    return featureGroupInfo;
  }
}
