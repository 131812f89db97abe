/*
 * Base behaviour for sketch constraint and dimension features: they build no geometry, keep their
 * inputs, draw selections in sketch topology and exchange their selections with a native
 * constraint handler as integer matrices. selectionToArray encodes a selection into such a matrix,
 * and updateSelection decodes a matrix read from build options back into the selection, recording
 * it in a snapshot. reportCGHandlerProblems turns the handler's status strings into one problem on
 * the feature. initializeFromCGHandler pushes the feature to the handler, initializes it there,
 * then reads selections and symbol properties back. Subclasses supply isDimensionMode, which picks
 * the dimension or constraint wording of messages.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.DrawObject;
import com.zentaria.model.dbimodel.GeomEntitySet;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.DrawTopo;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GeomConstraint
  extends GeometryOperation
{
  @Override
  public boolean isConstraintFeature()
  {
    return true;
  }
  
  @Override
  public boolean isUsedInBuild()
  {
    // Reads the hidden flag that createPropSet registers with a default of false.
    return this.feature.getBoolean("usedinbuild");
  }
  
  @Override
  public boolean hasInputSelections()
  {
    return true;
  }
  
  @Override
  public DrawTopo getSelectionDrawTopo(GeomObjectSelection selection)
  {
    return DrawTopo.SKETCH;
  }
  
  @Override
  public String[] getSelPropToUpdateInCompositeCurves()
  {
    return this.feature.getSelPropNames();
  }
  
  public GeomConstraint(String id)
  {
    super(id);
  }
  
  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo)
  {
    PropSet propSet = super.createPropSet(seqInfo);
    BooleanProp usedInBuild = new BooleanProp("usedinbuild", "#Used in build", false);
    usedInBuild.annotate().internal().hidden();
    propSet.registerProp(usedInBuild);
    return propSet;
  }
  
  @Override
  public int[][] createOutputAssoc(Geom[] result, int[][] inAssoc, List<GeomFeatureList> seqFeatLists)
  {
    // Returns no association rows, because these features have no output objects.
    return new int[0][];
  }
  
  @Override
  protected Geom[] doExecute(Geom[] inputs, ArrayList<String> namesOut, ArrayList<Integer> entityDimToMatch, ArrayList<String> outputTags)
  {
    // The check's boolean result is not used; its only effect is the problem it records on the
    // feature when a required selection is empty.
    checkInputSelections();
    return new Geom[0];
  }
  
  @Override
  protected Geom[] collectInputGeoms(ArrayList<String> namesOut, ArrayList<Integer> entityDimToMatch, ArrayList<int[]> inAssocID)
    throws FlException
  {
    return new Geom[0];
  }
  
  @Override
  public boolean neverHasOutputObjects()
  {
    return true;
  }
  
  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType()
  {
    return GeometryOperation.KeepType.YES;
  }
  
  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seqInfo)
  {
    return -1;
  }
  
  @Override
  public boolean showConstrDimSymbol(int featureIndex)
  {
    // True once any feature referenced by any selection property sits at or before featureIndex in
    // the sequence's feature list; with every selection empty the result is false.
    GeomFeatureList featureList = this.geomSequence.feature();
    for (String selName : this.feature.getSelPropNames()) {
      for (GeomFeature f : this.feature.selection(selName).getFeatures()) {
        if (featureList.index(f.tag()) <= featureIndex) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Returns null, so that the caller skips the set, unless the set uses an object, that object
   * exists and is active, and its owning feature is active and on the active branch.
   */
  private static DrawObject getActiveDrawObject(GeomEntitySet set)
  {
    if (!set.isUseObject()) {
      return null;
    }
    DrawObject drawObj = set.getGeom();
    if (drawObj == null) {
      return null;
    }
    if (!drawObj.isActiveFlag()) {
      return null;
    }
    GeomFeature geomObjectFeature = drawObj.getFeature();
    if ((!geomObjectFeature.isActiveFlag()) || (!geomObjectFeature.isOnActiveBranch())) {
      return null;
    }
    return drawObj;
  }
  
  protected int[][] getSelectionArray(String propname)
  {
    return selectionToArray(propname, this.feature);
  }
  
  /*
   * Row 0 holds the selection dimension, rows 1 and 2 the object index and
   * zero-based entity index of each selected entity, and the remaining rows
   * the associative ids of the selected objects.
   */
  public static int[][] selectionToArray(String propName, GeomFeature feature)
  {
    // Keys are int arrays, which hash by identity, so an index is reused only when the same array
    // instance comes back.
    Map<int[], Integer> assocToID = new HashMap();
    
    List<Integer> id = new ArrayList();
    List<Integer> ent = new ArrayList();
    
    GeomObjectSelection selection = feature.selection(propName);
    
    int[] nEntutyDim = selection.dimension();
    // A state dimension exists only when the selection has exactly one entity dimension; otherwise
    // it stays -1, no set is read, and rows 1 and 2 come out empty.
    int stateDim = nEntutyDim.length == 1 ? nEntutyDim[0] : -1;
    
    int nidx = 0;
    if (stateDim >= 0) {
      for (GeomEntitySet set : selection.getSetsReadOnly())
      {
        DrawObject dObj = getActiveDrawObject(set);
        if (dObj != null)
        {
          int[] assoc = dObj.getAssocID();
          int[] singleAssocFromSet = set.getSingleAssocId();
          // An association id stored on the set itself takes precedence over the drawn object's
          // own id.
          if (singleAssocFromSet != null) {
            assoc = singleAssocFromSet;
          }
          if (assoc != null)
          {
            int idx;
            if (assocToID.containsKey(assoc))
            {
              idx = assocToID.get(assoc).intValue();
            }
            else
            {
              // Object indices are handed out in the order objects are first seen, and each one
              // later becomes row 3 + index.
              idx = nidx++;
              assocToID.put(assoc, Integer.valueOf(idx));
            }
            if (set.isAllgeom())
            {
              // An all-geometry set lists every entity of the selection's dimension, numbered 0 to
              // nEnt - 1.
              int nEnt = dObj.getNEntities()[selection.getDim()];
              for (int i = 0; i < nEnt; i++)
              {
                id.add(Integer.valueOf(idx));
                ent.add(Integer.valueOf(i));
              }
            }
            else
            {
              CsBitSet ents = set.getDomains();
              for (int i = ents.firstIndex(); i < ents.endIndex(); i++) {
                if (ents.isSet(i))
                {
                  id.add(Integer.valueOf(idx));
                  // The domain bit set counts from one, so bits 1 and 3 become entity indices 0
                  // and 2.
                  ent.add(Integer.valueOf(i - 1));
                }
              }
            }
          }
        }
      }
    }
    // Example: one object with association a and bits {2, 5} gives rows [dim], [0, 0], [1, 4] and
    // then a.
    int[][] rtn = new int[nidx + 3][];
    rtn[0] = new int[] { stateDim };
    rtn[1] = ArrayUtil.toIntArray(id.toArray(new Integer[id.size()]));
    rtn[2] = ArrayUtil.toIntArray(ent.toArray(new Integer[ent.size()]));
    for (Map.Entry<int[], Integer> entry : assocToID.entrySet()) {
      rtn[(3 + entry.getValue().intValue())] = entry.getKey();
    }
    return rtn;
  }
  
  protected int[][] toSelectionArray(int entity)
  {
    // Builds a matrix that puts the given value in row 0 and leaves the object index and entity
    // rows empty.
    return new int[][] { { entity }, new int[0], new int[0] };
  }
  
  protected void updateOwnSelection(GeomBuildOptions options, String propname, boolean partial, SketchSnapshotData snapshot)
  {
    updateSelection(options, propname, partial, this.feature, snapshot);
  }
  
  public static void updateSelection(GeomBuildOptions options, String propname, boolean partial, GeomFeature feature, SketchSnapshotData snapshot)
  {
    GeomObjectSelection selection = feature.selection(propname);
    
    Map<IntList, HashSet<Integer>> assocToNiceIndices = new HashMap();
    
    int inputStateDim = -1;
    int[] nEntutyDim = selection.dimension();
    int stateDim = nEntutyDim.length == 1 ? nEntutyDim[0] : -1;
    // The matrix is stored in the snapshot before any check, so it is recorded even when a check
    // below throws.
    int[][] selections = options.getIntMatrix(propname);
    snapshot.set(propname, selections);
    
    int numAssocObj = selections.length - 3;
    // The shape must match selectionToArray: at least three rows, a single value in row 0, and
    // rows 1 and 2 of equal length.
    if ((numAssocObj < 0) || (selections[1].length != selections[2].length) || (selections[0].length != 1)) {
      throw new FlException("Internal_geometry_error");
    }
    for (int k = 3; k < selections.length; k++) {
      // Every association row gets an entry, so an object with no listed entities still appears,
      // holding an empty index set.
      assocToNiceIndices.put(new IntList(selections[k]), new HashSet());
    }
    int stateDim0 = selections[0][0];
    if (stateDim0 >= 0)
    {
      // A full update needs the matrix dimension to equal the selection's single dimension; a
      // partial update may change the dimension.
      if ((!partial) && (stateDim0 != stateDim)) {
        throw new FlException("Internal_geometry_error");
      }
      for (int j = 0; j < selections[2].length; j++)
      {
        int i = selections[1][j];
        // Each object index must refer to an existing association row that holds at least one id.
        if ((i < 0) || (i >= numAssocObj) || (selections[(3 + i)].length < 1)) {
          throw new FlException("Internal_geometry_error");
        }
        IntList assoc = new IntList(selections[(3 + i)]);
        // Turns the zero-based entity index back into the one-based index that selectionToArray
        // subtracted one from.
        int niceIdx = selections[2][j] + 1;
        ((HashSet)assocToNiceIndices.get(assoc)).add(Integer.valueOf(niceIdx));
      }
    }
    if (partial)
    {
      if (!assocToNiceIndices.isEmpty())
      {
        int np = assocToNiceIndices.size();
        int[][] assocs = new int[np][];
        int[][] niceIndices = new int[np][];
        int idx = 0;
        for (Map.Entry<IntList, HashSet<Integer>> e : assocToNiceIndices.entrySet())
        {
          assocs[idx] = e.getKey().toArray();
          niceIndices[idx] = ArrayUtil.collectionToIntArray((Collection)e.getValue());
          idx++;
        }
        Map<Object, String> assocFIDToTag = new HashMap();
        
        // The feature's id is taken from the first value of each association row and mapped back
        // to its tag through this id-to-tag map.
        LinearGeomFeatureList flist = feature.getSequence().getFeatureLinear();
        for (String curTag : flist.tags()) {
          assocFIDToTag.put(flist.feature(curTag).getId(), curTag);
        }
        String[] realObjLabel = new String[np];
        for (int i = 0; i < np; i++)
        {
          for (GeomObject obj : flist.feature(assocFIDToTag.get(assocs[i][0])).getGeom())
          {
            // Matches objects by the association id of their representation in the selection's
            // draw topology; if no object of that feature matches, the update fails.
            int[] curAssoc = obj.getRepIn(selection.getDrawTopo()).getAssocID();
            if (Arrays.equals(curAssoc, assocs[i]))
            {
              realObjLabel[i] = obj.getLabel();
              break;
            }
          }
          if (realObjLabel[i] == null) {
            throw new RuntimeException("Invalid selection");
          }
        }
        if (realObjLabel.length == 0) {
          applySelection(selection, stateDim0, "", new int[0]);
        } else if (realObjLabel.length == 1) {
          // With a single object, applySelection leaves the selection untouched when it already
          // holds exactly these entities.
          applySelection(selection, stateDim0, realObjLabel[0], niceIndices[0]);
        } else {
          // With several objects, the selection is reset to the new dimension and all labels and
          // index lists are set in one call.
          selection.init(stateDim0);
          selection.setNiceLog(realObjLabel, niceIndices);
        }
      }
      else
      {
        // A matrix with no association rows clears the selection and keeps its current dimension.
        applySelection(selection, selection.getDim(), "", new int[0]);
      }
    }
    else {
      // A full update passes the association-to-index map and the dimension to the selection.
      selection.updateFromCGHandler(assocToNiceIndices, stateDim0);
    }
  }
  
  public static void updateSnapshotSelection(GeomBuildOptions options, String propname, SketchSnapshotData snapshot)
  {
    // Only records the handler's matrix in the snapshot; the selection itself is left as it is.
    int[][] assocLists = options.getIntMatrix(propname);
    snapshot.set(propname, assocLists);
  }
  
  public static int[][] objSelectionToArray(GeomObjectSelection selection, String propname)
  {
    // Works only on object-level selections, and collects association ids only when the selection
    // has no entity dimensions; otherwise it returns an empty array.
    assert selection.getDrawTopo() == DrawTopo.GEOM;
    List<int[]> assocLists = new ArrayList();
    if (selection.dimension().length == 0) {
      for (GeomObject obj : selection.getGeomObjectsInPrecedingState(propname))
      {
        int[] assoc = obj.getAssocID();
        assocLists.add(assoc);
      }
    }
    return assocLists.toArray(new int[assocLists.size()][]);
  }
  
  public static void assocUpdateObjSelection(int[][] inAssocLists, GeomFeature feature, String propname, SketchSnapshotData snapshot)
  {
    // The selection is updated before the same lists are stored in the snapshot.
    feature.selection(propname).assocObjectUpdateFromCGHandler(inAssocLists);
    snapshot.set(propname, inAssocLists);
  }
  
  @Override
  public void checkConstraintSelections()
  {
    checkInputSelections();
  }
  
  private boolean checkInputSelections()
  {
    // Stays true only while every input selection seen so far is empty, or when there are no input
    // properties at all.
    boolean emptyInput = true;
    for (String propname : getInputPropNames())
    {
      if (this.feature.selection(propname).getGeomObjects().isEmpty())
      {
        // With empty input allowed or the property optional, an empty selection is skipped;
        // otherwise earlier problems are replaced by one error that names the property.
        if ((allowsEmptyInput()) || (isOptionalSelection(propname))) {
          continue;
        }
        this.feature.resetProblems();
        this.feature.problem().create("error", "GeomError").set("message", "You_need_to_provide_input_entities").set("details", new StringBuilder().append("Property: ").append(propname).toString());
        return false; }
      emptyInput = false;
    }
    // Empty input may be allowed for individual properties but not for all of them: if every
    // selection is empty the same error is raised, without a property name.
    if ((emptyInput) && (allowsEmptyInput()))
    {
      this.feature.resetProblems();
      this.feature.problem().create("error", "GeomError").set("message", "You_need_to_provide_input_entities");
      return false;
    }
    return true;
  }
  
  protected boolean allowsEmptyInput()
  {
    return false;
  }
  
  protected boolean isOptionalSelection(String propname)
  {
    return false;
  }
  
  protected void reportCGHandlerProblems(GeomBuildOptions options)
  {
    // History stays disabled for the whole method, and the finally block enables it again on early
    // return and on exceptions.
    this.feature.getModel().hist().disable();
    try
    {
      // A failed input check leaves its own problem in place and skips the handler statuses.
      if (!checkInputSelections()) {
        return;
      }
      this.feature.resetProblems();
      FlStringList problems = new FlStringList();
      
      String customWarn = options.getString("customWarning");
      if (!customWarn.isEmpty())
      {
        // Custom warnings are separated by semicolons and kept in order, duplicates included.
        String[] customWarnArray = customWarn.split(";");
        for (String s : customWarnArray) {
          problems.add(s);
        }
      }
      String result = options.getString("dcmStatus");
      boolean isDimensionMode = isDimensionMode();
      // Each status token maps to a message key in dimension or constraint wording; unknown
      // tokens, including the empty token from an empty string, add nothing.
      for (String status : result.split(";"))
      {
        String errorMessage = "";
        
        if ("inconsistent".equals(status))
        {
          errorMessage = isDimensionMode ? "Inconsistent_dimension" : "Inconsistent_constraint";
        }
        else if ("overdefined".equals(status))
        {
          errorMessage = isDimensionMode ? "Overdefined_dimension" : "Overdefined_constraint";
        }
        else if ("notsolved".equals(status))
        {
          errorMessage = isDimensionMode ? "Dimension_not_solved" : "Constraint_not_solved";
        }
        else if ("unused".equals(status))
        {
          errorMessage = isDimensionMode ? "Unused_dimension" : "Unused_constraint";
        }
        else if ("unknown".equals(status))
        {
          errorMessage = isDimensionMode ? "Unknown_dimension_error" : "Unknown_constraint_error";
        }
        // Repeated statuses add their message only once, so "overdefined;overdefined" gives a
        // single Overdefined_constraint in constraint mode.
        if ((!errorMessage.isEmpty()) && (!problems.contains(errorMessage))) {
          problems.add(errorMessage);
        }
      }
      if (!problems.isEmpty())
      {
        StringBuilder sb = new StringBuilder();
        for (String errorMessage : problems)
        {
          if (sb.length() > 0) {
            sb.append('\n');
          }
          // Each message key is localized, and the results are joined one per line into a single
          // error on the feature.
          sb.append(FlLocale.getErrorString(errorMessage));
        }
        this.feature.problem().create("error", "GeomError").set("message", new StringBuilder().append("#").append(sb.toString()).toString());
      }
    }
    finally
    {
      this.feature.getModel().hist().enable();
    }
  }
  
  public void initializeFromCGHandler(int cgFeatureType)
  {
    CGHandler cgh = this.geomSequence.getCgHandlerNative();
    // The order matters: the feature is pushed to the handler, initialized there by id and type,
    // and only then are selections and symbol properties read back using the returned snapshot.
    SketchSnapshotData snapshot = updateCGHFeature(cgh);
    
    cgh.initializeFeature(this.feature.getId(), cgFeatureType);
    
    updateFromCGHandler(cgh, true, true, snapshot);
    updateSymbolPropertiesFromCGHandler(cgh, snapshot);
  }
  
  protected boolean isSelectionContained(String checkedPropname, String referencePropname)
  {
    GeomObjectSelection sel = this.feature.selection(checkedPropname);
    List<GeomObject> objList = sel.getGeomObjects();
    // Only a checked selection with exactly one object that is in the model and exists can be
    // contained; it must also hold exactly one entity at the selection's dimension.
    if ((objList.size() == 1) && (objList.get(0).isInModel()) && (objList.get(0).exists()))
    {
      String objTag = objList.get(0).tag();
      int selGeomEntityDim = sel.getDim();
      int[] entities = sel.entities(objTag, selGeomEntityDim);
      if (entities.length != 1) {
        return false;
      }
      int selGeomEntity = entities[0];
      GeomObjectSelection refSel = this.feature.selection(referencePropname);
      if (!ArrayUtil.containsString(refSel.objects(), objTag)) {
        return false;
      }
      // The reference selection must hold the same object and the same entity at that dimension.
      if (!ArrayUtil.containsInt(refSel.entities(objTag, selGeomEntityDim), selGeomEntity)) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  /**
   * Holds the values passed to setCGData.
   */
  public static class ConstraintData
  {
    public int index;
    public String name;
    public int count;
    public boolean active;
    public int dimension;
    public String label;
    public int entityId;
    public boolean visible;
    public double[] values;
  }
  
  public void setCGData(ConstraintData data)
  {
    // Fails unless a subclass overrides it.
    throw new RuntimeException("Internal geometry error.");
  }
  
  @Override
  protected boolean shouldWarnEmptyObjects()
  {
    return false;
  }
  
  protected abstract boolean isDimensionMode();
  
  protected static void applySelection(GeomObjectSelection selection, int dim, String geomObjTag, int... entities)
  {
    // A dimension of -1 keeps the selection's current dimension; any other value different from it
    // resets the selection.
    if (dim == -1) {
      dim = selection.getDim();
    }
    if (dim != selection.getDim()) {
      selection.init(dim);
    }
    List<GeomObject> objList = selection.getGeomObjects();
    if (entities.length > 0)
    {
      // Clears the selection unless it is empty or holds exactly the target object.
      if ((objList.size() > 0) && ((objList.size() != 1) || (!objList.get(0).getLabel().equals(geomObjTag)))) {
        selection.init(dim);
      }
      int[] entitiesCur = selection.entities(geomObjTag, dim);
      // The entity lists are compared in order, so an unchanged selection is not rewritten; for
      // example object a already holding [1, 2] stays as it is.
      if (!Arrays.equals(entitiesCur, entities)) {
        selection.setNiceLog(new String[] { geomObjTag }, new int[][] { entities });
      }
    }
    else if (objList.size() > 0)
    {
      // With no entities, any objects currently held are cleared.
      selection.init(dim);
    }
  }
  
  @Override
  protected boolean usesCGHData()
  {
    return false;
  }
  
  protected double[][] getDoubleArrays(String... props)
  {
    // Returns one array per property name, in the order given.
    double[][] res = new double[props.length][];
    for (int i = 0; i < res.length; i++) {
      res[i] = this.feature.getDoubleArray(props[i]);
    }
    return res;
  }
  
  protected void updateHelpPoints(GeomBuildOptions options, SketchSnapshotData snapshot, String... propNames)
  {
    double[][] helppoints = options.getDoubleMatrix("helppoint");
    for (int i = 0; i < helppoints.length; i++) {
      // Row i of the help-point matrix goes to propNames[i], which must therefore have at least as
      // many names as there are rows; the row's largest absolute value is passed along as well.
      SketchPropUtil.setDoubleArray(this.feature, propNames[i], helppoints[i], null, ArrayUtil.maxAbs(helppoints[i]));
    }
    snapshot.set("helppoint", helppoints);
  }
  
  protected static final double defaultSize = 20.0D;
  
  protected Property createUnitProperty(IGeomOperation.SequenceInfo seqInfo, String propName, String labelName)
  {
    CheckList checkList = new CheckList();
    // The vector is checked both as dynamic coordinates for the sequence's space dimension and as
    // a length with unit conversion.
    checkList.add(new DynamicCoordProp(seqInfo.sdim, getDynamicCoordNames()));
    checkList.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature));
    
    Property prop = new VectorProp(propName, labelName, "0 0", checkList);
    prop.annotate().coordinates();
    return prop;
  }
  
  protected GeomObject getObject(String name)
  {
    if (this.feature.selection(name).objects().length == 0) {
      return null;
    }
    String objTag = this.feature.selection(name).objects()[0];
    // The feature tag is the part of the object tag before the first "(", so "x(1)" gives "x"; a
    // tag with no "(" makes substring throw.
    String featureTag = objTag.substring(0, objTag.indexOf("("));
    return this.feature.getSequence().feature(featureTag).object(objTag);
  }
  
  protected GeomObject[] getObjects(String name)
  {
    // Returns an empty array for an empty selection; each tag is split as in getObject.
    String[] objTags = this.feature.selection(name).objects();
    GeomObject[] objs = new GeomObject[objTags.length];
    for (int i = 0; i < objTags.length; i++)
    {
      String objTag = objTags[i];
      String featureTag = objTag.substring(0, objTag.indexOf("("));
      objs[i] = this.feature.getSequence().feature(featureTag).object(objTag);
    }
    return objs;
  }
  
  // Picks the first label A..Z, A2..Z2, ... not used by another equal-distance or equal-radius feature.
  protected void generateLabel()
  {
    // Collects the labels of the other active equal-distance and equal-radius features.
    Set<String> uniqueLabels = new HashSet();
    
    GeomFeatureList flist = this.geomSequence.feature();
    String equalDistanceId = GeomOperationID.ID.EQUALDISTANCE.toString();
    String equalRadiusId = GeomOperationID.ID.EQUALRADIUS.toString();
    for (GeomFeature f : (List<GeomFeature>) (List) flist.getActiveList())
    {
      if (this.feature.equals(f)) {
        continue;
      }
      String opId = f.getOperationID();
      if ((opId.equals(equalDistanceId)) || (opId.equals(equalRadiusId))) {
        uniqueLabels.add(f.getString("label"));
      }
    }
    String prefix = "";
    
    // Candidates run A to Z, then A2 to Z2, and so on; with A and B taken the result is C, and
    // with A to Z taken it is A2.
    int number = 1;
    char letter = 'A';
    do
    {
      prefix = new StringBuilder().append(Character.toString(letter)).append(number > 1 ? Integer.toString(number) : "").toString();
      // The letter moves forward after the candidate is built, so a rejected candidate leads
      // straight to the next one.
      letter = (char)(letter + '\001');
      if (letter > 'Z')
      {
        number++;
        letter = 'A';
      }
    } while (uniqueLabels.contains(prefix));
    this.feature.set("label", prefix);
  }
  
}
