/*
 * Defines the composite-edges virtual operation: one edge selection of dimension 1 plus a
 * keepformesh flag, which applyOptions sends to the build as 1 or 0.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;

// Virtual operation "Form composite edges"
public class VirtualOpCompositeEdg extends VirtualOpSingleSelection {
  public VirtualOpCompositeEdg(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    // Adds keepformesh, defaulting to false, to the property set built by the superclass.
    PropSet propSet = super.createPropSet(seqInfo);
    propSet.registerProp(new BooleanProp("keepformesh", "Keep_input_for_mesh_control", false));
    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{{1}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Edges_to_composite"}; }

  @Override
  void applyOptions(GeomBuildOptions options) {
    options.setInt("keepformesh", feature.getBoolean("keepformesh") ? 1 : 0);
  }

  @Override
  String getIgnoreKey() { return "compedg"; }
}
