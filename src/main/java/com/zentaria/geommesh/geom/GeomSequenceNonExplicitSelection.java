/*
 * Base for geometry-sequence features whose output selection is derived from other referenced
 * selections instead of being picked directly. After creation the output selection is sized to the
 * output dimension and locked. It is unlocked only while getOutputSelAssocIds lets the subclass's
 * updateSelectionFeatures rebuild it, and is relocked in a finally block. Changing the entity or
 * output dimension resets the inputs and renormalizes the shown selection before recomputation.
 * The protected helpers map referenced selections onto geometry objects and count hits per entity
 * or per object, giving unions, intersections or object filters to subclasses.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.util.DrawTopo;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GeomSequenceNonExplicitSelection
  extends GeomSequenceSelection
{
  public GeomSequenceNonExplicitSelection(String name)
  {
    super(name);
  }
  
  @Override
  public boolean isGeomNonExplicitSelection()
  {
    return true;
  }
  
  @Override
  public void postCreateInit()
  {
    // Stays locked after init; getOutputSelAssocIds unlocks it only for the span of an update.
    GeomObjectSelectionFeature output = getOrCreateOutputSelection();
    output.init(getOutputDimension());
    output.setLocked(true);
    super.postCreateInit();
  }
  
  @Override
  protected void getSnapshotForFeature() {}
  
  @Override
  protected void onInputPropertyChanged(String propertyName)
  {
    boolean hasOutputDim;
    // A new entity dimension makes existing input selections meaningless, so every input property
    // is reset to an empty array. The target selection is refreshed here only when no separate
    // outputdim property exists.
    if ("entitydim".equals(propertyName))
    {
      hasOutputDim = this.feature.hasProperty("outputdim");
      if (!hasOutputDim) {
        getTargetSelection();
      }
      for (String inputProperty : getSelectionInputProperties()) {
        this.feature.set(inputProperty, new String[0]);
      }
      normalizeSelShow();
    }
    else if ("outputdim".equals(propertyName))
    {
      getTargetSelection();
      normalizeSelShow();
    }
    // Changes to contributeto, selshow or cumselkey, and any change during initialization, skip
    // updateSelections.
    if ((this.feature.isInitializing()) || ("contributeto".equals(propertyName)) || ("selshow".equals(propertyName)) || ("cumselkey".equals(propertyName))) {
      return;
    }
    updateSelections();
  }
  
  @Override
  public int getOutputDimension()
  {
    int dim = this.spatialDim;
    // Falls back to spatialDim when there is no property set or no entitydim property; e.g.
    // spatialDim 3 with entitydim 1 gives 1.
    if ((this.propSet != null) && (this.propSet.getFromAllProperty("entitydim") != null)) {
      dim = this.propSet.getInt("entitydim");
    }
    return dim;
  }
  
  @Override
  public String getOutputSelectionDimProp()
  {
    return "entitydim";
  }
  
  @Override
  protected boolean getOutputSelAssocIds()
  {
    // When the feature is not in a valid state, ignoring cumselkey, the target is left untouched
    // and false is returned.
    if (GeomSequenceUtil.isInValidStateIgnoreCumSelKey(this.feature))
    {
      GeomObjectSelection target = getTargetSelection();
      target.setLocked(false);
      try
      {
        updateSelectionFeatures(false);
        this.feature.saveInputCumSelContributionKey();
      }
      finally
      {
        target.setLocked(true);
      }
      return true;
    }
    return false;
  }
  
  protected abstract void updateSelectionFeatures(boolean skip);
  
  @Override
  protected Geom[] doExecute(Geom[] baseObjects, ArrayList<String> keepIds, ArrayList<Integer> indices, ArrayList<String> objTypes)
  {
    // Produces no geometry and only refreshes the selection features with skip set to true,
    // whereas getOutputSelAssocIds passes false.
    updateSelectionFeatures(true);
    return new Geom[0];
  }
  
  protected int[][] getMappedEntities(GeomObject[] objects, String propertyName, int entityDim)
  {
    // Builds a per-object union: each referenced selection is mapped from the preceding feature's
    // tag onto the objects, hits are gathered per object index, then deduplicated. E.g. mappings
    // [2,3] and [3,5] for one object give the distinct entities 2, 3, 5.
    List selections = this.feature.getReferenceArray(propertyName);
    IntList[] entityLists = new IntList[objects.length];
    for (int k = 0; k < objects.length; k++) {
      entityLists[k] = new IntList();
    }
    String precedingTag = this.geomSequence.getPreceding(this.feature.tag());
    Iterator iterator = selections.iterator();
    while (iterator.hasNext())
    {
      GeomObjectSelectionFeature selection = (GeomObjectSelectionFeature)iterator.next();
      int[][] mapped = selection.getMappedSelection(precedingTag, objects, entityDim, DrawTopo.GEOM);
      for (int n = 0; n < mapped.length; n++) {
        if (mapped[n].length > 0) {
          entityLists[n].add(mapped[n]);
        }
      }
    }
    int[][] result = new int[objects.length][];
    for (int m = 0; m < result.length; m++) {
      result[m] = ArrayUtil.unique(entityLists[m].toArray());
    }
    return result;
  }
  
  // Keeps only the entities that every referenced selection maps to.
  protected int[][] getCommonEntities(GeomObject[] objects, String propertyName, int entityDim)
  {
    // One counter per entity of the given dimension; entity numbers are 1-based, so entity n is
    // stored at n - 1.
    int[][] counts = new int[objects.length][];
    for (int j = 0; j < counts.length; j++) {
      counts[j] = new int[objects[j].getNEntities()[entityDim]];
    }
    List selections = this.feature.getReferenceArray(propertyName);
    String precedingTag = this.geomSequence.getPreceding(this.feature.tag());
    Iterator iterator = selections.iterator();
    while (iterator.hasNext())
    {
      GeomObjectSelectionFeature selection = (GeomObjectSelectionFeature)iterator.next();
      int[][] mapped = selection.getMappedSelection(precedingTag, objects, entityDim, DrawTopo.GEOM);
      for (int k = 0; k < mapped.length; k++) {
        for (int n : mapped[k]) {
          counts[k][(n - 1)] += 1;
        }
      }
    }
    int[][] result = new int[objects.length][];
    // An entity is kept when its count equals the number of referenced selections; with two
    // selections, an entity hit by both has count 2 and is kept. With no selections every count is
    // 0, so all entities match.
    int selectionCount = this.feature.getReferenceArray(propertyName).size();
    for (int m = 0; m < counts.length; m++)
    {
      IntList common = new IntList();
      for (int entity = 0; entity < counts[m].length; entity++) {
        if (counts[m][entity] == selectionCount) {
          common.add(entity + 1);
        }
      }
      result[m] = common.toArray();
    }
    return result;
  }
  
  // With requireAll set, keeps objects mapped by every referenced selection; otherwise by any of them.
  protected GeomObject[] getMappedObjects(GeomObject[] objects, String propertyName, boolean requireAll)
  {
    int[] counts = new int[objects.length];
    List selections = this.feature.getReferenceArray(propertyName);
    for (GeomObjectSelectionFeature selection : (List<GeomObjectSelectionFeature>)selections)
    {
      // Maps with this feature's own tag, unlike the entity helpers, and yields indices into
      // objects.
      int[] mapped = selection.getMappedObjects(this.feature.tag(), objects);
      for (int m : mapped) {
        counts[m] += 1;
      }
    }
    ArrayList result = new ArrayList();
    // With no referenced selections, requireAll keeps every object while the other branch keeps
    // none.
    if (requireAll)
    {
      int selectionCount = selections.size();
      for (int k = 0; k < objects.length; k++) {
        if (counts[k] == selectionCount) {
          result.add(objects[k]);
        }
      }
    }
    else
    {
      for (int i = 0; i < objects.length; i++) {
        if (counts[i] > 0) {
          result.add(objects[i]);
        }
      }
    }
    return (GeomObject[])result.toArray(new GeomObject[result.size()]);
  }
  
  @Override
  public int[] getAllowedEdimsForSelection()
  {
    if (this.feature.hasProperty("entitydim"))
    {
      Property entityDimProp = getPropSet().getProperty("entitydim");
      if (entityDimProp != null)
      {
        PropCheck check = entityDimProp.getCheck();
        if (check != null) {
          // An entitydim property with a check decides the allowed dimensions.
          return ArrayUtil.toIntArray(check.getAllowedInts());
        }
      }
    }
    if (this.geomSequence != null) {
      // -1 followed by the sequence's spatial dimension counting down to 0; e.g. dimension 3 gives
      // [-1, 3, 2, 1, 0].
      return ArrayUtil.concat(new int[][] { { -1 }, ArrayUtil.range(this.geomSequence.getSDim(), -1, 0) });
    }
    return new int[] { -1, 0, 1, 2, 3 };
  }
  
  protected static int[][] getEntityIndices(GeomObject[] objects, int entityDim)
  {
    int[][] indices = new int[objects.length][];
    for (int j = 0; j < indices.length; j++) {
      // 1-based entity numbers for each object; an object with 4 entities gives [1, 2, 3, 4].
      indices[j] = ArrayUtil.range(1, 1, objects[j].getNEntities()[entityDim]);
    }
    return indices;
  }
  
  protected String[] getObjectTags(GeomObject[] objects)
  {
    String[] tags = new String[objects.length];
    // Tags keep the same order as objects.
    int j = 0;
    for (GeomObject object : objects) {
      tags[(j++)] = object.tag();
    }
    return tags;
  }
}
