/*
 * Decides per property index whether an edge action is disabled. Every index stays disabled unless
 * the edit object uses the imported cache and has imported geometry, and index 1 additionally
 * needs an edge value above zero.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropValueContext;

import java.util.List;

class GeomEditObjectEdgeActionsDisabled
  implements PropAnnotationInfo.IndexDisabledCheck
{
  final GeomEditObject editObject;

  GeomEditObjectEdgeActionsDisabled(GeomEditObject editObject)
  {
    this.editObject = editObject;
  }

  public boolean isDisabled(int propindex, PropValueContext context)
  {
    if (!this.editObject.usesImportedCache())
    {
      return true;
    }
    List impg = this.editObject.feature.getImportedGeom();
    if ((impg == null) || (impg.isEmpty())) {
      return true;
    }
    switch (propindex) {
    case 1:
      // An edge value of 0 or below disables index 1, while edge 3 enables it.
      int eindex = this.editObject.readIntOrNeg("edge");
      if (eindex <= 0) {
        return true;
      }
    }

    return false;
  }
}
