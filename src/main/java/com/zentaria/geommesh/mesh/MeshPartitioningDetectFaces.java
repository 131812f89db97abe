package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativemph.mesh.MeshImportResult;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitioningDetectFaces extends MeshImportOperation
{
  public MeshPartitioningDetectFaces(MeshOperationID.ID paramID)
  {
    super(paramID, "Detect_faces", new MeshOperation.SelectionSpec(new int[] { 3 }, new int[] { 2 }, false));
  }

  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt)
  {
    PropSet localPropSet = new PropSet("partitioningdetectfaces", "Boundary_partitioning");
    localPropSet.registerProp(MeshPropertyFactory.createDetectFacesGroup(paramMeshFeature, true));
    return localPropSet;
  }

  @Override
  public double getWorkEstimate()
  {
    return 10.0D;
  }

  @Override
  protected void addOptions(GeomBuildOptions paramGeomBuildOptions)
  {
    double d = this.sequence.getGeom().getRadians(1.0D);
    MeshImportResult.addFaceOptions(d, false, this.propSet, paramGeomBuildOptions);
  }
}
