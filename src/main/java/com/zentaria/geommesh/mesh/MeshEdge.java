/*
 * Meshes the selected dimension-1 entities by running the native library's EDGE operation. doBuild
 * collects local sizing, then builds options from it, from the property set and from the
 * selection. It runs MeshLibRunner on the mesh and geometry and takes the resulting mesh.
 * Afterwards it processes the log: mesh errors, changed domains, and warnings wherever custom
 * sizes were overwritten.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshEdge
  extends MeshOperation
{
  static final MeshOperation.SelectionSpec opConfig = new MeshOperation.SelectionSpec(new int[] { 1, 2, 3 }, 1);
  
  public MeshEdge(MeshOperationID.ID opid)
  {
    super(opid);
  }
  
  public String getDescription()
  {
    return "Edge";
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim)
  {
    PropSet ps = new PropSet("meshfreeprop", "Free_meshing_properties");
    // A smoothing property is offered only in 2D and 3D.
    if (sDim > 1) {
      ps.registerProp(MeshPropertyFactory.createSmoothingProperty(feature, sDim, "smoothcontrol"));
    }
    return ps;
  }
  
  public Mesh doBuild(MeshBuildData build, MeshSizing prop, boolean emptyAllowed)
  {
    Mesh meshin = build.mesh;
    // Entity counts are taken before the run so that warnOverwrittenSizes can compare them with
    // the state after it.
    int[][] meshEntities = getMeshEntityCounts(meshin);
    
    MeshSizing meshSize = getLocalProperties(prop, emptyAllowed);
    // A copy of the sizing is kept before building so that warnOverwrittenSizes can compare it
    // with meshSize after the run.
    MeshSizing origSize = new MeshSizing(meshSize);
    boolean[][] customSizes = meshSize.findCustomSizes();
    
    GeomBuildOptions opts = meshSize.buildMeshProperties(this.sequence, build, null);
    this.propSet.toProp(opts);
    saveSelectionDim(opts, meshin, 1);
    // The native sanity check is turned on only for automatic sequences.
    if (this.sequence.isAutomatic()) {
      opts.addOption("sanitycheck", "on");
    }
    if (this.sDim > 1) {
      // The edge lock is checked only above 1D.
      checkEdgeLock(meshin);
    }
    checkEntitiesMeshed(meshin, 1);
    
    MeshLog log = new MeshLog();
    MeshLibRunner runner = new MeshLibRunner(meshin, build.geom.getGeom(), opts, log, MeshLibOperation.EDGE);
    runner.run();
    meshin = runner.getMesh();
    
    restoreMeshErrorLog(build, log, emptyAllowed, meshSize);
    // Changed domains come from the run log, not from the options.
    allocateChangedDomains(log.getIntArray("mesheddom"));
    warnOverwrittenSizes(origSize, meshSize, meshEntities, customSizes);
    
    return meshin;
  }
  
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return opConfig;
  }
  
  public String[] getAllowedSubOperations()
  {
    // In 1D only the basic attribute sub-operations are allowed; in higher dimensions the list
    // with corner attributes is used.
    if (this.sDim == 1) {
      return MeshOperationID.attribNamesBasic;
    }
    return MeshOperationID.attribNamesWithCorner;
  }
  
  boolean isSelectionDependent()
  {
    return true;
  }
  
  public double getWorkEstimate()
  {
    return 1.0D;
  }
}
