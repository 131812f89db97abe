/*
 * Deletes entities through the import-operation build path, with one option that controls whether
 * adjacent lower-dimensional entities are deleted as well (default true). addOptions passes that
 * option as the string "true" or "false". After the build, the point and element maps are stored
 * as a delete map in the sequence's import association. Whenever that association holds mappings,
 * the operation reports itself as cache critical.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshDeleteEntities
  extends MeshImportOperation
{
  public MeshDeleteEntities(MeshOperationID.ID opid)
  {
    super(opid, "Delete_entities", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 0, 1, 2, 3 }, false));
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("meshdelent", "Mesh_delete_entities");
    ps.registerProp(new BooleanProp("deleteadj", "Delete_adjacent_lower_dimensional_entities", true));
    return ps;
  }
  
  public void postCreateInit(MeshFeature feature)
  {
    super.postCreateInit(feature);
    MeshSequence meshSeq = feature.getSequence();
    // When the current sequence info has no domains but the sequence status is not empty, the
    // selection level drops to sDim - 1; in a 3D model that is 2.
    if ((meshSeq.infoCurrent().getNDomains() == 0) && (!meshSeq.stat().isEmpty())) {
      feature.selection().geom(this.sDim - 1);
    }
  }
  
  protected void addOptions(GeomBuildOptions opt)
  {
    // The native options take the flag as text, so the boolean is converted to "true" or "false".
    if (this.feature.getBoolean("deleteadj")) {
      opt.setString("deleteadj", "true");
    } else {
      opt.setString("deleteadj", "false");
    }
  }
  
  protected void afterBuild(GeomBuildOptions opts)
  {
    // The delete map is stored only when the build returned both "ptmap" and "elemmap"; if either
    // is missing, the association is left unchanged.
    if ((opts.hasKey("ptmap")) && (opts.hasKey("elemmap")))
    {
      this.sequence.getImportAssoc().setDeleteMap(this.feature.getImportAssocID(null), opts);
    }
  }
  
  public double getWorkEstimate()
  {
    return 3.0D;
  }
  
  public boolean isCacheCriticalOperation()
  {
    // The result depends only on whether the import association has mappings, not on this
    // feature's own settings.
    if (this.sequence.getImportAssoc().getAssoc().hasMappings()) {
      return true;
    }
    return false;
  }
}
