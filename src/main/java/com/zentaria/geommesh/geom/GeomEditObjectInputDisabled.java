/*
 * Disables the input property whenever the feature has a non-empty imported geometry list; a null
 * or empty list leaves it enabled.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.PropAnnotationInfo;

import java.util.List;

class GeomEditObjectInputDisabled
  implements PropAnnotationInfo.DisabledCheck
{
  final GeomEditObject editObject;

  GeomEditObjectInputDisabled(GeomEditObject editObject)
  {
    this.editObject = editObject;
  }

  public boolean isDisabled()
  {
    List impg = this.editObject.feature.getImportedGeom();
    if ((impg != null) && (!impg.isEmpty())) {
      return true;
    }
    return false;
  }
}
