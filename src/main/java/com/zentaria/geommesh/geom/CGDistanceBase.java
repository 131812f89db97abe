/*
 * Base for distance dimension constraints: it registers hidden, graphics-only arrow and label
 * properties and reports dimension mode with an editable dimension symbol bound to "distance". It
 * also carries that symbol state between feature, snapshot and CGHandler. collectSnapshotData
 * stores the arrow settings plus a display text derived from the distance,
 * setCGHandlerSymbolProperties sends them to the handler, and updateSymbolPropertiesFromCGHandler
 * copies the handler's values back. Subclasses must register a "distance" property, since the
 * display text is read from it.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.methods.FlNumberUtil;

public abstract class CGDistanceBase extends GeomConstraint {

  public CGDistanceBase(final String tag) {
    super(tag);
  }

  protected void addArrowProperties(final PropSet props) {
    // Parameter
    Property prop = new DoubleProp("arrowdispl", "Arrow displacement", Double.NaN);
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    // Parameter
    prop = new DoubleProp("labelpos", "Relative label position", 0.5);
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    // Parameter
    prop = new BooleanProp("arrowint", "Internal or external arrow", true);
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
  }

  @Override
  protected boolean isDimensionMode() {
    return true;
  }

  @Override
  public String[] getInputPropNames() {
    return new String[] {"entity1", "entity2"};
  }

  /**
   * Returns the distance text reformatted with the "general.precision.output" preference when it
   * parses as a plain number. Text that does not parse, such as "2*a", fails parseDouble and is
   * returned unchanged.
   */
  private String usesImportedCache() {
    String text;
    final int outputPrecision = Preferences.getInstance().getIntegerPreference("general.precision.output");
    text = this.feature.getString("distance");
    try {
      final double value = Double.parseDouble(text);
      text = FlNumberUtil.format(value, outputPrecision, 1e-50);
    } catch (final NumberFormatException nfe) {
      // Do nothing since preset value already used
    }
    return text;
  }

  @Override
  public void collectSnapshotData(final SketchSnapshotData snapshot) {
    snapshot.set("arrowdispl", this.feature.getDouble("arrowdispl"));
    snapshot.set("labelpos", this.feature.getDouble("labelpos"));
    // Stored as 1 or 0 because setCGHandlerSymbolProperties reads this entry with getInt.
    snapshot.set("arrowint", this.feature.getBoolean("arrowint") ? 1 : 0);
    snapshot.set("text", usesImportedCache());
  }

  public static void setCGHandlerSymbolProperties(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setDouble("arrowdispl", snapshot.getDouble("arrowdispl"));
    gbo.setDouble("labelpos", snapshot.getDouble("labelpos"));
    gbo.setInt("arrowint", snapshot.getInt("arrowint"));
    gbo.setString("text", snapshot.getString("text"));
    // The display text goes to the handler with the arrow settings, so the symbol shows the
    // formatted distance.
    cgh.setSymbolProperties(snapshot.getId(), gbo, iscached);
  }

  @Override
  public void updateSymbolPropertiesFromCGHandler(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // When the handler returns false, no symbol property on the feature or snapshot is changed.
    if (!cgh.getSymbolProperties(this.feature.getId(), gbo)) {
      return;
    }
    final double displ = gbo.getDouble("arrowdispl");
    SketchPropUtil.setDouble(this.feature, "arrowdispl", displ, snapshot, displ);
    // The last argument differs per property: the displacement itself for arrowdispl, and 1.0 for
    // labelpos.
    SketchPropUtil.setDouble(this.feature, "labelpos", gbo.getDouble("labelpos"), snapshot, 1.0);
    // Any nonzero integer from the handler counts as an internal arrow.
    final boolean arrowint = gbo.getInt("arrowint") != 0;
    SketchPropUtil.setBoolean(this.feature, "arrowint", arrowint, snapshot);
  }

  @Override
  public boolean hasEditableDimensionSymbol() {
    return true;
  }

  @Override
  public String getEditableDimensionInputPropName() {
    return "distance";
  }
}
