/*
 * Import operation whose description, "Create_domains", and selection rules are fixed in the
 * constructor and passed to the parent. Its property set carries a unit converter but registers no
 * properties.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshCreateDomains
  extends MeshImportOperation
{
  public MeshCreateDomains(MeshOperationID.ID opid)
  {
    super(opid, "Create_domains", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, null, new int[] { 1 }, false, false));
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim_)
  {
    PropSet ps = new PropSet("meshcreatedomainsprop", "Mesh create domains properties");
    ps.setUnitConverter(unitConv);
    
    return ps;
  }
}
