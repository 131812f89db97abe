/*
 * Base class for layered cone primitives. It adds a hidden "geomrep" choice and the layer
 * properties, and registers layer side properties. It also maps the fixed entity indices of the
 * cone into layered results. Each association lists the same edges, vertices, boundaries and
 * domains. The entities are then split between the mesh layer array and the layer boundary marks.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.methods.ArrayUtil;

public abstract class PrimTopologicalCone extends GeomPrimLayered
{
  public PrimTopologicalCone(String featureID)
  {
    super(featureID);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo data)
  {
    PropSet props = super.createPropSet(data);

    String propName = "geomrep";

    String[] reps = { "zentaria", "cadps" };

    String[] repDescs = { "ZENTARIA geometry", "CAD Import Module geometry" };

    PropChoices choices = new PropChoices(reps, repDescs);

    // The default representation comes from the sequence's geomRep.
    Property prop = new StringProp(propName, "#Representation", data.geomRep, choices);
    prop.annotate().hidden();
    props.registerProp(prop);

    defineLayerProperties(props);

    // The seven flags choose which layer side properties are registered.
    registerLayerSideProps(props, true, false, false, true, true, false, false);

    return props;
  }

  @Override
  protected void computeLayerAssoc(Geom res, int[][][][] resAssoc, double[] embLayer, LayerAssoc baseToRes, LayerAssoc thisToRes)
  {
    // Both associations get the same index lists: the base one with no geometry, this one with
    // res.
    baseToRes.setAssoc(resAssoc);
    baseToRes.setEdges(null, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
    baseToRes.setVertices(null, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
    baseToRes.setBoundaries(null, ArrayUtil.range(0, 1, 7));
    baseToRes.setDomains((Geom) null, ArrayUtil.range(0, 1, 11));

    thisToRes.setAssoc(this.assocConfig);
    thisToRes.setEdges(res, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 });
    thisToRes.setVertices(res, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 });
    thisToRes.setBoundaries(res, ArrayUtil.range(0, 1, 7));
    thisToRes.setDomains(res, ArrayUtil.range(0, 1, 11));

    int[] embDom = mapLayersToMesh(embLayer);
    int[] topOfBot = markLayerBoundaries(embDom);

    // Boundaries 0 and 2, domains 4 to 8 and edges 8 to 11 follow embDom, the layers mapped to the
    // mesh.
    thisToRes.mapBoundaries(baseToRes, embDom, new int[] { 0, 2 });
    thisToRes.mapDomains(baseToRes, embDom, new int[] { 4, 5, 6, 7, 8 });
    thisToRes.mapEdges(baseToRes, embDom, new int[] { 8, 9, 10, 11 });

    // new int[1] is {0}, so domain 0 goes with 1 here and domain 2 with 3 on the next line.
    thisToRes.mapLayerDomains(baseToRes, embDom, topOfBot, new int[1], 1);
    thisToRes.mapLayerDomains(baseToRes, embDom, topOfBot, new int[] { 2 }, 3);

    // The remaining edges, the side edges, side boundaries 0 and 2, and vertices 0 to 11 follow
    // topOfBot. Side boundaries 1 and 3 follow embDom instead.
    thisToRes.mapEdges(baseToRes, topOfBot, new int[] { 1, 3, 4, 5, 6, 7 });
    thisToRes.mapSideBoundaries(baseToRes, topOfBot, new int[] { 0, 2 });
    thisToRes.mapSideBoundaries(baseToRes, embDom, new int[] { 1, 3 });
    thisToRes.mapSideEdges(baseToRes, topOfBot, new int[] { 4, 5, 6, 7 });
    thisToRes.mapVertices(baseToRes, topOfBot, ArrayUtil.range(0, 1, 11));
  }
}
