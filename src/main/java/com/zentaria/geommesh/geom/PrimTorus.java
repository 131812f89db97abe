/*
 * Defines the torus primitive. Its properties are the major and minor radius, both checked to be
 * at least zero and to be lengths, a revolution angle that defaults to a full turn in the
 * sequence's angular unit, and an interior-faces flag. The build collects position, axis,
 * rotation, work plane transformation, radii, the angle in radians and the face flag into build
 * options for Geom3.createTorus. Output associations come from the superclass when the feature's
 * single geometry object has a two-entry association ID. Otherwise they are rebuilt from a torus
 * profile of the minor radius.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.geommesh.AngleRangeCheck;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

import java.util.List;

/**
 * This class defines the Geom model properties and geometry rebuild for the 
 * torus primitive.
 */
public class PrimTorus extends GeomPrimFeature {
	public PrimTorus(String type) {
	  super(type);
	}
	
	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo cli) {
		PropSet ps = super.createPropSet(cli);
		
		ps.setCurrentGroupDescription("Size_and_shape");
		// Both radii share this check list.
		CheckList cl1 = new CheckList();
		cl1.add(new MinValueCheck(0.0));
		cl1.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), cli.uConv, feature));
		Property p = new DoubleProp("rmaj", "Major_radius", 1.0, cl1);
		p.annotate().markLength();
		ps.registerProp(p);
		p = new DoubleProp("rmin", "Minor_radius", 0.5, cl1);
		p.annotate().markLength();
		ps.registerProp(p);
		// The default angle is an expression for one full turn in the current unit, and any unit
		// other than "deg" or "rad" throws.
		String deg = "";
		if (cli.angularUnit.equals("deg")) {
			deg = "360";
		} else if (cli.angularUnit.equals("rad")) {
			deg = "2*pi";
		} else
		  throw new RuntimeException("Internal geometry unit error.");
		CheckList cl2 = new CheckList();
    // The angle is checked against the range 0 to 2*pi together with a plane-angle unit check.
    cl2.add(new AngleRangeCheck(0.0, true, 2*Math.PI, false, geomSequence));
		cl2.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), 
			PhysicalQuantityID.PLANEANGLE.fieldName(), cli.uAngleConv, feature));
		ps.registerProp(new DoubleProp("angle", "Revolution_angle", deg, cl2));

		ps.registerProp(new BooleanProp("intfaces", "Interior_faces", false));
		return ps;
	}

	@Override
	public void postCreateInit() {
		super.postCreateInit();
		// Reserve an extra ID for this primitive.
		geomSequence.geomManagerNative().getNewID();
   }

  @Override
  public Geom doExecutePrimitive() {
		GeomBuildOptions options = new GeomBuildOptions();
		options.put("pos", feature.getDoubleArray("pos"));
		options.put("axis", getAxis(feature));
		options.put("rot", getRotation(feature));
		options.putValue("coordsys", getInputWorkPlaneTransformation(feature, "workplanesrc","workplane"));
		options.putValue("rmaj", feature.getDouble("rmaj"));
		options.putValue("rmin", feature.getDouble("rmin"));
		// The angle is stored in user units and converted to radians for the kernel.
		options.putValue("angle", geomSequence.getRadians(feature.getDouble("angle")));
		// The stored flag string "on" becomes 1, and any other value becomes 0.
		options.putInt("crossfaces", feature.getString("intfaces").equals("on") ?
			1 : 0);
		// The output dimension follows from the feature's type name and the sequence's space
		// dimension.
		int dim = TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());
		Geom torus = Geom3.createTorus(dim, options);
		return torus; 
	}

  @Override
  public int[][] createOutputAssoc(Geom[] geom, int[][] rule2obj, List<GeomFeatureList> deps) {
    GeomObjectList geomObj = feature.getGeom();
    // The superclass path is taken only for exactly one geometry object whose association ID is
    // non-null and has length 2.
    if (geomObj.size() == 1) {
      GeomObject go = geomObj.get(0);
      int[] tag = go.getAssocID();
      if (tag != null && tag.length == 2) {
        return super.createOutputAssoc(geom, rule2obj, deps);
      } 
    }
    double rmin = feature.getDouble("rmin");
    // For any other case, the associations are built from a profile geometry that depends only on
    // the minor radius.
    Geom[] geom2 = new Geom[] { Geom3.createTorusProfile(rmin) };
    int featureId = feature.getId();
    int[] entityCounts = geom2[0].getEntityCounts();
    int encodedCounts = 0;
    // Encode the entity counts as base-100 digits.
    for (int i = 0; i < entityCounts.length; ++i) {
      encodedCounts = encodedCounts * 100 + entityCounts[i];
    }
    // The single association row pairs feature ID + 1 with the encoded counts.
    int[][] assoc = new int[][] { { featureId+1, encodedCounts } };
    // The profile's associations are registered first, and then the output associations for the
    // built geometry are created from the same row.
    addOutputAssocs(geom2, assoc, new int[0][], 0, deps);
    return createOutputAssocs(geom, assoc, deps, false);
  }
}
