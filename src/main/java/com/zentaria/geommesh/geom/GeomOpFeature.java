package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomDefeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for operations that read geometry objects from one or more selection properties of the
 * feature. The names from getInputPropNamesUsedInExecute, the descriptions and the allowed
 * dimensions are parallel arrays of equal length.
 */
public abstract class GeomOpFeature extends GeometryOperation
{
  protected int spatialDim;
 
  public GeomOpFeature(String strID)
  {
    super(strID);
  }
  
  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqinfo)
  {
    PropSet props = super.createPropSet(seqinfo);
    
    spatialDim = seqinfo.sdim;

    int[][] allowedEdims = getAllowedSelectionEdims();
    String[] propNames = getInputPropNamesUsedInExecute();
    String[] propDescr = getSelectionDescriptions();
    GeomObjectSelectionFilter.Type[] filterTypes = getSelectionTypes();

    // The number of selections follows the property names. The filter types are read only for
    // non-defeature selections with restricted dimensions, and the default has a single entry, so
    // any further such selection needs a longer array.
    int nSels = propNames.length;
    
    assert (nSels == propDescr.length);
    assert (nSels == allowedEdims.length);
    
    int prim = getPrimarySelectionIndex();
    
    for (int i = 0; i < nSels; ++i)
    {
      GeomObjectSelectionFilter selFilter;
      // Defeature filters are built without the feature and ignore the filter types.
      if (isDefeature())
        selFilter = allowedEdims[i] == null ? new GeomObjectSelectionFilter(geomSequence) :
          new GeomObjectSelectionFilter(geomSequence, allowedEdims[i], false);
      else
        selFilter = allowedEdims[i] == null ? new GeomObjectSelectionFilter(geomSequence,feature) :
        new GeomObjectSelectionFilter(geomSequence, feature, allowedEdims[i], filterTypes[i] );
      
      selFilter.setSingleSelection(getOutputSelAssocIds());
      
      Property prop = new SelectionProperty(propNames[i], propDescr[i], selFilter);

      // The default primary index of -1 matches no selection, so none is marked primary.
      if (i == prim)
        prop.annotate().markPrimary();
      
      props.registerProp(prop);
    }
        
    if (hasKeepInputProp())
      props.registerProp(new BooleanProp("keep", "Keep_input_objects", false));
    
    return props;
  }

  @Override
  public boolean hasInputSelections() {
    return true;
  }
  
  
  /**
   * Determine if the operation has a property for keeping the input objects
   */
  protected final boolean hasKeepInputProp() {
    return getKeepInputObjectsType() == GeometryOperation.KeepType.KEEP_PROP;
  }

  @Override
  public void addEventHandlers(EventManagerWrapper events) {
    if (!isDefeature())
      super.addEventHandlers(events);
  }

  /**
   * Defaults to false. Override this to restrict the input selections to a single selection.
   */
  protected boolean getOutputSelAssocIds() { return false; }
  
  protected FeatureGroupInfo getSnapshotForFeature() {
    FeatureGroupInfo grpInfo = new FeatureGroupInfo("Input",true,true, new String[]{"input"});
    if (hasKeepInputProp())
      grpInfo.addItemName("keep");
    return grpInfo;
  }

  public boolean requireSingleObjectInSelectedFeature()
  {
    return false;
  }
  
  protected String[] getInputPropNamesUsedInExecute()
  {
    return getInputPropNames();
  }
  
  /**
   * @param objectTags on input gets a list of tags of objects placed into the resulting geom.
   * @param boundsInInputArr on input gets the number of collected geoms after each input property
   * @param inputAssocIds - real IDs of input objects
   */
  @Override
   protected final Geom[] collectInputGeoms( ArrayList<String> objectTags,
                            ArrayList<Integer> boundsInInputArr,
                            ArrayList<int[]> inputAssocIds) throws FlException
  {
    ArrayList<Geom> inputArr = new ArrayList<Geom>();
    String[] propNames = getInputPropNamesUsedInExecute();
    
    boolean[] mandArr = isSelectionMandatory();
    boolean swarn = false;
    boolean singleObjectInFeatures = requireSingleObjectInSelectedFeature();
    
    // Each pass appends the running total to boundsInInputArr. For example, selections holding 2
    // and 3 objects give [2, 5]. An empty selection still adds an entry that repeats the previous
    // total.
    for (int count = 0; count < propNames.length; ++count)
    {
      String propName = propNames[count];
      GeomObjectSelection selection = feature.selection(propName);

      if (singleObjectInFeatures)
        selection.checkSingleObjectInFeatures();
      
      List<GeomObject> geomObjectSel = selection.getGeomObjects();
      // An empty mandatory selection is an error only when it has no named selections. Otherwise
      // it just gives one warning at the end. An empty optional selection is passed over silently.
      if (geomObjectSel.size() == 0)
        if (mandArr[count])
        {
          if (selection.named().isEmpty()) {
            // The "objects" message is used only for a non-virtual operation whose selection has
            // no dimension. Every other case says "entities".
            boolean noDims = !this.isVirtual() && selection.dimension().length <= 0 ;
            FlException ex = new FlException(noDims ? "You_need_to_provide_input_objects" : "You_need_to_provide_input_entities");
            ex.addParameterPair("Property", propName);
            throw ex;
          }
          else
            swarn = true;
        }
      
      for (GeomObject obj : geomObjectSel)
      {
        Geom geom = obj.getGeom();
        // reportMissingObject always throws, so a null geom never reaches the result.
        if (geom == null)
          reportMissingObject(obj);

        inputArr.add(geom);
        updateObjectStatus(obj, propName);              
        objectTags.add(obj.tag());
        inputAssocIds.add(obj.getAssocID());
      }
      boundsInInputArr.add( inputArr.size());
    }
    
    // A single warning covers all empty selections and is created only after every selection has
    // been read.
    if (swarn)
      feature.problem().create( "warning", "GeomWarning").set("message", "Empty_selection");
    
    return inputArr.toArray(new Geom[inputArr.size()]);
  }
  
  @Override
  public int[][] createOutputAssoc(Geom[] out, int[][] inAssoc, 
      List<GeomFeatureList> snapshotFeatures)
  {
    // The same output IDs are registered in the current geom manager and in the manager of every
    // snapshot feature.
    int[][] outAssoc = buildOutputAssocIds(out);
    
    assignOutputAssoc(out, outAssoc, inAssoc, geomSequence.geomManagerNative() 
                                              .getGeomManagerNewVersion() );
    for (GeomFeatureList geomFeature : snapshotFeatures)
      assignOutputAssoc(out, outAssoc, inAssoc, geomFeature.getGeomManager());
    
    return outAssoc;
  }
  
