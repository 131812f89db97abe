/*
 * Converts every input geometry to CAD form. It first calls convertGeoms on the array and then
 * convertToCad on each element, and returns the same array rather than new objects. Input objects
 * are not kept, and the settings group list holds only getSnapshotForFeature().
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.nativemph.geom.Geom;

import java.util.ArrayList;
import java.util.List;

public class CadOpConvertToCAD extends GeomOpFeature
  {
    public CadOpConvertToCAD(String type)
    {
      super(type);
    }

    @Override
    public Geom[] doExecute(Geom[] geoms, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags)
    {
      convertGeoms(geoms);

      for (int i = 0; i < geoms.length; i++) {
        geoms[i].convertToCad();
      }
      return geoms;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList()
    {
      List result = new ArrayList();
      result.add(getSnapshotForFeature());
      return result;
    }

    @Override
    public boolean requireCad()
    {
      return true;
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType()
    {
      return GeometryOperation.KeepType.NO;
    }
  }
