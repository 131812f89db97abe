/*
 * One- and two-point entity maps in which the user picks matching vertices on source and
 * destination, stored as single-vertex selection properties named srcpointN and dstpointN for N
 * from 1 to pointCount. The constructors fix pointCount, registerProperties builds the selections,
 * initDefaults can prefill them from the default map, and getMappingProp turns them into
 * zero-based vertex handles on the build options. The same property names drive switchSelections,
 * the property groups and the two plot methods. The two plot methods split the three choices of
 * the plotting "selection" property between them.
 */
package com.zentaria.geommesh.map;

import com.zentaria.geommesh.mesh.MeshOperationID;
import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.LocalSelection;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.operations.cpl.CplOperation;
import com.zentaria.model.operations.cpl.CplOperationID;
import com.zentaria.model.operations.cpl.ICplOperation;
import com.zentaria.model.selections.GeometrySelectionFilter;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Vector;

public class PointMap extends EntityMap
  implements ICplOperation
{
  /**
   * Number of source/destination point pairs; every srcpointN/dstpointN loop runs from 1 to this
   * value.
   */
  private int pointCount;

  public PointMap(String id)
  {
    super(id);

    // The String constructor always makes a one-point map.
    this.pointCount = 1;
  }

  public PointMap(MeshOperationID.ID id)
  {
    super(id);
    String name = id.getName();
    // Only the two known names are accepted and any other ID throws, so pointCount is 1 or 2 after
    // this constructor and the CPL one below.
    if (name.equals("OnePointMap"))
      this.pointCount = 1;
    else if (name.equals("TwoPointMap"))
      this.pointCount = 2;
    else
      throw new RuntimeException("Wrong ID");
  }

  public PointMap(CplOperationID.ID id)
  {
    super(id);
    String name = id.getName();
    if (name.equals("OnePointMap"))
      this.pointCount = 1;
    else if (name.equals("TwoPointMap"))
      this.pointCount = 2;
    else
      throw new RuntimeException("Wrong ID");
  }

  @Override
  public String getDescription()
  {
    if (this.pointCount == 1) {
      return "One-point_map";
    }
    if (this.pointCount == 2) {
      return "Two-point_map";
    }
    return "Point_map";
  }

  public void initialize(MeshSequence mseq, MeshFeature mfeat)
  {
    this.propSet = buildPropSet(mseq.getGeom());
  }

  public void postCreateInitGUI(Cpl feat)
  {
  }

  /**
   * A null feat builds properties with no geometry and no unit converter. Otherwise the geometry
   * comes from the selection filter of the Cpl two containers up, which must allow exactly one
   * geometry.
   */
  public void initialize(Cpl feat)
  {
    this.propFeature = feat;
    GeomSequence gseq = null;
    if (feat != null) {
      Cpl f = (Cpl)feat.getContainer().getContainer();
      Model m = feat.getModel();
      String[] allowedGeoms = f.selection().getSelectionFilter().getAllowedGeometries();
      if (allowedGeoms.length != 1)
      {
        throw new RuntimeException("Internal error in similarity initialize.");
      }
      gseq = m.geom(allowedGeoms[0]);
    }
    this.propSet = buildPropSet(gseq);
    if (feat != null)
      this.propSet.setUnitConverter(feat.getConverter());
  }

  private PropSet buildPropSet(GeomSequence gseq)
  {
    PropSet props = new PropSet("mapprop", "Map_properties");
    registerProperties(props, gseq);
    return props;
  }

  /**
   * Without a mesh feature the properties are built with a null geometry sequence.
   */
  public PropSet createPropSet(MeshFeature mfeat, IUnitConverter uc, int plotDimension)
  {
    if (mfeat != null)
      return buildPropSet(mfeat.getSequence().getGeom());
    return buildPropSet(null);
  }

  private void registerProperties(PropSet props, GeomSequence gs)
  {
    // Geometry dimension 0 with single selection, so each point property holds at most one vertex.
    GeometrySelectionFilter fltr = new GeometrySelectionFilter(gs, new int[] { 0 });
    fltr.setSingleSelection(true);
    if (this.pointCount == 1) {
      SelectionProperty srcPointProp = new SelectionProperty("srcpoint1", "Point_on_source", fltr);

      srcPointProp.annotate().setInitialFocus();
      SelectionProperty dstPointProp = new SelectionProperty("dstpoint1", "Point_on_destination", fltr);

      props.registerProp(srcPointProp);
      props.registerProp(dstPointProp);
    }
    else if (this.pointCount == 2) {
      SelectionProperty firstSrcPoint = new SelectionProperty("srcpoint1", "First_point_on_source", fltr);

      firstSrcPoint.annotate().setInitialFocus().setGroup("source");
      SelectionProperty firstDstPoint = new SelectionProperty("dstpoint1", "First_point_on_destination", fltr);

      firstDstPoint.annotate().setGroup("destination");
      props.registerProp(firstSrcPoint);
      props.registerProp(firstDstPoint);
      SelectionProperty secondSrcPoint = new SelectionProperty("srcpoint2", "Second_point_on_source", fltr);

      secondSrcPoint.annotate().setGroup("source");
      SelectionProperty secondDstPoint = new SelectionProperty("dstpoint2", "Second_point_on_destination", fltr);

      secondDstPoint.annotate().setGroup("destination");
      props.registerProp(secondSrcPoint);
      props.registerProp(secondDstPoint);
    }
    else {
      // For any other count the pairs are registered in a loop with numbered labels, and focus
      // goes to the first source point.
      for (int i = 1; i <= this.pointCount; ++i) {
        SelectionProperty srcPointProp = new SelectionProperty("srcpoint" + i, "Point_X_on_source" + i, fltr);

        if (i == 1) {
          srcPointProp.annotate().setInitialFocus();
        }

        srcPointProp.annotate().setGroup("source");
        SelectionProperty dstPointProp = new SelectionProperty("dstpoint" + i, "Point_X_on_destination" + i, fltr);

        dstPointProp.annotate().setGroup("destination");
        props.registerProp(srcPointProp);
        props.registerProp(dstPointProp);
      }
    }
  }

  @Override
  public void getMappingProp(PropFeature pfeat, GeomBuildOptions params)
  {
    // Each selection in a pair must hold exactly one vertex; an empty or multi-vertex selection
    // throws, and the message depends on pointCount.
    int[] srcHandles = new int[this.pointCount];
    int[] dstHandles = new int[this.pointCount];
    for (int i = 1; i <= this.pointCount; ++i) {
      int[] srcE = ((Selection)pfeat.selection("srcpoint" + i)).entities(0);
      int[] dstE = ((Selection)pfeat.selection("dstpoint" + i)).entities(0);
      if (srcE.length != 1) {
        throw new FlException((this.pointCount == 1) ? "You_must_specify_the_source_point" : "You_must_specify_all_source_points");
      }

      if (dstE.length != 1) {
        throw new FlException((this.pointCount == 1) ? "You_must_specify_the_destination_point" : "You_must_specify_all_destination_points");
      }

      srcHandles[(i - 1)] = srcE[0];
      dstHandles[(i - 1)] = dstE[0];
    }

    // Handles are shifted after collection; e.g. selected vertices 4 and 9 are sent as 3 and 8
    // under sourcevtx.
    toZeroBased(srcHandles);
    toZeroBased(dstHandles);
    params.set("sourcevtx", srcHandles);
    params.set("destinationvtx", dstHandles);
  }

  @Override
  public void initDefaults(GeomSequence gseq, PropFeature pfeat, int geomDim, Selection sourceSel, Selection destSel)
  {
    int pointIdx = 0;
    // Nothing is prefilled when the default map cannot be computed or has no indices.
    EntityMap.MappingData result = computeDefaultMap(gseq, geomDim, sourceSel, destSel);
    if ((result == null) || (result.indices == null)) {
      return;
    }
    // Position i is paired with source entry indices[i], and negative entries are skipped; both
    // are stored back one-based. With pointCount 1 and indices {-1, 4, 7}, i=0 is skipped, i=1
    // sets srcpoint1 to 5 and dstpoint1 to 2, and the loop then stops.
    for (int i = 0; i < result.indices.length; ++i)
      if (result.indices[i] >= 0)
      {
        LocalSelection inputSel = (LocalSelection)pfeat.selection("srcpoint" + (pointIdx + 1));

        inputSel.set(new int[] { result.indices[i] + 1 });
        LocalSelection outputSel = (LocalSelection)pfeat.selection("dstpoint" + (pointIdx + 1));

        outputSel.set(new int[] { i + 1 });
        pointIdx++;
        if (pointIdx >= this.pointCount)
          break;
      }
  }

  public Vector<Vector<String>> getPropGroups()
  {
    // Only the ID named by POINTMAP2 gets custom groups; every other ID uses the standard groups
    // under "Points".
    if (!getID().equals(CplOperationID.ID.POINTMAP2.getName())) {
      return CplOperation.getStdPropGroups((Cpl)this.propFeature, "Points");
    }
    Vector groups = new Vector();

    // Each group vector holds a label, two "true" flags, then the names of the properties in the
    // group.
    Vector pgroup = new Vector();
    pgroup.add("Source_points");
    pgroup.add("true");
    pgroup.add("true");
    pgroup.add("srcpoint1");
    pgroup.add("srcpoint2");
    groups.add(pgroup);

    pgroup = new Vector();
    pgroup.add("Destination_points");
    pgroup.add("true");
    pgroup.add("true");
    pgroup.add("dstpoint1");
    pgroup.add("dstpoint2");
    groups.add(pgroup);

    return groups;
  }

  public Element toElementSyntax()
  {
    return null;
  }

  public void postCreateInit(MeshFeature m)
  {
  }

  @Override
  public void switchSelections(PropFeature feat)
  {
    // The destination entities are read before the destination is overwritten, so each pair swaps
    // without losing a side.
    for (int i = 1; i <= this.pointCount; ++i) {
      int[] dst = ((Selection)feat.selection("dstpoint" + i)).entities(0);
      ((LocalSelection)feat.selection("dstpoint" + i)).set(((Selection)feat.selection("srcpoint" + i)).entities(0));

      ((LocalSelection)feat.selection("srcpoint" + i)).set(dst);
    }
  }

  public void addCustomPlotProperties(PropSet propSet)
  {
    // The plotting choice defaults to srcanddst, and its value decides which of the two plot
    // methods returns selections.
    StringProp showMappingInfo = new StringProp("selection", "Selection", "srcanddst", new PropChoices(new String[] { "srcanddst", "source", "destination" }, new String[] { "Source_and_destination", "Source", "Destination" }));

    showMappingInfo.annotate().setActive(true);
    propSet.registerProp(showMappingInfo);
  }

  public Selection[] getConfirmedSelectionsToPlot(PropSet propSet, PropFeature pfeat)
  {
    String selectionType = propSet.getFromAllProperty("selection").getString();

    switch (selectionType)
    {
    case "source":
      // Map IDs other than OnePointMap plot two points, so they need srcpoint2 and dstpoint2 as
      // well.
      if ("OnePointMap".equals(this.mapId))
        return new Selection[] { (Selection)pfeat.selection("srcpoint1") };
      return new Selection[] { (Selection)pfeat.selection("srcpoint1"), (Selection)pfeat.selection("srcpoint2") };

    case "destination":
      if ("OnePointMap".equals(this.mapId))
        return new Selection[] { (Selection)pfeat.selection("dstpoint1") };
      return new Selection[] { (Selection)pfeat.selection("dstpoint1"), (Selection)pfeat.selection("dstpoint2") };
    }

    // For srcanddst this method returns null and getFeatureSelectionsToPlot supplies the
    // selections instead.
    return null;
  }

  public Selection[][] getFeatureSelectionsToPlot(PropSet propSet, PropFeature pfeat)
  {
    // Returns one row of source selections and one row of destination selections, only for the
    // srcanddst choice.
    if ("srcanddst".equals(propSet.getFromAllProperty("selection").getString()))
    {
      if ("OnePointMap".equals(this.mapId)) return new Selection[][] { { (Selection)pfeat.selection("srcpoint1") }, { (Selection)pfeat.selection("dstpoint1") } };

      return new Selection[][] { { (Selection)pfeat.selection("srcpoint1"), (Selection)pfeat.selection("srcpoint2") }, { (Selection)pfeat.selection("dstpoint1"), (Selection)pfeat.selection("dstpoint2") } };
    }

    return null;
  }

  public void clearOutputSelections(boolean warning)
  {
  }
}
