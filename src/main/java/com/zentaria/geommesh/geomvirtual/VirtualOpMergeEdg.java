/*
 * Implements the merge-edges virtual operation directly on VirtualOperation, with two edge
 * selections: edges to keep and edges to remove. getGUIGroupInfoList pairs each selection
 * description with its property name. virtualExecute resolves both selections on the first input
 * geometry, converts the entity numbers to zero-based indices and asks that geometry for a virtual
 * geometry built from the two merge lists.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

// Virtual operation "Merge edges"
public class VirtualOpMergeEdg extends VirtualOperation {
  public VirtualOpMergeEdg(String name) { super(name); }
  @Override
  public String[] getInputPropNames() { return new String[]{"keepedg", "removeedg"}; }
  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{{1}, {1}}; }
  @Override
  protected GeomObjectSelectionFilter.Type[] getSelectionTypes() { return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY, GeomObjectSelectionFilter.Type.VIRTUALGEOMETRY}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Edges_to_keep", "Edges_to_remove"}; }
  @Override
  protected int getPrimarySelectionIndex() { return 0; }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> result = new ArrayList<FeatureGroupInfo>();
    // The bound 2 matches the length of both getInputPropNames and getSelectionDescriptions. Index
    // 0 pairs keepedg with Edges_to_keep, and index 1 pairs removeedg with Edges_to_remove.
    for (int idx = 0; idx < 2; idx++) {
      result.add(new FeatureGroupInfo(getSelectionDescriptions()[idx], true, true, new String[]{getInputPropNames()[idx]}));
    }
    return result;
  }

  @Override
  public Geom[] virtualExecute(Geom[] inputGeom, ArrayList<String> inSelLabels, ArrayList<Integer> inAssoc, ArrayList<String> extSelLabels) {
    GeomObjectSelection keepSel = feature.selection(getInputPropNames()[0]);
    GeomObjectSelection removeSel = feature.selection(getInputPropNames()[1]);
    // An empty input returns an empty result before the selections are checked.
    if (inputGeom.length == 0) return new Geom[0];

    // The entity dimension comes from the keep selection and is used for both lookups. Both
    // selections are resolved against the first input label.
    int spaceDimension = keepSel.dimension()[0];
    String inLabel = inSelLabels.get(0);
    int[] keepEntityList = keepSel.entities(inLabel, spaceDimension);
    int[] removeEntityList = removeSel.entities(inLabel, spaceDimension);
    // Both lists must be non-empty, or the user-facing error is thrown.
    if (keepEntityList.length == 0 || removeEntityList.length == 0) {
      throw new FlException("You_need_to_provide_input_entities");
    }

    // Entities are one-based here, so edges {3, 7} become {2, 6}.
    int[] keepEdgesListNative = new int[keepEntityList.length];
    for (int i = 0; i < keepEntityList.length; i++) keepEdgesListNative[i] = keepEntityList[i] - 1;   // Convert to native indices.
    int[] removeEdgesListNative = new int[removeEntityList.length];
    for (int i = 0; i < removeEntityList.length; i++) removeEdgesListNative[i] = removeEntityList[i] - 1;   // Convert to native indices.
    GeomBuildOptions parameters = new GeomBuildOptions();
    GeomBuildOptions results = new GeomBuildOptions();
    parameters.setIntArray("mergedgkeep", keepEdgesListNative);
    parameters.setIntArray("mergedgremove", removeEdgesListNative);
    parameters.setInt("forcecollapse", 1);
    // Only inputGeom[0] is used, and it must be a Geom3 or the cast throws ClassCastException.
    return new Geom[]{((Geom3) inputGeom[0]).createVirtualGeom(parameters, results)};
  }
}
