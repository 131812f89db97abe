/*
 * Decides per property index whether a vertex action is disabled, and every index requires the
 * imported cache and non-empty imported geometry. Index 1 also needs a valid vertex that is no
 * edge's start or end point, while index 2 needs only a valid vertex. Any other index is enabled
 * once the first two checks pass.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropValueContext;

import java.util.List;

class GeomEditObjectVertexActionsDisabled
  implements PropAnnotationInfo.IndexDisabledCheck
{
  final GeomEditObject editObject;

  GeomEditObjectVertexActionsDisabled(GeomEditObject editObject)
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
    {
      // Only the first imported geometry object is checked.
      GeomObject goobj = (GeomObject)impg.get(0);
      int vindex = this.editObject.readIntOrNeg("vertex");
      if (!this.editObject.isValidVertex(goobj, vindex)) {
        return true;
      }
      // A vertex at the start or end of an edge cannot be used here
      int[][] ev = goobj.getStartEnd();
      // With start/end pairs {{2, 7}, {4, 9}}, vertex 7 disables index 1 and vertex 5 leaves it
      // enabled.
      for (int i = 0; i < ev.length; i++) {
        for (int j = 0; j < ev[i].length; j++) {
          if (ev[i][j] == vindex) {
            return true;
          }
        }
      }
      break;
    }
    case 2:
    {
      GeomObject goobj = (GeomObject)impg.get(0);
      int vindex = this.editObject.readIntOrNeg("vertex");
      if (!this.editObject.isValidVertex(goobj, vindex)) {
        return true;
      }
      break;
    }
    }

    return false;
  }
}
