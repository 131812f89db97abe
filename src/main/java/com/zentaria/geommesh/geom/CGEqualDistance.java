/*
 * Defines a non-dimension sketch constraint relating two distances, each measured between a pair
 * of singly selected entities: entity1 with entity2 and entity3 with entity4. It also has four
 * help points, a graphics label, and arrow symbol settings held as two-element vectors, one entry
 * per distance. createPropSet registers the properties and collectSnapshotData copies them into
 * the snapshot. The static setCGHandlerProperties and setCGHandlerSymbolProperties send geometry
 * and symbol data to a CGHandler. updateFromCGHandler, updateSnapshotSelectionsFromCGHandler and
 * updateSymbolPropertiesFromCGHandler read the results back by the feature id. Unlike CGDistance,
 * no numeric value is stored or read back, only selections, help points and symbol state.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.OnOffChoices;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class CGEqualDistance extends GeomConstraint {

  public CGEqualDistance(final String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(final IGeomOperation.SequenceInfo seqInfo) {
    PropSet props = super.createPropSet(seqInfo);
    // Default relative label position, used for both entries of labelpos.
    final double defRP = 0.5;
    Property prop;
    // Parameters
    GeomObjectSelectionFilter filt1 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    // Each of the four entity properties holds a single object and uses the same filter settings;
    // only entity1 is annotated autoActivate.
    filt1.setSingleSelection(true);
    prop = new SelectionProperty("entity1", "First_entity", filt1);
    prop.annotate().autoActivate().constraintInput();
    props.registerProp(prop);
    // Parameters
    GeomObjectSelectionFilter filt2 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    filt2.setSingleSelection(true);
    prop = new SelectionProperty("entity2", "Second_entity", filt2);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Parameters
    GeomObjectSelectionFilter filt3 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    filt3.setSingleSelection(true);
    prop = new SelectionProperty("entity3", "Third_entity", filt3);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Parameters
    GeomObjectSelectionFilter filt4 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    filt4.setSingleSelection(true);
    prop = new SelectionProperty("entity4", "Fourth_entity", filt4);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Parameters
    props.registerProp(createUnitProperty(seqInfo, "helppoint1", "First_help_point"));
    props.registerProp(createUnitProperty(seqInfo, "helppoint2", "Second_help_point"));
    props.registerProp(createUnitProperty(seqInfo, "helppoint3", "Third_help_point"));
    props.registerProp(createUnitProperty(seqInfo, "helppoint4", "Fourth_help_point"));
    // Arrow placement parameters
    prop = new VectorProp("arrowdispl", "Arrow displacements",
      new double[] {Double.NaN, Double.NaN}, new RangeCheck(2));
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    prop = new VectorProp("labelpos", "Label position", new double[] {defRP, defRP},
      new RangeCheck(2));
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    // Both arrows default to "on"; collectSnapshotData reads this property back as a boolean
    // array.
    prop = new MultiChoiceProp("arrowint", "Internal or external arrow",
      new String[] {"on", "on"}, "on", OnOffChoices.create());
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    // Parameters for graphics
    prop = new StringProp("label", "Label_in_graphics", "");
    props.registerProp(prop);
    return props;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> panels = new ArrayList<FeatureGroupInfo>(1);
    panels.add(new FeatureGroupInfo("First_distance", true, true, new String[] {"entity1",
      "entity2"}));
    panels.add(new FeatureGroupInfo("Second_distance", true, true, new String[] {"entity3",
      "entity4"}));
    panels.add(new FeatureGroupInfo("Graphics", true, true, new String[] {"label"}));
    panels.add(new FeatureGroupInfo("Help_points", false, true, new String[] {"helppoint1",
      "helppoint2", "helppoint3", "helppoint4"}));
    return panels;
  }

  @Override
  protected boolean isDimensionMode() {
    return false;
  }

  @Override
  public String[] getInputPropNames() {
    return new String[] {"entity1", "entity2", "entity3", "entity4"};
  }

  @Override
  public void prepareSetCGHandlerProperties(final CGHandler cgh) {
    this.feature.selection("entity1");
    this.feature.selection("entity2");
    this.feature.selection("entity3");
    this.feature.selection("entity4");
  }

  @Override
  public void collectSnapshotData(final SketchSnapshotData snapshot) {
    snapshot.set("entity1", getSelectionArray("entity1"));
    snapshot.set("entity2", getSelectionArray("entity2"));
    snapshot.set("entity3", getSelectionArray("entity3"));
    snapshot.set("entity4", getSelectionArray("entity4"));
    // All four help points are packed under one "helppoint" key in order 1 to 4, which
    // setCGHandlerProperties reads back as a double matrix.
    snapshot.set("helppoint", getDoubleArrays(new String[] {"helppoint1", "helppoint2",
      "helppoint3", "helppoint4"}));
    snapshot.set("arrowdispl", this.feature.getDoubleArray("arrowdispl"));
    snapshot.set("labelpos", this.feature.getDoubleArray("labelpos"));
    boolean[] arrowint = this.feature.getBooleanArray("arrowint");
    // The flags are converted to 1 or 0 because setCGHandlerSymbolProperties reads them with
    // getIntArray; a boolean array shorter than two entries throws ArrayIndexOutOfBoundsException
    // here.
    snapshot.set("arrowint", new int[] {arrowint[0] ? 1 : 0, arrowint[1] ? 1 : 0});
    snapshot.set("label", this.feature.getString("label"));
  }

  public static void setCGHandlerProperties(final CGHandler cgh,
                                            final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setIntMatrix("entity1", snapshot.getIntMatrix("entity1"));
    gbo.setIntMatrix("entity2", snapshot.getIntMatrix("entity2"));
    gbo.setIntMatrix("entity3", snapshot.getIntMatrix("entity3"));
    gbo.setIntMatrix("entity4", snapshot.getIntMatrix("entity4"));
    // Only selections and help points reach the handler; the arrow and label data go separately
    // through setCGHandlerSymbolProperties.
    gbo.setDoubleMatrix("helppoint", snapshot.getDoubleMatrix("helppoint"));
    cgh.setProperties(snapshot.getId(), gbo, snapshot.getParentId());
  }

  @Override
  public void updateFromCGHandler(final CGHandler cgh, final boolean isCurrent,
                                  final boolean iscached, final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // The results are read by the feature id and getCGHParent, not by the snapshot ids used when
    // sending.
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating selections, applies regardless of being in current snapshot or
    // not
    updateOwnSelection(gbo, "entity1", iscached, snapshot);
    updateOwnSelection(gbo, "entity2", iscached, snapshot);
    updateOwnSelection(gbo, "entity3", iscached, snapshot);
    updateOwnSelection(gbo, "entity4", iscached, snapshot);
    // Non-current snapshots get only the selection refresh above. For the current one, problems
    // are reported only when the result is not cached, while help points are refreshed either way.
    if (isCurrent) {
      if (!iscached) {
        reportCGHandlerProblems(gbo);
      }
      updateHelpPoints(gbo, snapshot, "helppoint1", "helppoint2", "helppoint3", "helppoint4");
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(final CGHandler cgh,
                                                    final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // Only the four selections stored in the snapshot are refreshed; the help points and feature
    // selections are not touched.
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating snapshot, storage of given selections only
    updateSnapshotSelection(gbo, "entity1", snapshot);
    updateSnapshotSelection(gbo, "entity2", snapshot);
    updateSnapshotSelection(gbo, "entity3", snapshot);
    updateSnapshotSelection(gbo, "entity4", snapshot);
  }

  public static void setCGHandlerSymbolProperties(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setDoubleArray("arrowdispl", snapshot.getDoubleArray("arrowdispl"));
    gbo.setDoubleArray("labelpos", snapshot.getDoubleArray("labelpos"));
    gbo.setIntArray("arrowint", snapshot.getIntArray("arrowint"));
    // The label travels with the symbol data, so the graphics text updates without resending the
    // geometry.
    gbo.setString("label", snapshot.getString("label"));
    cgh.setSymbolProperties(snapshot.getId(), gbo, iscached);
  }

  @Override
  public void updateSymbolPropertiesFromCGHandler(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // When the handler returns false, none of the symbol properties change.
    if (!cgh.getSymbolProperties(this.feature.getId(), gbo)) {
      return;
    }
    final double[] displ = gbo.getDoubleArray("arrowdispl");
    // The largest absolute displacement is passed as the last argument, so both entries are
    // handled against one common value.
    SketchPropUtil.setDoubleArray(this.feature, "arrowdispl", displ, snapshot, ArrayUtil.maxAbs(displ));
    SketchPropUtil.setDoubleArray(this.feature, "labelpos", gbo.getDoubleArray("labelpos"), snapshot, 1.0);
    final int[] arrowint = gbo.getIntArray("arrowint");
    // Nonzero integers become true; the handler's array must hold at least two entries, or
    // indexing throws.
    SketchPropUtil.setBooleanArray(this.feature, "arrowint",
      new boolean[] {arrowint[0] != 0, arrowint[1] != 0}, snapshot);
  }

  @Override
  public void postCreateInit() {
    super.postCreateInit();
    // The label is generated only after the base initialisation has run.
    generateLabel();
  }

}
