/*
 * Import operation whose description, "Create_edges", and selection rules for space dimensions 2
 * and 3 are fixed in the constructor. Its property set registers no properties.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshCreateEdges
  extends MeshImportOperation
{
  public MeshCreateEdges(MeshOperationID.ID opid)
  {
    super(opid, "Create_edges", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 0 }, false));
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim_)
  {
    PropSet ps = new PropSet("meshcreateedgesprop", "Mesh create edges properties");
    ps.setUnitConverter(unitConv);
    
    return ps;
  }
}
