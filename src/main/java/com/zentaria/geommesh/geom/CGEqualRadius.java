/*
 * Defines a non-dimension sketch constraint on two circular edges, each picked singly through a
 * CircularCurveSelectionFilter, with a graphics label and two per-edge symbol placement vectors.
 * createPropSet registers the properties and collectSnapshotData copies them into the snapshot.
 * The static setCGHandlerProperties sends only the two edge selections to a CGHandler, and
 * setCGHandlerSymbolProperties sends the placement vectors and label. updateFromCGHandler and
 * updateSnapshotSelectionsFromCGHandler refresh the selections, and
 * updateSymbolPropertiesFromCGHandler copies placements back. There are no help points and no
 * value is read back.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.CircularCurveSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;

import java.util.ArrayList;
import java.util.List;

public class CGEqualRadius extends GeomConstraint {

  public CGEqualRadius(final String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(final IGeomOperation.SequenceInfo seqInfo) {
    PropSet props = super.createPropSet(seqInfo);
    // Default relative radius at which each edge's symbol is placed; both entries start at 0.5.
    final double defRP = 0.5;
    Property prop;
    // Parameters
    CircularCurveSelectionFilter filt1 = new CircularCurveSelectionFilter(this.geomSequence,
      this.feature);
    // Unlike the entity filters of the distance constraints, this filter is built from the feature
    // as well as the sequence.
    filt1.setSingleSelection(true);
    prop = new SelectionProperty("edge1", "First_circular_edge", filt1);
    // Only edge1 is annotated autoActivate; edge2 gets constraintInput alone.
    prop.annotate().autoActivate().constraintInput();
    props.registerProp(prop);
    // Parameters 2
    CircularCurveSelectionFilter filt2 = new CircularCurveSelectionFilter(this.geomSequence,
      this.feature);
    filt2.setSingleSelection(true);
    prop = new SelectionProperty("edge2", "Second_circular_edge", filt2);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Arrow placement parameters
    prop = new VectorProp("labelradius", "Relative radius for position of symbol along radius",
      new double[] {defRP, defRP}, new RangeCheck(2));
    prop.annotate().hidden().graphicsOnly();
    props.registerProp(prop);
    prop = new VectorProp("arrowangdispl",
      "Angular displacement of arrow relative to the middle of the edge", new double[] {0., 0.},
      new RangeCheck(2));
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
    panels.add(new FeatureGroupInfo("Edge_selection", true, true, new String[] {"edge1", "edge2"}));
    panels.add(new FeatureGroupInfo("Graphics", true, true, new String[] {"label"}));
    return panels;
  }

  @Override
  protected boolean isDimensionMode() {
    return false;
  }

  @Override
  public String[] getInputPropNames() {
    return new String[] {"edge1", "edge2"};
  }

  @Override
  public void prepareSetCGHandlerProperties(final CGHandler cgh) {
    this.feature.selection("edge1");
    this.feature.selection("edge2");
  }

  @Override
  public void collectSnapshotData(final SketchSnapshotData snapshot) {
    snapshot.set("edge1", getSelectionArray("edge1"));
    snapshot.set("edge2", getSelectionArray("edge2"));
    snapshot.set("labelradius", this.feature.getDoubleArray("labelradius"));
    snapshot.set("arrowangdispl", this.feature.getDoubleArray("arrowangdispl"));
    // The label goes into the snapshot so setCGHandlerSymbolProperties can pass it to the handler
    // with the placement vectors.
    snapshot.set("label", this.feature.getString("label"));
  }

  public static void setCGHandlerProperties(final CGHandler cgh,
                                            final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setIntMatrix("edge1", snapshot.getIntMatrix("edge1"));
    gbo.setIntMatrix("edge2", snapshot.getIntMatrix("edge2"));
    // Unlike the distance constraints, no help point matrix is sent; the handler receives just the
    // two edge selections.
    cgh.setProperties(snapshot.getId(), gbo, snapshot.getParentId());
  }

  @Override
  public void updateFromCGHandler(final CGHandler cgh, final boolean isCurrent,
                                  final boolean iscached, final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating selections, applies regardless of being in current snapshot or
    // not
    updateOwnSelection(gbo, "edge1", iscached, snapshot);
    updateOwnSelection(gbo, "edge2", iscached, snapshot);
    // Problems are reported only for the current snapshot when its result was not cached;
    // otherwise only the selections change.
    if (!iscached && isCurrent) {
      reportCGHandlerProblems(gbo);
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(final CGHandler cgh,
                                                    final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // Only the two edge selections stored in the snapshot are refreshed here.
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating snapshot, storage of given selections only
    updateSnapshotSelection(gbo, "edge1", snapshot);
    updateSnapshotSelection(gbo, "edge2", snapshot);
  }

  public static void setCGHandlerSymbolProperties(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setDoubleArray("labelradius", snapshot.getDoubleArray("labelradius"));
    gbo.setDoubleArray("arrowangdispl", snapshot.getDoubleArray("arrowangdispl"));
    gbo.setString("label", snapshot.getString("label"));
    cgh.setSymbolProperties(snapshot.getId(), gbo, iscached);
  }

  @Override
  public void updateSymbolPropertiesFromCGHandler(final CGHandler cgh,
                                                  final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // When the handler returns false, the placement vectors keep their current values.
    if (!cgh.getSymbolProperties(this.feature.getId(), gbo)) {
      return;
    }
    // Both placement vectors pass 1.0 as the last argument, unlike the distance constraints, which
    // pass the displacement itself.
    SketchPropUtil.setDoubleArray(this.feature, "labelradius", gbo.getDoubleArray("labelradius"), snapshot, 1.0);
    SketchPropUtil.setDoubleArray(this.feature, "arrowangdispl", gbo.getDoubleArray("arrowangdispl"), snapshot,
      1.0);
  }

  @Override
  public void postCreateInit() {
    super.postCreateInit();
    // The label is generated only after the base initialisation has run.
    generateLabel();
  }

}
