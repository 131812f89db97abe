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
  public GeomSequenceNonExplicitSelection(String paramString)
  {
    super(paramString);
  }
  
  @Override
  public boolean isGeomNonExplicitSelection()
  {
    return true;
  }
  
  @Override
  public void postCreateInit()
  {
    GeomObjectSelectionFeature localGeomObjectSelectionFeature = getOrCreateOutputSelection();
    localGeomObjectSelectionFeature.init(getOutputDimension());
    localGeomObjectSelectionFeature.setLocked(true);
    super.postCreateInit();
  }
  
  @Override
  protected void getSnapshotForFeature() {}
  
  @Override
  protected void onInputPropertyChanged(String paramString)
  {
    boolean bool;
    if ("entitydim".equals(paramString))
    {
      bool = this.feature.hasProperty("outputdim");
      if (!bool) {
        getTargetSelection();
      }
      for (String str : getSelectionInputProperties()) {
        this.feature.set(str, new String[0]);
      }
      normalizeSelShow();
    }
    else if ("outputdim".equals(paramString))
    {
      getTargetSelection();
      normalizeSelShow();
    }
    if ((this.feature.isInitializing()) || ("contributeto".equals(paramString)) || ("selshow".equals(paramString)) || ("cumselkey".equals(paramString))) {
      return;
    }
    updateSelections();
  }
  
  @Override
  public int getOutputDimension()
  {
    int i = this.spatialDim;
    if ((this.propSet != null) && (this.propSet.getFromAllProperty("entitydim") != null)) {
      i = this.propSet.getInt("entitydim");
    }
    return i;
  }
  
  @Override
  public String getOutputSelectionDimProp()
  {
    return "entitydim";
  }
  
  @Override
  protected boolean getOutputSelAssocIds()
  {
    if (GeomSequenceUtil.isInValidStateIgnoreCumSelKey(this.feature))
    {
      GeomObjectSelection localGeomObjectSelection = getTargetSelection();
      localGeomObjectSelection.setLocked(false);
      try
      {
        updateSelectionFeatures(false);
        this.feature.saveInputCumSelContributionKey();
      }
      finally
      {
        localGeomObjectSelection.setLocked(true);
      }
      return true;
    }
    return false;
  }
  
  protected abstract void updateSelectionFeatures(boolean paramBoolean);
  
  @Override
  protected Geom[] doExecute(Geom[] paramArrayOfGeom, ArrayList<String> paramArrayList, ArrayList<Integer> paramArrayList1, ArrayList<String> paramArrayList2)
  {
    updateSelectionFeatures(true);
    return new Geom[0];
  }
  
  protected int[][] getMappedEntities(GeomObject[] paramArrayOfGeomObject, String paramString, int paramInt)
  {
    List localList = this.feature.getReferenceArray(paramString);
    IntList[] arrayOfIntList = new IntList[paramArrayOfGeomObject.length];
    for (int k = 0; k < paramArrayOfGeomObject.length; k++) {
      arrayOfIntList[k] = new IntList();
    }
    String str = this.geomSequence.getPreceding(this.feature.tag());
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      GeomObjectSelectionFeature localGeomObjectSelectionFeature = (GeomObjectSelectionFeature)localIterator.next();
      int[][] arrayOfInt1 = localGeomObjectSelectionFeature.getMappedSelection(str, paramArrayOfGeomObject, paramInt, DrawTopo.GEOM);
      for (int n = 0; n < arrayOfInt1.length; n++) {
        if (arrayOfInt1[n].length > 0) {
          arrayOfIntList[n].add(arrayOfInt1[n]);
        }
      }
    }
    int[][] arrayOfInt2 = new int[paramArrayOfGeomObject.length][];
    for (int m = 0; m < arrayOfInt2.length; m++) {
      arrayOfInt2[m] = ArrayUtil.unique(arrayOfIntList[m].toArray());
    }
    return arrayOfInt2;
  }
  
  // Keeps only the entities that every referenced selection maps to.
  protected int[][] getCommonEntities(GeomObject[] paramArrayOfGeomObject, String paramString, int paramInt)
  {
    int[][] arrayOfInt1 = new int[paramArrayOfGeomObject.length][];
    for (int j = 0; j < arrayOfInt1.length; j++) {
      arrayOfInt1[j] = new int[paramArrayOfGeomObject[j].getNEntities()[paramInt]];
    }
    List localList = this.feature.getReferenceArray(paramString);
    String str = this.geomSequence.getPreceding(this.feature.tag());
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      GeomObjectSelectionFeature localGeomObjectSelectionFeature = (GeomObjectSelectionFeature)localIterator.next();
      int[][] arrayOfInt3 = localGeomObjectSelectionFeature.getMappedSelection(str, paramArrayOfGeomObject, paramInt, DrawTopo.GEOM);
      for (int k = 0; k < arrayOfInt3.length; k++) {
        for (int n : arrayOfInt3[k]) {
          arrayOfInt1[k][(n - 1)] += 1;
        }
      }
    }
    int[][] arrayOfInt2 = new int[paramArrayOfGeomObject.length][];
    int i = this.feature.getReferenceArray(paramString).size();
    for (int m = 0; m < arrayOfInt1.length; m++)
    {
      IntList localIntList = new IntList();
      for (int i1 = 0; i1 < arrayOfInt1[m].length; i1++) {
        if (arrayOfInt1[m][i1] == i) {
          localIntList.add(i1 + 1);
        }
      }
      arrayOfInt2[m] = localIntList.toArray();
    }
    return arrayOfInt2;
  }
  
  // With paramBoolean set, keeps objects mapped by every referenced selection; otherwise by any of them.
  protected GeomObject[] getMappedObjects(GeomObject[] paramArrayOfGeomObject, String paramString, boolean paramBoolean)
  {
    int[] arrayOfInt = new int[paramArrayOfGeomObject.length];
    List localList = this.feature.getReferenceArray(paramString);
    for (GeomObjectSelectionFeature localGeomObjectSelectionFeature : (List<GeomObjectSelectionFeature>)localList)
    {
      int[] arrayOfInt1 = localGeomObjectSelectionFeature.getMappedObjects(this.feature.tag(), paramArrayOfGeomObject);
      for (int m : arrayOfInt1) {
        arrayOfInt[m] += 1;
      }
    }
    ArrayList localArrayList = new ArrayList();
    if (paramBoolean)
    {
      int j = localList.size();
      for (int k = 0; k < paramArrayOfGeomObject.length; k++) {
        if (arrayOfInt[k] == j) {
          localArrayList.add(paramArrayOfGeomObject[k]);
        }
      }
    }
    else
    {
      for (int i = 0; i < paramArrayOfGeomObject.length; i++) {
        if (arrayOfInt[i] > 0) {
          localArrayList.add(paramArrayOfGeomObject[i]);
        }
      }
    }
    return (GeomObject[])localArrayList.toArray(new GeomObject[localArrayList.size()]);
  }
  
  @Override
  public int[] getAllowedEdimsForSelection()
  {
    if (this.feature.hasProperty("entitydim"))
    {
      Property localProperty = getPropSet().getProperty("entitydim");
      if (localProperty != null)
      {
        PropCheck localPropCheck = localProperty.getCheck();
        if (localPropCheck != null) {
          return ArrayUtil.toIntArray(localPropCheck.getAllowedInts());
        }
      }
    }
    if (this.geomSequence != null) {
      return ArrayUtil.concat(new int[][] { { -1 }, ArrayUtil.range(this.geomSequence.getSDim(), -1, 0) });
    }
    return new int[] { -1, 0, 1, 2, 3 };
  }
  
  protected static int[][] getEntityIndices(GeomObject[] paramArrayOfGeomObject, int paramInt)
  {
    int[][] arrayOfInt = new int[paramArrayOfGeomObject.length][];
    for (int j = 0; j < arrayOfInt.length; j++) {
      arrayOfInt[j] = ArrayUtil.range(1, 1, paramArrayOfGeomObject[j].getNEntities()[paramInt]);
    }
    return arrayOfInt;
  }
  
  protected String[] getObjectTags(GeomObject[] paramArrayOfGeomObject)
  {
    String[] arrayOfString = new String[paramArrayOfGeomObject.length];
    int j = 0;
    for (GeomObject localGeomObject : paramArrayOfGeomObject) {
      arrayOfString[(j++)] = localGeomObject.tag();
    }
    return arrayOfString;
  }
}
