/*
 * Fillet operation on 2D sketch geometry built on FilletChamfer. It supplies the Geom2.fillet call
 * and the "radius" and "radii" property names. It also moves the selected points, the radius and
 * its constraint flag between the feature, SketchSnapshotData and a CGHandler. Values go out
 * through collectSnapshotData and the static setters, and come back through updateFromCGHandler
 * and updateSnapshotSelectionsFromCGHandler.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlNumberUtil;

public class Fillet extends FilletChamfer
{
  public Fillet(String id)
  {
    super(id);
  }
  
  @Override
  Geom applyOperation(Geom2 g, GeomBuildOptions params, GeomBuildOptions errors)
  {
    return g.fillet(params, errors);
  }
  
  @Override
  String[] getSizePropNames()
  {
    return new String[] { "radii" };
  }
  
  @Override
  String getDisplayName()
  {
    return "Radius";
  }
  
  @Override
  String getSizePropName()
  {
    return "radius";
  }
  
  @Override
  String getGroupLabel()
  {
    return getDisplayName();
  }
  
  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgh)
  {
    this.feature.selection("point");
  }
  
  @Override
  public void collectSnapshotData(SketchSnapshotData data)
  {
    // Records the point selection, radius, constraint flag and display text for the symbol.
    data.set("point", GeomConstraint.selectionToArray("point", this.feature));
    data.set("radius", this.feature.getDouble("radius"));
    data.set("radiusConstr", getConstrFlag("radius"));
    data.set("text", formatRadius());
  }
  
  public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData data, boolean simple)
  {
    GeomBuildOptions opt = new GeomBuildOptions();
    opt.setIntMatrix("point", data.getIntMatrix("point"));
    opt.setDouble("radius", data.getDouble("radius"));
    opt.setInt("radiusConstr", data.getInt("radiusConstr"));
    // Works from snapshot data only, so it can run without the feature.
    cgh.setProperties(data.getId(), opt, data.getParentId());
  }
  
  @Override
  public void updateFromCGHandler(CGHandler cgh, boolean setConstrainedValues, boolean updateSelections, SketchSnapshotData data)
  {
    GeomBuildOptions opt = new GeomBuildOptions();
    cgh.getProperties(this.feature.getId(), opt, getCGHParent());
    // Selections change only when updateSelections is set.
    GeomConstraint.updateSelection(opt, "point", updateSelections, this.feature, data);
    if (setConstrainedValues) {
      double radius = opt.getDouble("radius");
      // The radius is read back only when setConstrainedValues is set, and is written through
      // SketchPropUtil.setDoubleIfUnconstrained.
      SketchPropUtil.setDoubleIfUnconstrained(this.feature, "radius", radius, data, radius);
    }
  }
  
  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgh, SketchSnapshotData data)
  {
    GeomBuildOptions opt = new GeomBuildOptions();
    cgh.getProperties(this.feature.getId(), opt, getCGHParent());
    GeomConstraint.updateSnapshotSelection(opt, "point", data);
  }
  
  public static void setCGHandlerSymbolProperties(CGHandler cgh, SketchSnapshotData data, boolean simple)
  {
    GeomBuildOptions opt = new GeomBuildOptions();
    String text = "";
    try {
      // If the snapshot has no text, the symbol gets an empty string.
      text = data.getString("text");
    }
    catch (FlException e) {}
    opt.setString("text", text);
    cgh.setSymbolProperties(data.getId(), opt, simple);
  }
  
  private String formatRadius()
  {
    int prec = Preferences.getInstance().getIntegerPreference("general.precision.output");
    String r = this.feature.getString("radius");
    try {
      // Uses the output precision preference. A radius that is not a plain number, such as an
      // expression, is returned as typed.
      r = FlNumberUtil.format(Double.parseDouble(r), prec, 1.0E-50D);
    }
    catch (NumberFormatException e) {}
    return r;
  }
  
  @Override
  public boolean removeFeatureConstraint(int constrId)
  {
    // Clears the radius constraint flag for any constrId and reports success.
    this.feature.set("radiusconstr", false);
    return true;
  }
  
  @Override
  public boolean hasEditableDimensionSymbol()
  {
    return true;
  }
  
  @Override
  public String getEditableDimensionInputPropName()
  {
    return "radius";
  }
}
