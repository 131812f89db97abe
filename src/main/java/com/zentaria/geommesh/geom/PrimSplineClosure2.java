package com.zentaria.geommesh.geom;

import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropValueContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PrimSplineClosure2 implements PropAnnotationInfo.TableInfo.ValueFixer
{
  final PrimSpline spline;

  PrimSplineClosure2(PrimSpline spline)
  {
    this.spline = spline;
  }

  public void fixValues(PropValueContext vc, LinkedHashMap<String, PropValueContext> pvctxMap, List<String> usedFull, Map<String, List<String>> colMap, List<String[]> tableData, Map<String, List<String[]>> tableColMap)
  {
    List smoothValues = colMap.get("smooth");

    for (int i = 0; i < smoothValues.size(); i++) {
      String s = (String)smoothValues.get(i);

      // Only every third entry after the first may be "on"; all other entries are forced to "off".
      if ((i == 0) || (i % 3 != 0))
      {
        if ((s == null) || (!s.equals("off")))
        {
          smoothValues.set(i, "off");
        }
      }
      else if ((s == null) || ((!s.equals("on")) && (!s.equals("off"))))
      {
        smoothValues.set(i, "off");
      }
    }
  }
}
