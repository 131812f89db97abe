/*
 * Defines a boundary-partitioning operation that detects faces. Its property set holds the group
 * built by MeshPropertyFactory.createDetectFacesGroup, and addOptions hands the face-detection
 * options to MeshImportResult.addFaceOptions.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativemph.mesh.MeshImportResult;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitioningDetectFaces extends MeshImportOperation
{
  public MeshPartitioningDetectFaces(MeshOperationID.ID id)
  {
    super(id, "Detect_faces", new MeshOperation.SelectionSpec(new int[] { 3 }, new int[] { 2 }, false));
  }

  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim)
  {
    PropSet set = new PropSet("partitioningdetectfaces", "Boundary_partitioning");
    set.registerProp(MeshPropertyFactory.createDetectFacesGroup(feature, true));
    return set;
  }

  @Override
  public double getWorkEstimate()
  {
    // The relative cost is a fixed 10, which is higher than the 2 returned for vertex creation.
    return 10.0D;
  }

  @Override
  protected void addOptions(GeomBuildOptions options)
  {
    // The value passed on is what the geometry's getRadians returns for 1.0.
    double d = this.sequence.getGeom().getRadians(1.0D);
    MeshImportResult.addFaceOptions(d, false, this.propSet, options);
  }
}
