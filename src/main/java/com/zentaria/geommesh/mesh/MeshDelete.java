/*
 * Deletes selected mesh entities in any dimension from 0 to 3. doBuild turns the property set,
 * which holds only the "deladj" option, into build options and adds the selected entities. It
 * passes both to the mesh's deleteEntities, which fills a separate output options object. The
 * "mesheddom" array read from that output marks which domains changed, and the mesh that
 * deleteEntities returns replaces the input mesh.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshDelete
  extends MeshOperation
{
  static final MeshOperation.SelectionSpec opConfig = new MeshOperation.SelectionSpec(new int[] { 0, 1, 2, 3 }, false);
  
  public MeshDelete(MeshOperationID.ID opid)
  {
    super(opid);
  }
  
  public String getDescription()
  {
    return "Delete";
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("meshdeleteprop", "Delete_mesh_properties");
    ps.setUnitConverter(unitConv);
    
    ps.registerProp(MeshPropertyFactory.createOptionProperty("deladj", unitConv, feature));
    
    return ps;
  }
  
  public Mesh doBuild(MeshBuildData build, MeshSizing prop, boolean emptyAllowed)
  {
    Mesh meshin = build.mesh;
    
    GeomBuildOptions opts = new GeomBuildOptions();
    this.propSet.toProp(opts);
    
    // The selection is written into the same options object as the properties, so deleteEntities
    // receives both in one call.
    saveEntities(opts, this.sDim, null);
    
    GeomBuildOptions optsout = new GeomBuildOptions();
    // The input reference is replaced by the result; optsout is read only after this call has
    // filled it.
    meshin = meshin.deleteEntities(opts, optsout);
    allocateChangedDomains(optsout.getIntArray("mesheddom"));
    
    return meshin;
  }
  
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return opConfig;
  }
  
  public double getWorkEstimate()
  {
    return 1.0D;
  }
}
