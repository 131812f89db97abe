/*
 * Copies mesh from source entities to destination entities within one mesh sequence, using the
 * native copy operation. The property set and the build both work at the level returned by
 * getCopyDimension, which subclasses override to copy edges or faces instead of domains. doBuild
 * reads both selections at that level and shifts them to zero-based indices. It then gathers the
 * copy method and smoothing settings into options and runs the copy. Finally it restores the error
 * log and records the changed domains from the log the copy filled.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshCopyOperation;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshCopyDomain extends MeshOperation
{
/*
 ******************************************************************************
 *   Operation constructor.
 ******************************************************************************
 */
  public MeshCopyDomain(MeshOperationID.ID id)
  {
    super(id);
  }

  /**
   * Selection rules for domain copies; MeshCopyFace replaces them with its own.
   */
  private static final MeshOperation.SelectionSpec domainConfig = new MeshOperation.SelectionSpec(new int[]{2, 3}, null, false);

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return domainConfig;
  }

  /**
   *  Get a meaningful description.
   */
  @Override
  public String getDescription()
  {
    return "Copy_domain";
  }

  /**
   * The level of the copied entities: domains.
   */
  int getCopyDimension(int meshDim)
  {
    // Domains have the full dimension, so the copy level equals the mesh dimension, e.g. 3 in a 3D
    // mesh.
    return meshDim;
  }

  @Override
  public PropSet createPropSet(final MeshFeature feature, IUnitConverter localConv, int meshDim)
  {
    int mdim = getCopyDimension(meshDim);
    PropSet propSet = new PropSet("meshcopyprop", "Copy_properties");

    // source and destination selection properties
    propSet.registerProp(MeshPropertyFactory.createSourceTargetProperty(MeshCopyGeneral.SRCSEL, feature, meshDim, mdim));
    propSet.registerProp(MeshPropertyFactory.createSourceTargetProperty(MeshCopyGeneral.DESTSEL, feature, meshDim, mdim));

    // copy method property
    propSet.registerProp(MeshPropertyFactory.createSourceTargetProperty(MeshCopyGeneral.COPYMETHOD, feature, meshDim, mdim));

    // smoothing property
    propSet.registerProp(MeshPropertyFactory.createSmoothingProperty(feature, meshDim, MeshCopyGeneral.SMOOTH));

    return propSet;
  }

  @Override
  protected Mesh doBuild(MeshBuildData meshData, MeshSizing sizing, boolean fixCheck)
  {
    int mdim = getCopyDimension(sDim);
    Mesh mesh = meshData.mesh;

    // the indices from the selections are one-based, while the native library expects zero-based
    int[] srcEnt = feature.selection(MeshCopyGeneral.SRCSEL).entities(mdim);
    for (int i = 0; i < srcEnt.length; i++) {
      // Each index is lowered in place, so selected entities 1 and 4 reach the library as 0 and 3.
      srcEnt[i]--;
    }
    int[] destEnt = feature.selection(MeshCopyGeneral.DESTSEL).entities(mdim);
    for (int i = 0; i < destEnt.length; i++) {
      destEnt[i]--;
    }

    GeomBuildOptions opt = new GeomBuildOptions();
    opt.setIntArray("target", destEnt);
    opt.setIntArray("source", srcEnt);
    opt.setInt("copydimension", mdim);

    // The copy method is read from the operation's property set, while the smoothing settings
    // below are read from the feature.
    opt.setString("copymethod", propSet.getString("copymethod"));

    // smoothing options
    String smooth = feature.getString(MeshCopyGeneral.SMOOTH);
    opt.setString(MeshCopyGeneral.SMOOTH, smooth);
    // The iteration and depth limits are sent only when smoothing is "on"; any other value leaves
    // them out of the options.
    if (smooth.equals("on")) {
      opt.setInt("smoothmaxiter", feature.getInt("smoothmaxiter"));
      opt.setInt("smoothmaxdepth", feature.getInt("smoothmaxdepth"));
    }

    opt.setInt("showmappinghint", 0);

    // source and destination are both in the current mesh of this sequence
    MeshLog log = new MeshLog();
    Geom geom = meshData.geom.getGeom();
    // The copy is constructed, run and then asked for its result in that order; the log it fills
    // supplies the error data and meshed domains used below.
    MeshCopyOperation meshCopy = new MeshCopyOperation(geom, mesh, geom, mesh, opt, log);
    meshCopy.run();
    Mesh result = meshCopy.getResult();

    // Both the error log and the changed domains are taken from the same log filled by the copy.
    restoreMeshErrorLog(meshData, log, fixCheck, sizing);
    setChangedDomains(log.getIntMatrix("mesheddom"));

    return result;
  }

  @Override
  public boolean hasSelection()
  {
    return false;
  }

  @Override
  boolean isSelectionDependent()
  {
    return true;
  }
}
