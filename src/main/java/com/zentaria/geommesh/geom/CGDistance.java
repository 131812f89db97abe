/*
 * Defines a sketch dimension constraint on the distance between two singly selected geometric
 * entities, with two help points and the arrow and label symbol settings inherited from
 * CGDistanceBase. createPropSet registers the properties and collectSnapshotData copies their
 * values into a SketchSnapshotData. The static setCGHandlerProperties then sends that snapshot to
 * a CGHandler as GeomBuildOptions. After the handler runs, updateFromCGHandler and
 * updateSnapshotSelectionsFromCGHandler read its properties back by the feature id, refreshing the
 * selections and, for the current snapshot, the distance and help points. The keys written in
 * collectSnapshotData are the ones setCGHandlerProperties reads, so renaming one side breaks the
 * round trip.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.LowerBoundCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

import java.util.ArrayList;
import java.util.List;

public class CGDistance extends CGDistanceBase {

  public CGDistance(final String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(final IGeomOperation.SequenceInfo seqInfo) {
    PropSet props = super.createPropSet(seqInfo);
    // Parameter
    GeomObjectSelectionFilter filt1 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    // Each entity property is limited to a single selected object; both entities use the same
    // filter settings.
    filt1.setSingleSelection(true);
    Property prop = new SelectionProperty("entity1", "First_entity", filt1);
    // Only the first entity is annotated autoActivate; the second gets constraintInput alone.
    prop.annotate().autoActivate().constraintInput();
    props.registerProp(prop);
    // Parameter
    GeomObjectSelectionFilter filt2 = new GeomObjectSelectionFilter(this.geomSequence, new int[] {0, 1}, false);
    filt2.setSingleSelection(true);
    prop = new SelectionProperty("entity2", "Second_entity", filt2);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Parameter
    final CheckList dimChecks = new CheckList();
    // The distance is bounded below by 0.0 and checked against the length dimension using the
    // sequence's unit conversion.
    dimChecks.add(new LowerBoundCheck(0.0));
    dimChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
    prop = new DoubleProp("distance", "Distance", 0.0, dimChecks);
    prop.annotate().constraintInput();
    props.registerProp(prop);
    // Parameters
    props.registerProp(createUnitProperty(seqInfo, "helppoint1", "First_help_point"));
    props.registerProp(createUnitProperty(seqInfo, "helppoint2", "Second_help_point"));
    // Arrow placement parameters
    addArrowProperties(props);
    return props;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> panels = new ArrayList<FeatureGroupInfo>(1);
    panels.add(new FeatureGroupInfo("Geometric_entity_selection", true, true, new String[] {
      "entity1", "entity2"}));
    panels.add(new FeatureGroupInfo("Dimension_value", true, true, new String[] {"distance"}));
    panels.add(new FeatureGroupInfo("Help_points", false, true, new String[] {"helppoint1",
      "helppoint2"}));
    return panels;
  }

  @Override
  public void prepareSetCGHandlerProperties(final CGHandler cgh) {
    this.feature.selection("entity1");
    this.feature.selection("entity2");
  }

  @Override
  public void collectSnapshotData(final SketchSnapshotData snapshot) {
    snapshot.set("entity1", getSelectionArray("entity1"));
    snapshot.set("entity2", getSelectionArray("entity2"));
    snapshot.set("distance", this.feature.getDouble("distance"));
    // Both help points are packed under the one key "helppoint", in the order helppoint1,
    // helppoint2, and setCGHandlerProperties reads that key back as a double matrix.
    snapshot.set("helppoint", getDoubleArrays(new String[] {"helppoint1", "helppoint2"}));
    // Called last so the base class adds the arrow, label and display-text entries to the same
    // snapshot.
    super.collectSnapshotData(snapshot);
  }

  public static void setCGHandlerProperties(final CGHandler cgh,
                                            final SketchSnapshotData snapshot, final boolean iscached) {
    final GeomBuildOptions gbo = new GeomBuildOptions();
    gbo.setIntMatrix("entity1", snapshot.getIntMatrix("entity1"));
    gbo.setIntMatrix("entity2", snapshot.getIntMatrix("entity2"));
    gbo.setDouble("distance", snapshot.getDouble("distance"));
    gbo.setDoubleMatrix("helppoint", snapshot.getDoubleMatrix("helppoint"));
    // The snapshot's own id and parent id, not the feature's, address the handler.
    cgh.setProperties(snapshot.getId(), gbo, snapshot.getParentId());
  }

  @Override
  public void updateFromCGHandler(final CGHandler cgh, final boolean isCurrent,
                                  final boolean iscached, final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // A fresh options object is filled from the handler by the feature id and the parent from
    // getCGHParent.
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating selections, applies regardless of being in current snapshot or
    // not
    updateOwnSelection(gbo, "entity1", iscached, snapshot);
    updateOwnSelection(gbo, "entity2", iscached, snapshot);
    // Selections above are refreshed for every snapshot; the value and help points below are
    // refreshed only for the current one.
    if (isCurrent) {
      if (iscached) {
        // A cached result copies the handler's distance into the feature and snapshot; an uncached
        // one reports the handler's problems and leaves the distance property untouched.
        final double dist = gbo.getDouble("distance");
        SketchPropUtil.setDouble(this.feature, "distance", dist, snapshot, dist);
      } else {
        reportCGHandlerProblems(gbo);
      }
      // Help points are refreshed for the current snapshot whether or not the result was cached.
      updateHelpPoints(gbo, snapshot, "helppoint1", "helppoint2");
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(final CGHandler cgh,
                                                    final SketchSnapshotData snapshot) {
    // Get output data
    final GeomBuildOptions gbo = new GeomBuildOptions();
    // Only the selections stored in the snapshot are refreshed here; the distance, help points and
    // feature selections are left unchanged.
    cgh.getProperties(this.feature.getId(), gbo, getCGHParent());
    // Updating snapshot, storage of given selections only
    updateSnapshotSelection(gbo, "entity1", snapshot);
    updateSnapshotSelection(gbo, "entity2", snapshot);
  }

}
