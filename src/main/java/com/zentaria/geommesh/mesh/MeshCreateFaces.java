/*
 * Import operation whose description, "Create_faces", and selection rules, allowing space
 * dimension 3 only, are fixed in the constructor. Its property set registers no properties.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshCreateFaces
  extends MeshImportOperation
{
  public MeshCreateFaces(MeshOperationID.ID opid)
  {
    super(opid, "Create_faces", new MeshOperation.SelectionSpec(new int[] { 3 }, new int[] { 1 }, false));
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim_)
  {
    PropSet ps = new PropSet("meshcreatefacesprop", "Mesh create faces properties");
    ps.setUnitConverter(unitConv);
    
    return ps;
  }
}
