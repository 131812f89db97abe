/*
 * Builds a straight line segment feature between a start point and an end point. Each end is given
 * either as a selected vertex or as typed coordinates, picked through the specify1 and specify2
 * choices. createPropSet registers these choices. doExecutePrimitive turns them into a curve, or
 * into a point when both ends coincide; in 3D, typed coordinates first pass through the work plane
 * transformation. The move and scale methods rewrite the coordinate expressions, and the snapshot,
 * handler and draw-edit methods carry the same fields to and from sketch tooling. Two private
 * helpers read a selected vertex's coordinates and throw FlException when the selection is not one
 * usable vertex.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LineSegment primitive.
 */
public class PrimLineSegment extends GeomBasePrimFeature
{
  /**
   * Creates a new LineSegment primitive.
   *
   * @param fname The feature tag.
   */
  public PrimLineSegment(String fname)
  {
    super(fname);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info)
  {
    // Both ends follow the same pattern: a choice between "vertex" and "coord", each option backed
    // by its own property registered under that option key.
    PropSet set = super.createPropSet(info);

    // VertexID:
    GeomObjectSelectionFilter geomObjFilt = new GeomObjectSelectionFilter(this.geomSequence,
        new int[] {0}, false);
    geomObjFilt.setSingleSelection(true);
    {
      ChoiceProp chPropVert = new ChoiceProp("specify1", "Specify", "vertex",
          new String[] {"vertex", "coord"},
          new String[] {"Vertex", "Coordinates"});
      Property prop1 = new SelectionProperty("vertex1", "Start_vertex", geomObjFilt);
      chPropVert.registerProp("vertex", prop1);

      {
        // The default is a zero vector with one entry per space dimension, checked as a coordinate
        // and as a length quantity.
        Property prop = new VectorProp("coord1", "Coordinates", ArrayUtil.constantArray(info.sdim, 0.0),
            new CheckChain(new PropCheck[] {
                new DynamicCoordProp(info.sdim, getDynamicCoordNames(), new NonNegativeCheck()),
                new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature)
                }));
        // The allowed values are tied to the work plane properties, so changing the work plane
        // re-checks these coordinates.
        prop.getCheck().setAllowedValuesDependProps(new String[] {"workplanesrc", "workplane"});

        // Only 2D sketches get the extra constraint property under "coord"; in 3D the plain vector
        // property is the only one.
        if (info.sdim == 2) {
          chPropVert.registerProp("coord", createConstraintProp(prop, 2, true));
        }

        chPropVert.registerProp("coord", prop);
      }
      set.registerProp(chPropVert);
    }

