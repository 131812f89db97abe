/*
 * Base class for operations that map geometric entities from a source selection to a destination
 * selection. It serves both as a mesh operation and, when built from a CPL operation ID, as a CPL
 * operation. Subclasses supply the mapping properties through getMappingProp and swap source and
 * destination through switchSelections. The shared helper computeDefaultMap asks the geometry
 * sequence for a default pairing and splits the answer into MappingData. Many interface methods
 * return constant defaults or do nothing, and the problem-reporting and mesh-insertion hooks
 * reject calls by throwing.
 */
package com.zentaria.geommesh.map;

import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.IMapOperation;
import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.operations.cpl.CplOperationID;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshError;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

/**
 * mapId and shortName come from whichever constructor is used; the String constructor fixes the
 * short name to "em".
 */
public abstract class EntityMap
  implements IMapOperation, IMeshOperation
{
  protected String mapId;
  protected String shortName;
  protected PropSet propSet;
  /**
   * Set only by the CPL constructor; computeDefaultMap passes its negation to getDefaultMap, so
   * the flag sent there depends on which constructor built the map.
   */
  protected boolean fromCpl = false;
  protected PropFeature propFeature;

  public EntityMap(String id)
  {
    this.mapId = id;
    this.shortName = "em";
  }

  public EntityMap(MeshOperationID.ID id)
  {
    this.mapId = id.getName();
    this.shortName = id.getShortName();
  }

  public EntityMap(CplOperationID.ID id)
  {
    this.mapId = id.getName();
    this.shortName = id.getShortName();
    this.fromCpl = true;
  }
  /**
   * Implementations write the chosen mapping into options for the build; PointMap, for example,
   * stores zero-based vertex handles there.
   */
  public abstract void getMappingProp(PropFeature pfeat, GeomBuildOptions options);

  /**
   * Works in place on the caller's array, with each handle dropping by one, e.g. {3, 7} becomes
   * {2, 6}; initDefaults in PointMap adds the one back when it writes results into selections.
   */
  protected void toZeroBased(int[] handles)
  {
    for (int i = 0; i < handles.length; i++)
      handles[i] -= 1;
  }

  /**
   * Returns null unless there is at least one source entity and exactly one destination entity of
   * dimension geomDim, and also when getDefaultMap yields null.
   */
  protected MappingData computeDefaultMap(GeomSequence gseq, int geomDim, Selection sourceSel, Selection destSel)
  {
    int[] sourceHandles = sourceSel.entities(geomDim);
    int[] destHandles = destSel.entities(geomDim);
    if ((sourceHandles.length == 0) || (destHandles.length != 1)) {
      return null;
    }
    toZeroBased(sourceHandles);
    toZeroBased(destHandles);
    // Both handle arrays were shifted just above, so getDefaultMap receives zero-based handles.
    int[][] mapResult = gseq.getDefaultMap(sourceHandles, destHandles, geomDim, !this.fromCpl);
    if (mapResult == null)
      return null;
    MappingData data = new MappingData();
    // Every row except the last becomes a group and the last row becomes indices; for a result
    // with 3 rows, groups holds rows 0 and 1 and indices is row 2.
    data.groups = new int[mapResult.length - 1][];
    for (int i = 0; i < mapResult.length - 1; i++)
      data.groups[i] = mapResult[i];
    data.indices = mapResult[(mapResult.length - 1)];

    return data;
  }

  public boolean hasSelection()
  {
    return false;
  }

  public boolean hasImportSelection()
  {
    return false;
  }

  public String getID()
  {
    return this.mapId;
  }

  @Override
  public PropSet getPropSet()
  {
    return this.propSet;
  }

  @Override
  public boolean isAttributeOperation()
  {
    return true;
  }

  /**
   * The tag property change is always registered, while a selection handler is added only when
   * hasSelection is true, which the base version reports as false.
   */
  public void addEventHandlers(EventManagerWrapper wrap, MeshSequence mseq, MeshFeature mfeat)
  {
    wrap.addPropertyEventHandler(mfeat, "tag", mfeat, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[0]);

    if (hasSelection())
      wrap.addSelectionEventHandler(mfeat, "tag", mfeat, MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
  }

  public void build(MeshBuildData state, MeshSequence seq, MeshFeature feat, boolean forImport, boolean fromMeshEditor)
  {
  }

  public boolean filterGeometry(boolean ignoreVirtuals) {
    return false;
  }

  public Mesh getMesh() {
    return null;
  }

  /**
   * Restricts picking to the mesh sequence's geometry, with the allowed dimensions built from
   * ArrayUtil.range and the sequence's space dimension.
   */
  public ISelectionFilter getSelectionFilter(MeshSequence mseq, MeshFeature mfeat) {
    return new GeometrySelectionFilter(mseq.getGeom(), ArrayUtil.range(0, 1, mseq.getSDim()));
  }

  public String getShortName() {
    return this.shortName;
  }

  public void notifyGeometryChanged(MeshSequence mseq, MeshFeature mfeat)
  {
  }

  public String[] getAllowedSubOperations()
  {
    return MeshOperationID.emptyNames;
  }

  public void initDefaults(GeomSequence gseq, PropFeature pfeat, int geomDim, Selection sourceSel, Selection destSel)
  {
  }

  public boolean isProblem() {
    return false;
  }

  public boolean isError() {
    return false;
  }

  public boolean isWarning() {
    return false;
  }

  public long getCacheTag() {
    return 0L;
  }

  public Property[] getUnitProps(MeshFeature mfeat) {
    return new Property[0];
  }

  /**
   * Import is not supported; every call ends in an FlException.
   */
  public void importData(MeshSequence mseq, MeshFeature mfeat) {
    throw new FlException("Unsupported_mesh_operation");
  }

  public void reInitializeThis(PropFeature pfeat)
  {
  }

  public void postLoadInitializeThis()
  {
  }

  public boolean isSingleton()
  {
    return true;
  }

  public MeshSequence getReferredSequence(MeshFeature mfeat)
  {
    return null;
  }

  public void clearReferredSequence(MeshFeature mfeat)
  {
  }

  /**
   * The given exception is rethrown as is instead of being stored, so reporting an error ends the
   * current call.
   */
  public final void addError(MeshFeature f, FlException err)
  {
    throw err;
  }

  /**
   * This and the remaining report, insertion and problem hooks throw RuntimeException on any call,
   * so the map never records mesh problems or inserts a mesh.
   */
  public final void addError(MeshFeature f, MeshError l, MeshBuildData.ISourceFeatureLookup lookup)
  {
    throw new RuntimeException("Bad call");
  }

  @Override
  public final void addWarning(MeshFeature f, String name, String msg)
  {
    throw new RuntimeException("Bad call");
  }

  public final void addWarning(MeshFeature f, String name, String msg, int param, int[] ic)
  {
    throw new RuntimeException("Bad call");
  }

  public void insertMesh(MeshBuildData state)
  {
    throw new RuntimeException("Bad call");
  }

  public int[][] getChangedDomains()
  {
    throw new RuntimeException("Bad call");
  }

  public void scale(MeshFeature fin, MeshBuildData state)
  {
  }

  public int getOperationDimension() {
    return -1;
  }

  @Override
  public IMeshOperation.IMeshProblem[] extractProblems(MeshFeature mfeat)
  {
    throw new RuntimeException("Bad call");
  }

  public abstract void switchSelections(PropFeature pfeat);

  @Override
  public double getWorkEstimate() {
    return 0.0D;
  }

  public void handleEvent(EventWrapper ev) {
  }

  public void updateHashKey() {
  }

  public long calcHashKey() {
    return 0L;
  }

  public long calcExtraInputHash() {
    return 0L;
  }

  public boolean requestsZoomExtents() {
    return false;
  }

  /**
   * Result of computeDefaultMap: indices is the last row of the default map and groups holds all
   * rows before it.
   */
  protected static class MappingData
  {
    protected int[] indices = null;
    protected int[][] groups = null;
    protected MappingData()
    {
    }
  }
}
