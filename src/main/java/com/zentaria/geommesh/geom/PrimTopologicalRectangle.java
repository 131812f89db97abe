/*
 * Handles the shared behaviour of layered rectangle primitives. The property set adds a
 * center-or-corner base choice, the layer properties and the side layer properties. A sketch
 * object exists only while the feature is not dead, and after a build the snapshot's stored "dead"
 * flag decides. Snap points are the geometry's vertices plus the rectangle's position and its four
 * side midpoints, built from the size that subclasses return from getSnapshotForFeature. Layer
 * associations are mapped from an input kernel utility built from the matrices to an output one
 * built from the rectangle geometry.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomInfoBase;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

/**
 * Abstract base class for layered rectangle-shaped primitives.
 */

public abstract class PrimTopologicalRectangle extends GeomPrimLayered {
	public PrimTopologicalRectangle(String type) {
	  super(type);
	}
	

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo cli) {
	  PropSet ps = super.createPropSet(cli);
	  
	  ps.setCurrentGroupDescription("Position");
	  PropChoices basechoices = new PropChoices( 
	      new String[] { "center", "corner" }, 
	      new String[] { "Center", "Corner" }); 
	  // With "corner", getSnapCoord treats pos as a corner and shifts it by half the diagonal to
	  // reach the center.
	  ps.registerProp(new StringProp("base", "Base", "corner", basechoices));
	  defineLayerProperties(ps);
	  registerLayerSideProps(ps, false, true, true, true, true, false, false);
	  return ps;
	}
  
  @Override
  public boolean shouldHaveSketchObject() {
    return !isDead();
  }

  @Override
  public boolean shouldHaveSketchObjectAtLastBuild() {
    // The snapshot is looked up by feature ID with -1 as the second key; with no stored entry the
    // current dead state is used.
    SketchSnapshotData ssd = geomSequence.getSketchSnapshot().getById(feature.getId(), -1);
    if (ssd != null) {
      return !ssd.getBoolean("dead");
    }
    return shouldHaveSketchObject();
  }

  @Override
  protected int[][] createSketchAssoc(int[][] assoc) {
    if (!shouldHaveSketchObject()) {
      // A dead feature still returns one row per input row, but every row is null.
      return new int[assoc.length][];
    }
    int[][] sketchAssoc = makeUnitAssoc(assoc);
    int[] dstId = {feature.getId(), -2};
    // Only the first unit row is linked, to assoc[0], with the single destination {feature ID,
    // -2}.
    geomSequence.geomManagerNative().getGeomManagerNewVersion().setAssoc(sketchAssoc[0], assoc[0], new int[][] {dstId});
    return sketchAssoc;
  }

  protected abstract double[] getSnapshotForFeature();
	
	/**
   * Returns the vertex coordinates followed by the position and the
   * side midpoints of the rectangle, used as snap points.
   */
  
  @Override
  public double[][] getSnapCoord(GeomInfoBase geom) {
    double[][] basecoord = geom.getVertexCoord();
    try {
      // The first two entries of the snapshot are used as the side lengths along the rotated x and
      // y directions.
      double[] snapWd = getSnapshotForFeature();
      
      double rot = getRotation(feature);
      double cos = Math.cos(rot);
      double sin = Math.sin(rot);

      // Position and half sides as seen from the workplane system.
      double[] d1 = new double[] { cos * snapWd[0] / 2, sin * snapWd[0] / 2 };
      double[] d2 = new double[] { -sin * snapWd[1] / 2, cos * snapWd[1] / 2 };
      double[] pos = feature.getDoubleArray("pos");

      // Example: corner pos (0, 0) with d1 = (2, 0) and d2 = (0, 1) becomes the center (2, 1).
      if (feature.getString("base").equals("corner")) {
        pos[0] += d1[0] + d2[0];
        pos[1] += d1[1] + d2[1];
      }

      int nc = basecoord[0].length;
      // Row 0 holds x and row 1 holds y, and each row has the vertex coordinates plus five extra
      // columns.
      double[][] sketchpos = new double[2][nc+5];
      for (int i = 0; i < 2; ++i) {
        for (int k = 0; k < nc; ++k) {
          sketchpos[i][k] = basecoord[i][k];
        }

        // Last are the position and the side midpoints.
        sketchpos[i][nc+0] = pos[i]; // pos
        sketchpos[i][nc+1] = pos[i] + d1[i]; // pos + d1
        sketchpos[i][nc+2] = pos[i] - d1[i]; // pos - d1
        sketchpos[i][nc+3] = pos[i] + d2[i]; // pos + d2
        sketchpos[i][nc+4] = pos[i] - d2[i]; // pos - d2
      }

      return sketchpos;
    } catch (FlException fle) {
      // A missing model parameter falls back to just the vertex coordinates, while every other
      // error is rethrown.
      if ("Unknown_model_parameter".equals(fle.getErrorNumberMessage())) {
        return basecoord;
      }
      throw fle;
    }
  }
	
	@Override
	protected void computeLayerAssoc(Geom rect, int[][][][] matrices, double[] layerPositions, LayerAssoc kernelInUtil, LayerAssoc kernelOutUtil) {
    // Both utilities receive their association and geometry and are prepared before any mapping
    // call.
    kernelInUtil.setAssoc(matrices);
    kernelInUtil.setGeom((Geom)null);
    kernelInUtil.prepare();
    kernelOutUtil.setAssoc(assocConfig);
    kernelOutUtil.setGeom(rect);
    kernelOutUtil.prepare();
       
    int[] mapf = mapLayersToMesh(layerPositions);
    int[] mapf_orig = markLayerBoundaries(mapf);
    
    // Entry 0 stays 0 and entries 1 to 4 map to themselves.
    int[] mapf_rule = new int[5];
    mapf_rule[1] = 1;
    mapf_rule[2] = 2;
    mapf_rule[3] = 3;
    mapf_rule[4] = 4;
    kernelOutUtil.mapDomains(kernelInUtil, mapf, mapf_rule);
    // Use the layer mapping only for sides where the input has entities.
    int[] mapi_dummy = ArrayUtil.filled(mapf.length, -1);  
    int[] neighConfVerts = kernelInUtil.sideCount0() > 0 ? mapf : mapi_dummy;
    int[] neighConfEdge1 = kernelInUtil.sideCount1() > 0 ? mapf : mapi_dummy;
    int[] neighConfEdge2 = kernelInUtil.sideCount2() > 0 ? mapf : mapi_dummy;
    int[] neighConfEdge3 = kernelInUtil.sideCount3() > 0 ? mapf : mapi_dummy;
    int[] empty = new int[0];
    // Sides 0 and 1, then sides 2 and 3, are mapped in pairs, and a neighbour map is passed only
    // when the output has entities of that side, otherwise an empty array.
    kernelOutUtil.mapBoundaries(kernelInUtil, mapf_orig, new int[]{0,1}, kernelOutUtil.sideCount1() > 0 ? neighConfEdge1 : empty, kernelOutUtil.sideCount0() > 0 ? neighConfVerts : empty);
    kernelOutUtil.mapBoundaries(kernelInUtil, mapf_orig, new int[]{2,3}, kernelOutUtil.sideCount2() > 0 ? neighConfEdge2 : empty, kernelOutUtil.sideCount3() > 0 ? neighConfEdge3 : empty);
    // Copy edges when input and output have the same side counts.
    if (kernelOutUtil.sideCount0() == kernelInUtil.sideCount0() && kernelOutUtil.sideCount1() == kernelInUtil.sideCount1()) {
      kernelOutUtil.copyEdges(kernelInUtil, mapf_orig, new int[]{0,1});
    }
    if (kernelOutUtil.sideCount2() == kernelInUtil.sideCount2() && kernelOutUtil.sideCount3() == kernelInUtil.sideCount3()) {
      kernelOutUtil.copyEdges(kernelInUtil, mapf_orig, new int[]{2,3});
    }
  }
}