    {
      ChoiceProp chPropVert = new ChoiceProp("specify2", "Specify", "vertex",
          new String[] {"vertex", "coord"},
          new String[] {"Vertex", "Coordinates"});
      Property prop2 = new SelectionProperty("vertex2", "End_vertex", geomObjFilt);
      chPropVert.registerProp("vertex", prop2);

      {
        Property prop = new VectorProp("coord2", "Coordinates", ArrayUtil.constantArray(info.sdim, 0.0),
            new CheckChain(new PropCheck[] {
                new DynamicCoordProp(info.sdim, getDynamicCoordNames(), new NonNegativeCheck()),
                new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature)
                }));
        prop.getCheck().setAllowedValuesDependProps(new String[] {"workplanesrc", "workplane"});

        if (info.sdim == 2) {
          chPropVert.registerProp("coord", createConstraintProp(prop, 2, true));
        }

        chPropVert.registerProp("coord", prop);
      }
      set.registerProp(chPropVert);
    }

    return set;
  }

  @Override
  public boolean hasInputSelections()
  {
    return true;
  }

  @Override
  public String[] getInputPropNames()
  {
    FlStringList list = new FlStringList();

    // Only ends in vertex mode are reported as inputs; an end given by coordinates adds nothing,
    // so the array can be empty.
    if (feature.getString("specify1").equals("vertex")) {
      list.add("vertex1");
    }

    if (feature.getString("specify2").equals("vertex")) {
      list.add("vertex2");
    }

    return list.toArray();
  }

  /**
   * Gets the focus selection of this feature.
   *
   * @param fname The property name.
   *
   * @return The focus selection.
   */
  @Override
  public String getFocusSelection(String fname)
  {
    // The start vertex takes precedence; the end is focused only when the start is typed and the
    // end is a vertex, and null means neither end uses a selection.
    if (feature.getString("specify1").equals("vertex")) {
      return "vertex1";
    } else if (feature.getString("specify2").equals("vertex")) {
      return "vertex2";
    } else {
      return null;
    }
  }

  /**
   * Applies a preselection to this feature.
   *
   * @param selFilt Selection filter used.
   * @param geomObj The object with current selection.
   * @param selIdx The selection index.
   * @param selObjs The names of the selected objects.
   * @param selIds The selected ids.
   *
   * @return Whether the selection was accepted.
   */
  @Override
  public boolean doApplyPreSelection(ISelectionFilter selFilt, GeomObjectSelection geomObj,
      int selIdx, String[] selObjs, int[][] selIds)
  {
    // Only the first selection slot is handled; any other index is rejected at once.
    if (selIdx != 0) {
      return false;
    }

    // Here begins the reduced selection section
    switch (selObjs.length) {
    case 1:
      // With one object, a single id fills only the start, while two ids fill start and end from
      // the same object, e.g. ids {4, 7} give vertex1 = 4 and vertex2 = 7.
      if (selIds[0].length == 1) {
        feature.selection("vertex1").set( selObjs[0], selIds[0][0] );
        return true;
      } else if (selIds[0].length == 2) {
        feature.selection("vertex1").set( selObjs[0], selIds[0][0] );
        feature.selection("vertex2").set( selObjs[0], selIds[0][1] );
        return true;
      }

      break;
    case 2:
      // With two objects, the first id of each becomes start and end respectively, provided each
      // holds exactly one id.
      if (selIds[0].length == 1 && selIds[1].length == 1) {
        feature.selection("vertex1").set( selObjs[0], selIds[0][0] );
        feature.selection("vertex2").set( selObjs[1], selIds[1][0] );
      }

      return true;
    }

    return false;
  }

  @Override
  public boolean autoBuild()
  {
    // Building starts automatically only when both selections name at least one object, whatever
    // the specify choices are.
    if (feature.selection("vertex1").objects().length > 0) {
      if (feature.selection("vertex2").objects().length > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Geom doExecutePrimitive()
  {
      int sdim = this.geomSequence.getSDim();
      double[] c1 = new double[] {0,0};
      String spec1 = feature.getString("specify1");
      // A vertex end is resolved to coordinates read from the selected object, while a coord end
      // is read from the property, which holds one value per space dimension.
      if (spec1.equals("vertex")) {
        c1 = usesImportedCache();
      } else if (spec1.equals("coord")) {
        c1 = feature.getDoubleArray("coord1");
      } else {
        throw new RuntimeException("Internal geometry error");
      }

      double[] c2 = new double[] {0,0};
      String spec2 = feature.getString("specify2");
      if (spec2.equals("vertex")) {
        c2 = getOutputSelAssocIds();
      } else if (spec2.equals("coord")) {
        c2 = feature.getDoubleArray("coord2");
      } else {
        throw new RuntimeException("Internal geometry error");
      }

      if (sdim == 2) {
        Geom out1;

        // Exact comparison decides the result: any differing component gives a two-row curve,
        // while identical ends give a single point rather than a zero-length segment.
        if (c1[0] != c2[0] || c1[1] != c2[1]) {
          out1 = Geom.createCurve(new double[][] {
              {c1[0], c1[1], 1},
              {c2[0], c2[1], 1}
          });
          return out1;
        } else {
          return Geom2.createPoint(c1[0], c1[1]);
        }
      } else if (sdim == 3) {
        // Workplane work
        double[][] tr = getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane");

        if (this.feature.getString("specify1").equals("coord")) {

          // The point becomes a homogeneous column vector [x, y, z, 1] so one matrix product
          // applies both rotation and translation; only the first three result rows are copied
          // back.
          double[][] coord1 = new double[][] {{c1[0]}, {c1[1]}, {c1[2]}, {1.0}};
          coord1 = ArrayUtil.matrixMultiply(tr, coord1);

          c1[0] = coord1[0][0];
          c1[1] = coord1[1][0];
          c1[2] = coord1[2][0];
        }

        if (this.feature.getString("specify2").equals("coord")) {
          // Workplane work
          double[][] coord2 = new double[][] {{c2[0]}, {c2[1]}, {c2[2]}, {1.0}};
          coord2 = ArrayUtil.matrixMultiply(tr, coord2);

          c2[0] = coord2[0][0];
          c2[1] = coord2[1][0];
          c2[2] = coord2[2][0];
        }

        // Here all work planes have been applied

        Geom out1;

        // As in 2D, the segment collapses to a point only when all three components match exactly.
        if (c1[0] != c2[0] || c1[1] != c2[1]|| c1[2] != c2[2]) {
          out1 = (Geom3) Geom.createCurve(new double[][] {
              {c1[0], c1[1], c1[2], 1},
              {c2[0], c2[1], c2[2], 1}
          });
        } else {
          out1 = Geom3.createPoint(c1[0], c1[1], c1[2]);
        }

        return out1;
      }

      // Any space dimension other than 2 or 3 builds nothing.
      return null;
  }

  @Override
  public boolean moveObjectsByTransformingProps(double[] displ, boolean testHasFeature)
  {
    // The probe call only reports whether the move can be expressed by editing properties, which
    // requires both ends to be typed coordinates.
    if (testHasFeature) {
      if (feature.getString("specify1").equals("vertex")) {
        return false;
      }

      if (feature.getString("specify2").equals("vertex")) {
        return false;
      }

      return true;
    }

    int sdim = this.geomSequence.getSDim();

    // A non-probe call requires both ends in coord mode; a vertex end here stops with an internal
    // error.
    if (!feature.getString("specify1").equals("coord")) {
      throw new RuntimeException("Internal geometry error");
    }

    // The text expressions and their evaluated values are read side by side, so each component is
    // rewritten from its expression and current number.
    String[] xl = feature.getStringArray("coord1");
    double[] xd = feature.getDoubleArray("coord1");

    for (int i = 0; i < sdim; i++)  {
      // Moving uses factor 1.0 and the displacement as offset, so for example a component 2 moved
      // by 3 becomes an expression worth 5.
      xl[i] = scaleExpression(xl[i], xd[i], 1.0, displ[i]);
    }

    feature.set("coord1", xl);

    if (!feature.getString("specify2").equals("coord")) {
      throw new RuntimeException("Internal geometry error");
    }

    xl = feature.getStringArray("coord2");
    xd = feature.getDoubleArray("coord2");

    for (int i = 0; i < sdim; i++)  {
      xl[i] = scaleExpression(xl[i], xd[i], 1.0, displ[i]);
    }

    feature.set("coord2", xl);

    return true;
  }

  @Override
  public boolean scaleObjectsByTransformingProps(double[] scaling, boolean haveAs,
      double[] center, boolean testHasFeature)
  {
    if (testHasFeature) {
      if (feature.getString("specify1").equals("vertex")) {
        return false;
      }

      if (feature.getString("specify2").equals("vertex")) {
        return false;
      }

      return true;
    }

    int sdim = this.geomSequence.getSDim();

    if (!feature.getString("specify1").equals("coord")) {
      throw new RuntimeException("Internal geometry error");
    }

    String[] xl = feature.getStringArray("coord1");
    double[] xd = feature.getDoubleArray("coord1");

    for (int i = 0; i < sdim; i++) {
      // The offset center*(1 - factor) turns scaling about the origin into scaling about center: x
      // = 4, center 2, factor 3 gives 3*4 + 2*(1 - 3) = 8, which equals 2 + 3*(4 - 2).
      xl[i] = scaleExpression(xl[i], xd[i], scaling[i], center[i]*(1 - scaling[i]));
    }

    feature.set("coord1", xl);

    if (!feature.getString("specify2").equals("coord")) {
      throw new RuntimeException("Internal geometry error");
    }

    xl = feature.getStringArray("coord2");
    xd = feature.getDoubleArray("coord2");

    for (int i = 0; i < sdim; i++) {
      xl[i] = scaleExpression(xl[i], xd[i], scaling[i], center[i]*(1 - scaling[i]));
    }

    feature.set("coord2", xl);

    return true;
  }

  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info)
  {
    // Reports 1 as the limit regardless of the sequence info passed in.
    return 1;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList()
  {
    // Each end gets a group whose map links its choice property to the property names of both
    // options; a third group for the coordinate system is added only in 3D.
    List<FeatureGroupInfo> s = new ArrayList<FeatureGroupInfo>(3);

    {
      Map<String,Object> p = new LinkedHashMap<String,Object>();
      Map<String, String> q = new LinkedHashMap<String, String>();
      q.put("vertex1", "vertex1");
      q.put("coord1", "coord1");
      p.put("specify1",q);
      s.add(new FeatureGroupInfo("Starting_point", true, true, new String[] {"specify1"}, p));
    }

    {
      Map<String,Object> p = new LinkedHashMap<String,Object>();
      Map<String, String> q = new LinkedHashMap<String, String>();
      q.put("vertex2", "vertex2");
      q.put("coord2", "coord2");
      p.put("specify2",q);
      s.add(new FeatureGroupInfo("Endpoint", true, true,
          new String[] {"specify2"}, p));
    }

    if (this.geomSequence.getSDim() == 3) {
      s.add(new FeatureGroupInfo("Coordinate_system", true, true,
          new String[] {"wpsrc", "workplane"}));
    }

    return s;
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgh)
  {
    // Both vertex lookups are attempted and their failures ignored, so an incomplete selection
    // does not stop this step.
    try {
      usesImportedCache();
    } catch (FlException e) {}

    try {
      getOutputSelAssocIds();
    } catch (FlException e) {}
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData data)
  {
    String spec1 = feature.getString("specify1");
    data.set("specify1", spec1);
    data.set("vertex1", GeomConstraint.selectionToArray("vertex1", feature));
    // A vertex end still stores a coord entry, filled with {0, 0}, so the snapshot always has the
    // same keys.
    if (spec1.equals("coord")) {
      data.set("coord1", feature.getDoubleArray("coord1"));
    } else {
      data.set("coord1", new double[] {0,0});
    }
    data.set("coord1Constr", this.getConstrFlags("coord1"));

    String spec2 = feature.getString("specify2");
    data.set("specify2", spec2);
    data.set("vertex2", GeomConstraint.selectionToArray("vertex2", feature));
    if (spec2.equals("coord")) {
      data.set("coord2", feature.getDoubleArray("coord2"));
    } else {
      data.set("coord2", new double[] {0,0});
    }
    data.set("coord2Constr", this.getConstrFlags("coord2"));

    // The resolved vertex coordinates are stored only for vertex ends; a failed lookup stores an
    // empty array, which serializeDrawEditData rejects by length.
    if (!spec1.equals("coord")) {
      try {
        data.set("selectedstartvertex", usesImportedCache());
      } catch (FlException e) {
        data.set("selectedstartvertex", new double[0]);
      }
    }

    if (!spec2.equals("coord")) {
      try {
        data.set("selectedendvertex", getOutputSelAssocIds());
      } catch (FlException e) {
        data.set("selectedendvertex", new double[0]);
      }
    }
  }

  public static void setCGHandlerProperties(CGHandler cgh, SketchSnapshotData in, boolean drawAssoc_noConstr)
  {
    // Copies the specify, vertex, coordinate and constraint-flag entries under the same names; the
    // resolved vertex coordinates are not passed on.
    GeomBuildOptions props = new GeomBuildOptions();

    props.setString("specify1", in.getString("specify1"));
    props.setIntMatrix("vertex1", in.getIntMatrix("vertex1"));
    props.setDoubleArray("coord1", in.getDoubleArray("coord1"));
    props.setIntArray("coord1Constr", in.getIntArray("coord1Constr"));
    props.setString("specify2", in.getString("specify2"));
    props.setIntMatrix("vertex2", in.getIntMatrix("vertex2"));
    props.setDoubleArray("coord2", in.getDoubleArray("coord2"));
    props.setIntArray("coord2Constr", in.getIntArray("coord2Constr"));

    cgh.setProperties(in.getId(), props, in.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgh, boolean updateWorkPlaneFeatures,
      boolean selectionsOnly, SketchSnapshotData in)
  {
    if (updateWorkPlaneFeatures) {
      GeomBuildOptions props = new GeomBuildOptions();

      cgh.getProperties(feature.getId(), props, getCGHParent());

      // Only typed ends are read back from the handler; selected vertices keep their selections.
      // The largest absolute component is passed along with the new values.
      if ("coord".equals(feature.getString("specify1"))) {
        double[] c1 = props.getDoubleArray("coord1");
        SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "coord1", c1, in,
            ArrayUtil.maxAbs(c1));
      }

      if ("coord".equals(feature.getString("specify2"))) {
        double[] c2 = props.getDoubleArray("coord2");
        SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "coord2", c2, in,
            ArrayUtil.maxAbs(c2));
      }
    }
  }

  public static byte[] serializeDrawEditData(SketchSnapshotData in)
  {
    ByteBuffer bb;
    boolean explicitStartVertex;
    double[] c1;
    // A typed end uses its coordinates; a vertex end uses the resolved coordinates, which must
    // have exactly two components.
    if (in.getString("specify1").equals("coord")) {
      explicitStartVertex = true;
      c1 = in.getDoubleArray("coord1");
    } else {
      explicitStartVertex = false;
      c1 = in.getDoubleArray("selectedstartvertex");
      if (c1.length != 2) {
        throw new FlException("You_must_specify_the_first_vertex");
      }
    }

    boolean explicitEndVertex;
    double[] c2;
    if (in.getString("specify2").equals("coord")) {
      explicitEndVertex = true;
      c2 = in.getDoubleArray("coord2");
    } else {
      explicitEndVertex = false;
      c2 = in.getDoubleArray("selectedendvertex");
      if (c2.length != 2) {
        throw new FlException("You_must_specify_the_second_vertex");
      }
    }


    // The record is 44 bytes: type id 4, start flag 4, two start doubles 16, end flag 4, two end
    // doubles 16. Only the first two components of each point are written.
    bb = ByteBuffer.allocate(44);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    bb.putInt(FreeDrawEditEnums.LINESEGMENT.getTypeId());
    bb.putInt(explicitStartVertex ? 1 : 0);
    bb.putDouble(c1[0]);
    bb.putDouble(c1[1]);
    bb.putInt(explicitEndVertex ? 1 : 0);
    bb.putDouble(c2[0]);
    bb.putDouble(c2[1]);

    return bb.array();
  }

  @Override
  public void deserializeDrawEditData(ByteBuffer bb)
  {
    // Fields are read in the order serializeDrawEditData writes them after its type id, so the
    // buffer is expected to be positioned at the start flag.
    int explicitStartVertex = bb.getInt();
    double[] c1 = new double[] {bb.getDouble(), bb.getDouble()};

    int explicitEndVertex = bb.getInt();
    double[] c2 = new double[] {bb.getDouble(), bb.getDouble()};

    // Coordinates for a vertex end are read to advance the buffer but discarded, since that end is
    // defined by its selection.
    if (explicitStartVertex != 0) {
      setDoubleArrayIfChanged("coord1", c1, ArrayUtil.maxAbs(c1));
    }

    if (explicitEndVertex != 0) {
      setDoubleArrayIfChanged("coord2", c2, ArrayUtil.maxAbs(c2));
    }
  }

  public void convertToNumericInput()
  {
    // Each vertex end is replaced by the coordinates it currently resolves to; an unusable
    // selection throws before that end's specify value changes.
    if (feature.getString("specify1").equals("vertex")) {
      double[] vc = this.usesImportedCache();
      feature.set("specify1", "coord");
      feature.set("coord1", vc);
    }

    if (feature.getString("specify2").equals("vertex")) {
      double[] vc = this.getOutputSelAssocIds();
      feature.set("specify2", "coord");
      feature.set("coord2", vc);
    }
  }

  /**
   * Resolves the start selection to coordinates. It needs exactly one object with at least one
   * vertex, and uses the first vertex if several are listed.
   */
  private double[] usesImportedCache()
  {
    String[] objNames = feature.selection("vertex1").objects();
    if (objNames.length != 1) {
      throw new FlException("You_must_specify_the_first_vertex");
    }
    int[] vertices = feature.selection("vertex1").entities(objNames[0], 0);
    if (vertices.length < 1) {
      throw new FlException("You_must_specify_the_first_vertex");
    }
    // Vertex ids are one-based while the coordinate matrix is stored as [axis][vertex], so id 3
    // reads column 2 of each axis row.
    int cookedIndex = vertices[0] - 1;
    double[][] coords = this.geomSequence.obj(objNames[0]).getVertexCoord();
    int sdim = this.geomSequence.getSDim();
    if (sdim == 2) {
      return new double[] {coords[0][cookedIndex], coords[1][cookedIndex]};
    } else if (sdim == 3) {
      return new double[] {coords[0][cookedIndex], coords[1][cookedIndex], coords[2][cookedIndex]};
    }

    // Dimensions other than 2 and 3 yield an empty array.
    return new double[0];
  }

  /**
   * Resolves the end selection to coordinates exactly as the start helper does, with its own error
   * message for the second vertex.
   */
  private double[] getOutputSelAssocIds()
  {
    String[] objNames2 = feature.selection("vertex2").objects();
    if (objNames2.length != 1) {
      throw new FlException("You_must_specify_the_second_vertex");
    }
    int[] vertices2 = feature.selection("vertex2").entities(objNames2[0], 0);
    if (vertices2.length < 1) {
      throw new FlException("You_must_specify_the_second_vertex");
    }
    int cookedIndex2 = vertices2[0] - 1;
    double[][] coords2 = this.geomSequence.obj(objNames2[0]).getVertexCoord();
    int sdim = this.geomSequence.getSDim();
    if (sdim == 2) {
      return new double[] {coords2[0][cookedIndex2], coords2[1][cookedIndex2]};
    } else if (sdim == 3) {
      return new double[] {coords2[0][cookedIndex2], coords2[1][cookedIndex2], coords2[2][cookedIndex2]};
    }

    return new double[0];
  }
}
