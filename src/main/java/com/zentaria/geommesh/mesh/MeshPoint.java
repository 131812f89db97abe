/*
 * Defines the point meshing operation. doBuild prepares options for dimension-0 entities, runs the
 * mesh library's POINT operation on the mesh and the geometry, and then allocates the domains that
 * the library logs as meshed. Its selection spec is a static default shared by all instances.
 */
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

  public MeshPoint(MeshOperationID.ID id)
  {
    super(id);
  }

  @Override
  public String getDescription()
  {
    return "Point";
  }

  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim)
  {
    return new PropSet("meshfreeprop", "Free_meshing_properties");
  }

  @Override
  public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean forErrorLog)
  {
    Mesh mesh = data.mesh;
    GeomBuildOptions options = new GeomBuildOptions();
    // Both calls use dimension 0 and run before the library call, so the options and the entity
    // check both describe point entities.
    saveSelectionDim(options, mesh, 0);
    checkEntitiesMeshed(mesh, 0);

    MeshLog log = new MeshLog();
    MeshLibRunner runner = new MeshLibRunner(mesh, data.geom.getGeom(), options, log, MeshLibOperation.POINT);

    runner.run();

    mesh = runner.getResult();

    // The changed domains come from the mesheddom array that the library writes into the log
    // during run.
    allocateChangedDomains(log.getArray("mesheddom"));

    return mesh;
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
    // The cost is 3 when the space dimension is 1, and 1 for any other dimension.
    return this.sDim == 1 ? 3.0D : 1.0D;
  }
}
