/*
 * Base for analytic primitives: it selects the IMPGEOM cache type, makes data import a no-op, and
 * drops the object type property inherited from GeomPrimFeature.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.nativeutil.properties.PropSet;

public abstract class GeomPrimAnalytic extends GeomPrimFeature
{  
  public GeomPrimAnalytic(String strID)
  {
    super(strID);
  }
  
  @Override
  protected CacheType getCacheType()
  {
    return CacheType.IMPGEOM;
  }
  
  @Override
  public void importData()
  {
   // do nothing
  }
  
  @Override
  protected void addObjectTypeProp(PropSet props, int spaceDim, GeomFeature feature)
  {
    // analytic primitives have no object type prop    
  }
}
