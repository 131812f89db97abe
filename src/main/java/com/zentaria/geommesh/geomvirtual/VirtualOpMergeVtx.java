/*
 * Implements the merge-vertices virtual operation with two vertex selections, one vertex to keep
 * and one to remove, and it reports output selection association ids. virtualExecute resolves both
 * selections on the first input and builds a two-element zero-based index pair. It then calls
 * createVirtualGeom on a Geom2 or Geom3, depending on the spatial dimension.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

// Virtual operation "Merge vertices"
public class VirtualOpMergeVtx extends VirtualOperation {
  public VirtualOpMergeVtx(String name) { super(name); }
  @Override
  public String[] getInputPropNames() { return new String[]{"keepvtx", "removevtx"}; }
  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{{0}, {0}}; }
  @Override
  protected int getPrimarySelectionIndex() { return 0; }
  @Override
  protected GeomObjectSelectionFilter.Type[] getSelectionTypes() { return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY, GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY}; }
  @Override
  protected boolean getOutputSelAssocIds() { return true; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Vertex_to_keep", "Vertex_to_remove"}; }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> result = new ArrayList<FeatureGroupInfo>();
    // The bound 2 matches both arrays; index 0 pairs keepvtx with Vertex_to_keep, and index 1
    // pairs removevtx with Vertex_to_remove.
    for (int idx = 0; idx < 2; idx++) {
      result.add(new FeatureGroupInfo(getSelectionDescriptions()[idx], true, true, new String[]{getInputPropNames()[idx]}));
    }
    return result;
  }

  @Override
  public Geom[] virtualExecute(Geom[] inputGeom, ArrayList<String> selectionLabels, ArrayList<Integer> selAssoc, ArrayList<String> extSelLabels) {
    GeomObjectSelection keepSel = feature.selection(getInputPropNames()[0]);
    GeomObjectSelection removeSel = feature.selection(getInputPropNames()[1]);
    // An empty input returns an empty result before the selections are checked.
    if (inputGeom.length == 0) return new Geom[0];

    int spaceDimension = keepSel.dimension()[0];
    String inLabel = selectionLabels.get(0);
    int[] keepEntityList = keepSel.entities(inLabel, spaceDimension);
    int[] removeEntityList = removeSel.entities(inLabel, spaceDimension);

    // Both lists must be non-empty. Any entities after the first in either list are not used.
    if (keepEntityList.length == 0 || removeEntityList.length == 0) {
      throw new FlException("You_need_to_provide_input_entities");
    }

    // Keep {4, 9} and remove {2}, for example, produce {3, 1}.
    int[] vtxListNative = {keepEntityList[0] - 1, removeEntityList[0] - 1};    // Convert to native index.
    GeomBuildOptions parameters = new GeomBuildOptions();
    GeomBuildOptions results = new GeomBuildOptions();

    parameters.setIntArray("mergvtx", vtxListNative);
    // A spatial dimension of 2 casts the input to Geom2, and any other value casts it to Geom3, so
    // the first input must be of the matching type.
    if (spatialDim == 2)
      return new Geom[]{((Geom2) inputGeom[0]).createVirtualGeom(parameters, results)};
    else
      return new Geom[]{((Geom3) inputGeom[0]).createVirtualGeom(parameters, results)};
  }
}
