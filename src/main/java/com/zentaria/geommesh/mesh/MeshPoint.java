package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPoint extends MeshOperation
{
  static final MeshOperation.SelectionSpec defaultConfig = new MeshOperation.SelectionSpec(new int[] { 1, 2, 3 }, 0);

  public MeshPoint(MeshOperationID.ID paramID)
  {
    super(paramID);
  }

  @Override
  public String getDescription()
  {
    return "Point";
  }

  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt)
  {
    return new PropSet("meshfreeprop", "Free_meshing_properties");
  }

  @Override
  public Mesh doBuild(MeshBuildData paramMeshBuildData, MeshSizing paramMeshSizing, boolean paramBoolean)
  {
    Mesh localMesh = paramMeshBuildData.mesh;
    GeomBuildOptions localGeomBuildOptions = new GeomBuildOptions();
    saveSelectionDim(localGeomBuildOptions, localMesh, 0);
    checkEntitiesMeshed(localMesh, 0);

    MeshLog localMeshLog = new MeshLog();
    MeshLibRunner localMeshLibRunner = new MeshLibRunner(localMesh, paramMeshBuildData.geom.getGeom(), localGeomBuildOptions, localMeshLog, MeshLibOperation.POINT);

    localMeshLibRunner.run();

    localMesh = localMeshLibRunner.getResult();

    allocateChangedDomains(localMeshLog.getArray("mesheddom"));

    return localMesh;
  }

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return defaultConfig;
  }

  @Override
  boolean isSelectionDependent()
  {
    return true;
  }

  @Override
  public double getWorkEstimate()
  {
    return this.sDim == 1 ? 3.0D : 1.0D;
  }
}
