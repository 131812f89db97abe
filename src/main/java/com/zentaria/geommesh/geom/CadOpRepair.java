/*
 * Repairs each input geometry object in place with GeomRepairer.repair and returns the same array,
 * so the inputs are replaced rather than kept. The geometries are converted first. The repair uses
 * a non-negative length tolerance and a simplify switch for curves and surfaces, and the CAD
 * kernel is required.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

import java.util.ArrayList;

public class CadOpRepair extends GeomOpFeature {

  public CadOpRepair(String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet ps = super.createPropSet(info);

    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0.0));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
    // Default 1e-5; values below 0 are rejected, and the value is checked as a length through
    // info.uConv.
    ps.registerProp(new DoubleProp("repairtol", "Absolute_repair_tolerance", 1e-5, checks));

    ps.registerProp(new BooleanProp("simplify", "Simplify_curves_and_surfaces", false));

    return ps;
  }

  @Override
  protected Geom[] doExecute(Geom[] inputOut,
                                 ArrayList<String> inTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {

    convertGeoms(inputOut);

    GeomBuildOptions results = new GeomBuildOptions();

    GeomBuildOptions options = new GeomBuildOptions();
    // The simplify flag is read from the feature, not from propSet, and is passed to the repairer
    // as the string "on" or "off".
    options.setString("simplify", feature.getBoolean("simplify")?"on":"off");
    propSet.toProp(options); // copy the property values into the options

    for(int i=0; i<inputOut.length; i++) {
      // The return value of repair is not used; each object is modified where it lies in inputOut.
      GeomRepairer.repair(inputOut[i], options, results);
    }
    return inputOut;
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.NO;
  }

  @Override
  public boolean requireCad() {
    return true;
  }
}
