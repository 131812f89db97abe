/*
 * Builds coordinate-based selections of whole geometry objects or of their entities, tested
 * against a region that a subclass defines. updateSelectionFeatures gathers every object of the
 * sequence and derives a tolerance from their scales. It then asks the subclass for a region
 * through createRegion and picks whole objects or entities of one dimension, depending on the
 * feature's entitydim. Subclasses supply the four geometric tests. resolveMode decides per
 * dimension which test is used: region tests for "intersects" and "inside", vertex tests for the
 * other modes.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.util.classes.CsBitSet;

import java.util.ArrayList;

public abstract class GeomSequenceCoordinateSelection extends GeomSequenceNonExplicitSelection
{
  public GeomSequenceCoordinateSelection(String tag)
  {
    super(tag);
  }

  @Override
  public String[] getSelectionInputProperties()
  {
    return new String[] { "input" };
  }

  @Override
  public String getSelectionInputPropertyDescr(String propertyName)
  {
    return "Selections";
  }

  @Override
  public boolean isGeomCoordinateSelection()
  {
    return true;
  }

  @Override
  protected void updateSelectionFeatures(boolean ignoreObjectSelection)
  {
    String[] objectNames = geomSequence.objectNames();
    GeomObject[] go = new GeomObject[objectNames.length];
    int i = 0;
    for (String n:objectNames)
      go[i++] = geomSequence.obj(n);

    // Tolerance relative to the largest geometry scale
    double epsilon = 0;
    // Starting from 0 keeps epsilon at 0 when the sequence holds no objects; e.g. scales 10 and
    // 2000 give epsilon 2000 * 1e-12 = 2e-9.
    for (GeomObject g:go)
      epsilon = Math.max(epsilon, g.getGScale() * 1e-12);

    // The region is built before the ignoreObjectSelection check, so the checks inside
    // createRegion run even when no selection is made.
    CoordinateRegion region = createRegion(epsilon);

    if (!ignoreObjectSelection)
    {
      String condition = feature.getString("condition");
      // Any inputent value other than "all" limits the search to the objects or entities mapped
      // from the "input" selection.
      boolean restrictToInput = !feature.getString("inputent").equals("all");
      int entityDim = feature.getInt("entitydim");

      // entitydim -1 selects whole objects; any other value selects entities of exactly that
      // dimension.
      if (entityDim == -1)
        selectWholeObjects(go,region,restrictToInput,condition,RenderLevel.DEFAULT);
      else
        selectEntitiesOfDim(go,region,entityDim,restrictToInput,condition,RenderLevel.DEFAULT);
    }
  }

  /**
   * Receives the non-negative tolerance computed above; the cylinder and disk subclasses widen
   * their bounds by this amount.
   */
  protected abstract CoordinateRegion createRegion(double epsilon);

  private void selectWholeObjects(GeomObject[] go,CoordinateRegion region,
                                  boolean restrictToInput,String condition,RenderLevel minRenderLevel)
  {
    GeomObjectSelection selObj = getOrCreateOutputSelection();
    if (restrictToInput)
      go = getMappedObjects(go,getSelectionInputProperties()[0],false);
    int sdim = geomSequence.getSDim();
    ArrayList<String> select = new ArrayList<String>();

    for (GeomObject g:go)
    {
      // Objects of type "mixed" and objects of any unrecognized type both come back as -1 and take
      // the mixed path below.
      int dim = dimensionOf(g);

      boolean degenerateVertex = false;
      if (dim == -1) // mixed object
      {
        degenerateVertex = true;
        dim = sdim;
        // Walks down from the space dimension to the highest dimension that has entities; e.g.
        // counts [4,3,0,0] in 3D stop at 1. An object with no entities at all is skipped.
        int[] ne = g.getNEntities();
        while (dim >= 0 && ne[dim] == 0)
          dim--;
        if (dim == -1)
          continue;
      }

      String mode = resolveMode(condition,dim);
      boolean inside =mode.equals("inside");

      if (mode.equals("intersects") || mode.equals("inside"))
      {
        if (degenerateVertex)
        {
          // For mixed objects, each dimension from the highest non-empty one down to 1 gets the
          // region test, and the first hit selects the object and leaves the block. If none hits,
          // dim has reached 0 and the object is selected when any of its vertices lies in the
          // region, even in "inside" mode.
          getIntersectionTest:
          {
            for (;dim > 0;--dim)
              if (isEntityInRegion(region,g,dim,inside,minRenderLevel.level))
              {
                select.add(g.tag());
                break getIntersectionTest;
              }
            if (dim == 0)
              if (hasVerticesInRegion(region,g,false))
                select.add(g.tag());
          }
        }
        else
          if (isEntityInRegion(region,g,dim,inside,minRenderLevel.level))
            select.add(g.tag());
        continue;
      }
      boolean all = mode.equals("allvertices"); // somevertex
      // The remaining modes count vertices: "allvertices" needs every vertex in the region, and
      // any other mode, such as "somevertex", needs just one.
      if (hasVerticesInRegion(region,g,all))
        select.add(g.tag());
    }
    // The selected objects are written as tags, in the order in which they were met.
    selObj.set(select.toArray(new String[select.size()]));
  }

  private void selectEntitiesOfDim(GeomObject[] go,CoordinateRegion region,
               int dim,boolean restrictToInput,String condition,RenderLevel minRenderLevel)
  {
    GeomObjectSelection selObj = getOrCreateOutputSelection();
    // The mode is resolved once, for the requested dimension, and shared by all objects.
    condition = resolveMode(condition,dim);
    boolean inside = condition.equals("inside");
    // entIn[n] holds the candidate entities of object n: either those mapped from the input
    // selection or all entities of dim.
    int[][] entIn = restrictToInput ? getMappedEntities(go,getSelectionInputProperties()[0],dim) : getEntityIndices(go,dim);
    int[][] entOut = new int[go.length][];
    for (int n = 0;n < go.length;++n)
    {
      GeomObject g = go[n];
      if (condition.equals("intersects") || condition.equals("inside"))
      {
        entOut[n] = findEntitiesInRegion(region,g,dim,inside,entIn[n],minRenderLevel.level);
      }
      else
      {
        // In vertex modes the vertices inside the region are found first. Entities of dim adjacent
        // to them are then taken from the candidate list, with a flag that is true only for
        // "allvertices".
        CsBitSet vs = findVerticesInRegion(region,g);
        entOut[n] = GeomSequenceUtil.findEntitiesAdjacentToVertices(
                        g,dim,condition.equals("allvertices") ? true : false,vs,entIn[n]);
      }
      // Each object's result then passes through the continuous-tangent handling, which also gets
      // the candidate list and the feature.
      entOut[n] = GeomSequenceUtil.handleContinuousTangentMode(g,entOut[n],entIn[n],feature);
    }
    // init(dim) comes before set, so the output is given the entity dimension before the
    // per-object lists are stored.
    selObj.init(dim);
    selObj.set(getObjectTags(go),entOut);
  }

  /**
   * This is a marker type only; each subclass casts it back to its own region class, so a region
   * must go only to the subclass that created it.
   */
  protected interface CoordinateRegion {}

  protected abstract boolean isEntityInRegion(CoordinateRegion region,GeomObject g,int dim,boolean inside,int minRenderLevel);

  protected abstract int[] findEntitiesInRegion(CoordinateRegion region,GeomObject g,int dim,
                                                boolean inside,int[] inputEntities,int minRenderLevel);

  protected abstract boolean hasVerticesInRegion(CoordinateRegion region,GeomObject g,boolean allVertices);

  protected abstract CsBitSet findVerticesInRegion(CoordinateRegion region,GeomObject g);

  /**
   * Points (dim 0) always use "somevertex", whatever the condition. In a 1D space "inside" becomes
   * "allvertices", so an interval counts as inside when its vertices are. Other conditions pass
   * through unchanged.
   */
  protected String resolveMode(String condition,int dim)
  {
    if (dim == 0)
      condition = "somevertex";
    else if (geomSequence.getSDim() == 1)
      if (condition.equals("inside"))
        condition = "allvertices";
    return condition;
  }

  /**
   * Maps the object type to its dimension; a solid takes the space dimension, e.g. 3 in a 3D
   * sequence.
   */
  private int dimensionOf(GeomObject g)
  {
    String t = g.getType();
    if ("solid".equals(t))
      return geomSequence.getSDim();
    if ("surface".equals(t))
      return 2;
    if ("curve".equals(t))
      return 1;
    if ("point".equals(t))
      return 0;
    if ("mixed".equals(t))
      return -1;
    return -1;
  }
}
