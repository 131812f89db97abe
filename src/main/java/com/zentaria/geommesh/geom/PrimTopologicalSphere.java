/*
 * Handles layered sphere primitives. The property set gains an advanced geometry-representation
 * choice, which defaults to the sequence's current representation, plus the layer properties.
 * Layer associations are mapped in two passes. The first uses the layer-to-mesh map for domains,
 * neighbours and side neighbours. The second uses the boundary-marked map derived from it for
 * neighbours, side neighbours and edges.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.methods.ArrayUtil;

/**
 * Abstract base class for layered sphere-shaped primitives.
 */

public abstract class PrimTopologicalSphere extends GeomPrimLayered {
	public PrimTopologicalSphere(String type) {
	  super(type);
	}
	

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo cli) {
	  PropSet ps = super.createPropSet(cli);

	  PropChoices geomrepchoices = new PropChoices( 
	      new String[] { "zentaria", "cadps" }, 
	      new String[] { "Native geometry", "CAD Import Module geometry" }); 

    Property p = new StringProp("geomrep", "#Representation", cli.geomRep, geomrepchoices);
    p.annotate().markAdvanced();
    ps.registerProp(p);
	  defineLayerProperties(ps);
	  return ps;
	}
	
	@Override
	protected void computeLayerAssoc(Geom res, int[][][][] matrices, double[] layerPositions, LayerAssoc kernelInUtil, LayerAssoc kernelOutUtil) {
    kernelInUtil.setAssoc(matrices);
    kernelInUtil.setGeom((Geom)null);
    kernelOutUtil.setAssoc(assocConfig);
    // Unlike the rectangle variant, neither utility is prepared here before mapping.
    kernelOutUtil.setGeom(res);
      
    int[] mapb = mapLayersToMesh(layerPositions);
    
    // Each ArrayUtil.range call selects which entity indices the next mapping step handles.
    kernelOutUtil.mapDomains(kernelInUtil, mapb, ArrayUtil.range(0, 1, 8));
    kernelOutUtil.mapNeighbors(kernelInUtil, mapb, ArrayUtil.range(8, 1, 19));
    kernelOutUtil.copySideNeighbors(kernelInUtil, mapb, ArrayUtil.range(12, 1, 17));
    
    // The boundary-marked map is derived from mapb, so mapb must be computed first.
    int[] mapf = markLayerBoundaries(mapb);
    kernelOutUtil.mapNeighbors(kernelInUtil, mapf, ArrayUtil.range(0, 1, 7));
    kernelOutUtil.copySideNeighbors(kernelInUtil, mapf, ArrayUtil.range(0, 1, 11));
    kernelOutUtil.copyEdges(kernelInUtil, mapf, ArrayUtil.range(0, 1, 5));
  }
}
