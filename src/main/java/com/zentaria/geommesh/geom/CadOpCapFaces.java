/*
 * Closes openings in each input geometry with new faces, bounded by the edges selected for that
 * object. doExecute works on the result of convertCopies, takes each object's edge entities from
 * the "input" selection, and calls GeomRepairer.capFaces once per object. Input objects are not
 * kept, and the association data is passed to assembleRenderCache.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.cad.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;

public class CadOpCapFaces extends GeomOpFeature
  {
    public CadOpCapFaces(String type)
    {
      super(type);
    }

    @Override
    protected Geom[] doExecute(Geom[] geoms, ArrayList<String> objectTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags)
    {
      Geom[] result = convertCopies(geoms);

      GeomObjectSelection inputSelection = this.feature.selection("input");

      for (int i = 0; i < geoms.length; i++) {
        // Takes the dimension-1 entities selected on object i, found by its tag, then shifts them
        // by -1 with ArrayUtil.offset before passing them to the native call.
        int[] surfTags = inputSelection.entities(objectTags.get(i), 1);
        surfTags = ArrayUtil.offset(surfTags, -1);

        // New options are built for each object; "numobj" always carries the total object count,
        // not the index.
        GeomBuildOptions options = new GeomBuildOptions();
        options.putString("surfacetype", "preferplane");
        options.set("numobj", geoms.length);
       try
        {
          GeomRepairer.capFaces(result[i], surfTags, options);
        } catch (FlNativeException e) {
          // name the failing object when several are processed
          if (objectTags.size() > 1) {
            e.appendMessage(new StringBuilder("Geometry_object_X#").append(objectTags.get(i)).toString());
          }
          throw e;
        }
      }
      return result;
    }

    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes()
    {
      return new GeomObjectSelectionFilter.Type[] { GeomObjectSelectionFilter.Type.ENTITIESONLY };
    }

    @Override
    public String[] getSelectionDescriptions()
    {
      return new String[] { "Bounding_edges" };
    }

    @Override
    public int[][] getAllowedSelectionEdims()
    {
      return new int[][] { { 1 } };
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType()
    {
      return GeometryOperation.KeepType.NO;
    }

    @Override
    public boolean requireCad()
    {
      return true;
    }

    @Override
    protected void onAssocRegistered(Geom[] in, Geom[] out, GeomManager manager, int[][] inAssoc, int[][] outAssoc)
    {
      assembleRenderCache(in, out, manager, inAssoc, outAssoc);
    }
  }