/**
 * Registers output objects to the geom manager
 * 
 * @param outGeoms
 * @param outAssocId
 * @param inAssocId
 * @param gm
 */
private void assignOutputAssoc(Geom[] outGeoms, int[][] outAssocId, int[][] inAssocId, GeomManager gm)
{
  // Removal code: 0 when inputs are removed, 2 when they are kept, 1 otherwise.
  int removal = removesInputObjects() ? 0 : (keepsInputs() ? 2 : 1);
  // A single output is registered once, against all input associations together.
  if (outGeoms.length == 1) 
  {
    gm.registerOutputAssoc(outGeoms, outAssocId, inAssocId, removal);
    return;
  }
  
  // With equal counts, the ith output is paired with the ith input. With one input, that input is
  // shared by every output.
  if (inAssocId.length == outGeoms.length)
      for (int i = 0; i < outGeoms.length; ++i) 
        gm.registerOutputAssoc(new Geom[] { outGeoms[i] }, 
            new int[][] { outAssocId[i] }, 
            new int[][] { inAssocId[i] }, removal);
  else 
    if (inAssocId.length == 1)
      for (int i = 0; i < outGeoms.length; ++i)
        gm.registerOutputAssoc(new Geom[] { outGeoms[i] }, 
            new int[][] { outAssocId[i] }, 
            inAssocId, removal );
    else 
      if (outGeoms.length == 0);
       // no output objects, nothing to do
      else 
      {
        assert (false); // If you hit this you need to implement a specialized version of a GeomOpFeature
          gm.registerOutputAssoc(outGeoms, outAssocId, new int[0][0], removal);
      }
}
  
  /**
   * Always throws. It never returns normally.
   */
  private void reportMissingObject(GeomObject obj)
  {
    FlException ex = new FlException("This_feature_has_no_object_with_this_name");
    ex.addParameterPair("Feature", FlLocale.getString(getDescription()));
    ex.addParameterPair("Missing_object",  obj.tag());
    throw ex;
  }
  
  protected boolean isDefeature() {
    return feature instanceof GeomDefeature;
  }
  
  protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
    return new GeomObjectSelectionFilter.Type[] {GeomObjectSelectionFilter.Type.ENTITIESONLY};
  }

  public int[][] getAllowedSelectionEdims() {
    return new int[1][]; // default implementation for one input selection of any dimension
  }

  public boolean[] isSelectionMandatory() {
    // Every selection is mandatory by default, one entry per execute input name.
    boolean[] arr = new boolean[getInputPropNamesUsedInExecute().length];
    for (int i = 0; i < arr.length; ++i)
      arr[i] = true;
    return arr;
  }
  
  @Override
  public String[] getInputPropNames()
  {
    return new String[] {"input"};
  }

  @Override
  public String[] getRemovableInputPropNames() {
    // Every execute input may have its objects removed.
    return getInputPropNamesUsedInExecute();
  }

  public String[] getSelectionDescriptions() {
    return new String[] { "Input_objects" };
  }

  protected int getPrimarySelectionIndex() {
    return -1; // no primary selection
  }
  
  @Override
  protected boolean isConstrainedProp(String propName) {
    return true;
  }
  
  @Override
  public double getWorkEstimate() {
    return 10;
  }
  
  /**
   * The first half of your doExecute() method:
   * 
   * - ensures the Geoms are compatible with the kernel
   *   and repair the geometries if needed
   * - the provided geoms are updated in place
   * 
   * @param geoms - Geometry objects that we operate on. Converted in-place
   * 
   * @throws FlException - virtual geometry is not supported
   */
  protected void convertGeoms(Geom[] geoms) {
    // Cached geoms are copied but not repaired, and uncached ones are repaired in place in the
    // array. When a virtual geom throws, earlier entries have already been replaced.
    enableCADKernel(); // ensure correct kernel is set

    for (int i = 0; i < geoms.length; i++)
    {
      if (geoms[i].isVirtual())
        throw new FlException("Operation_not_supported_on_virtual_geometry");

      if (geoms[i].isCached())
        geoms[i] = geoms[i].copy(); // Make a copy to be able to change the
                                                 // geom
      else {
        // repair the geometry in case it needs it
        geoms[i] = com.zentaria.nativemph.repair.GeomRepairer.repair(geoms[i]);
      }
    }
  }
  
  /**
   * Variant of convertGeoms that does not copy the geoms,
   * it only repairs them
   */
  protected void convertGeomsDirect(Geom[] geoms) {
    enableCADKernel(); // ensure correct kernel is set

    // Unlike convertGeoms, cached geoms are repaired here too, without a copy first.
    for (int i = 0; i < geoms.length; i++)
    {
      if (geoms[i].isVirtual())
        throw new FlException("Operation_not_supported_on_virtual_geometry");

      // repair the geometry in case it needs it
      geoms[i] = com.zentaria.nativemph.repair.GeomRepairer.repair(geoms[i]);
    }
  }

  /**
   * Convert geometries in the way convertGeoms does but return the
   * converted geometries without altering the inputs
   * 
   * @see convertGeoms
   */
  Geom[] convertCopies(Geom[] geoms)
  {
    enableCADKernel(); // ensure correct kernel is set

    Geom[] result = new Geom[geoms.length];
    // Only the result array is written, so the caller's array is unchanged even when a virtual
    // geom throws.
    for (int i = 0; i < geoms.length; i++)
    {
      if (geoms[i].isVirtual())
        throw new FlException("Operation_not_supported_on_virtual_geometry");
      // copy once, repair it and return
      result[i] = geoms[i].copy();
      
      // repair the copy in case it needs it
      result[i] = com.zentaria.nativemph.repair.GeomRepairer.repair(result[i]); 
    }

    return result;    
  }


  public String getChangeableFeatureGroupPropName() {
    return null;
  }
  
 

}
