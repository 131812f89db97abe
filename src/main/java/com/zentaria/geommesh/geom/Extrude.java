/*
 * Defines an extrude operation on 3D geometry, either from work-plane objects or from selected
 * faces. Its property set holds the levels (typed distances, or vertices to extrude to), the flags
 * for keeping input and cross-section faces, per-level scale, displacement and twist tables, and
 * hidden base IDs. The per-level tables are kept the same length as the level count for display.
 * Before execution, updateBaseIds rewrites "baseid" so it matches the current levels. doExecute
 * then copies everything into GeomBuildOptions for Geom3.extrude or extrudeFaces, and
 * setRenderBounds uses the same levels to draw the preview.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.MatrixSizeCheck;
import com.zentaria.nativeutil.properties.NonEmptyCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Extrude extends WorkPlaneOperation implements PropAnnotationInfo.TableInfo.TableDisplayPreparer, SideEffect {
  /**
   * Default row values, used to pad the scale, displacement and twist tables when rows are added.
   */
  private final String[] defaultScales = new String[] { "1", "1" };
  private final String[] defaultDisplacements = new String[] { "0", "0" };
  private final String defaultTwist = "0";
  
  public Extrude(String name) {
    super(name);
  }
  
  /**
   * Appends "#" to each header and, when unit systems are on, the length unit in parentheses, so
   * "Distances_X" becomes "Distances_X#(" + unit + ")". Headers are returned unchanged while
   * geomSequence is null.
   */
  private class UnitHeaders implements PropAnnotationInfo.TableInfo.HeaderProvider
  {
    String[] headers;
    
    UnitHeaders(String... headers)
    {
      this.headers = headers;
    }
    
    public String[] getHeaders()
    {
      if (Extrude.this.geomSequence == null) {
        return this.headers;
      }
      String unit = "#";
      if (Extrude.this.geomSequence.getUnitConverter().useUnitSystems()) {
        unit = unit + "(" + Extrude.this.geomSequence.getLengthUnit() + ")";
      }
      String[] result = new String[this.headers.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = (this.headers[i] + unit);
      }
      return result;
    }
  }
  
  /**
   * Always appends "#(" plus the angular unit plus ")". It reads geomSequence directly, so it
   * needs the sequence to be set.
   */
  private class AngularHeaders implements PropAnnotationInfo.TableInfo.HeaderProvider
  {
    String[] headers;
    
    AngularHeaders(String... headers)
    {
      this.headers = headers;
    }
    
    public String[] getHeaders()
    {
      String unit = "#(" + Extrude.this.geomSequence.getAngularUnit() + ")";
      String[] result = new String[this.headers.length];
      for (int i = 0; i < result.length; i++) {
        result[i] = (this.headers[i] + unit);
      }
      return result;
    }
  }
  
  /**
   * The distance table has six columns: 0 for distance, 1–2 for scale, 3–4 for displacement and 5
   * for twist. Only column 0 is shown and editable; the rest are linked and padded, and RowPadder
   * fills them.
   */
  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo si)
  {
    PropSet ps = super.createPropSet(si);
    
    // "distances" shows the distance and reverse properties, and "vertices" shows the vertex
    // selection, as registered below.
    ChoiceProp specify = new ChoiceProp("specify", "Specify", "distances", new String[] { "distances", "vertices" }, 
      new String[] { "Distances_from_plane", "Vertices_to_extrude_to" });
    
    VectorProp distance = new VectorProp("distance", "Distances", "1", new CheckList(new PropCheck[] { 
      new NonEmptyCheck(), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), si.uConv, 
      this.feature) }));
    PropAnnotationInfo.TableInfo taInfo = new PropAnnotationInfo.TableInfo(new String[] { "Distances" });
    taInfo.setHeaderProvider(new UnitHeaders(new String[] { "Distances_X", "", "", "", "", "" }));
    taInfo.setHeight(100).setColumnWidths(new int[] { 130, 0, 0, 0, 0, 0 }).
      setEditableColumns(new boolean[] { true, false, false, false, false, false }).
      setVisibleColumns(new boolean[] { true, false, false, false, false, false });
    
    taInfo.mapColumns("distance", new int[] { 0 })
      .mapColumns("scale", new int[] { 1, 2 })
      .mapColumns("displ", new int[] { 3, 4 })
      .mapColumns("twist", new int[] { 5 });
    
    taInfo.setColumnProps(new String[] { "distance", "scale", "displ", "twist" });
    taInfo.setPreparer(this);
    taInfo.buttons().addStandard().bind(distance, specify.getPropSet()).done();
    taInfo.setLinkedColumns(new boolean[] { false, true, true, true, true, true });
    taInfo.setPaddedColumns(new boolean[] { false, true, true, true, true, true });
    taInfo.setRowFiller(new RowPadder());
    distance.annotate().setTable(taInfo).getLabel().setText("");
    distance.annotate().hideLabel();
    // Editing distances triggers activate, which keeps base IDs in step with the level count.
    distance.addSideEffect(this);
    
    BooleanProp reverse = new BooleanProp("reverse", "Reverse_direction", false);
    
    GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
    SelectionProperty vertex = new SelectionProperty("vertex", "Vertices_to_extrude_to", filter);
    
    BooleanProp includeinput = new BooleanProp("includeinput", "Include_input_faces", true);
    
    BooleanProp crossfaces = new BooleanProp("crossfaces", "Keep_cross-sectional_faces", true);
    
    // Scales need at least one row of exactly two non-negative values. Each row is the xw and yw
    // scale at one level.
    DoubleMatrixProp scale = new DoubleMatrixProp("scale", "Scales", new String[][] { { "1", "1" } }, "1", 
      new CheckChain(new PropCheck[] { new MatrixSizeCheck(1, 2147483646, 2, 
      2), new NonNegativeCheck(), new UnitCheck(si.uConv, this.feature) }));
    
    PropAnnotationInfo.TableInfo tiScale = new PropAnnotationInfo.TableInfo(new String[] { "Scales_xw", "Scales_yw" });
    tiScale.setHeight(100);
    scale.annotate().setTable(tiScale).getLabel().setText("");
    
    // Same shape rule as scales, but values are checked as lengths.
    DoubleMatrixProp displ = new DoubleMatrixProp("displ", "Displacements", new String[][] { { "0", "0" } }, "0", 
      new CheckChain(new PropCheck[] { new MatrixSizeCheck(1, 2147483646, 2, 
      2), new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), si.uConv, this.feature) }));
    
    PropAnnotationInfo.TableInfo tiDispl = new PropAnnotationInfo.TableInfo(new String[] { "#Displacements_xw_X", "#Displacements_yw_X" });
    tiDispl.setHeaderProvider(new UnitHeaders(new String[] { "Displacements_xw_X", "Displacements_yw_X" }));
    tiDispl.setHeight(100);
    displ.annotate().setTable(tiDispl).hideLabel();
    displ.annotate().getLabel().setText("");
    
    VectorProp twist = new VectorProp("twist", "Twist_angles", new String[] { this.defaultTwist }, "0", 
      new CheckChain(new PropCheck[] { new RangeCheck(1, 2147483646, 
      new NonNegativeCheck()), 
      new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), si.uAngleConv, 
      this.feature) }));
    PropAnnotationInfo.TableInfo tiTwist = new PropAnnotationInfo.TableInfo(new String[] { "Twist_angles" });
    tiTwist.setHeaderProvider(new AngularHeaders(new String[] { "Twist_angles_X" }));
    tiTwist.setHeight(100);
    twist.annotate().setTable(tiTwist);
    twist.annotate().setTable(tiTwist).getLabel().setText("");
    
    ps.setCurrentGroupDescription("Distances");
    specify.registerProp("distances", distance);
    specify.registerProp("distances", reverse);
    specify.registerProp("vertices", vertex);
    ps.registerProp(specify);
    ps.registerProp(includeinput);
    ps.registerProp(crossfaces);
    
    ps.setCurrentGroupDescription("Scales");
    ps.registerProp(scale);
    
    ps.setCurrentGroupDescription("Displacements");
    ps.registerProp(displ);
    
    ps.setCurrentGroupDescription("Twist_angles");
    ps.registerProp(twist);
    
    // Hidden and rewritten by updateBaseIds; the default fits three entries.
    IntArrayProp baseid = new IntArrayProp("baseid", "Base IDs", new int[] { 0, 1, 2 });
    baseid.annotate().setHidden();
    ps.registerProp(baseid);
    
    return ps;
  }
  
  /**
   * Invalid values are ignored. An FlException from updateBaseIds, for example no work plane in
   * vertices mode, is swallowed so editing can go on.
   */
  @Override
  public void activate(Property source)
  {
    if (!source.isValid()) {
      return;
    }
    try {
      updateBaseIds();
    }
    catch (FlException e) {}
  }
  
  // Gives each layer and cross-section a base ID, reusing existing IDs; zero distances get 0.
  private void updateBaseIds()
  {
    // With fewer than two levels, "baseid" is left as it is.
    double[] all = getAllDistances();
    int m = all.length;
    if (m < 2) {
      return;
    }
    
    // Entries interleave cross-sections and layers: even index i is the cross-section at level
    // i/2, and odd indices are the layers between. For example, m = 3 gives n = 5.
    int n = 2 * m - 1;
    int[] allbaseids = this.feature.getIntArray("baseid");
    int k = allbaseids.length;
    int abid = ArrayUtil.max(allbaseids);
    int[] baseids = new int[n];
    int num = k;
    // The final cross-section keeps the old last ID. num is lowered so that old entry is not also
    // reused at an inner index. Example: levels {0,1,2} with old IDs {0,1,2} give last = 2 and num
    // = 2. The loop then gives 0 (zero level), 1 (reused), 3, 4, so the result is {0,1,3,4,2}.
    if (all[(m - 1)] == 0.0) {
      baseids[(n - 1)] = 0;
    } else if (allbaseids[(k - 1)] != 0) {
      baseids[(n - 1)] = allbaseids[(k - 1)];
      num--;
    } else {
      abid++;baseids[(n - 1)] = abid;
    }
    // Any entry without a reusable old ID takes the next ID above the previous maximum.
    for (int i = 0; i < n - 1; i++)
      if (((i & 0x1) == 0) && (all[(i / 2)] == 0.0))
      {
        baseids[i] = 0;
      } else if ((i < num) && (allbaseids[i] != 0)) {
        baseids[i] = allbaseids[i];
      } else { abid++;baseids[i] = abid;
      }
    this.feature.set("baseid", baseids);
  }
  
  @Override
  public String[] getInputPropNames()
  {
    String[] names = getInputPropNamesUsedInExecute();
    // In vertices mode the vertex selection is also an input.
    if (this.feature.getString("specify").equals("vertices")) {
      return FlStringUtil.addString(names, "vertex", names.length);
    }
    return names;
  }
  
  @Override
  protected Geom[] doExecute(Geom[] geomData, ArrayList<String> selNames, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags)
  {
    // Runs first so "baseid" matches the current distances before it is copied into opts.
    updateBaseIds();
    
    GeomBuildOptions opts = new GeomBuildOptions();
    ArrayList propNames = new ArrayList();
    propNames.add("workplane");
    propNames.add("extrudefrom");
    propNames.add("input");
    propNames.add("inputface");
    propNames.add("inputhandling");
    propNames.add("includeinput");
    propNames.add("crossfaces");
    propNames.add("specify");
    propNames.add("distance");
    propNames.add("vertex");
    propNames.add("twist");
    propNames.add("scale");
    propNames.add("displ");
    propNames.add("baseid");
    propNames.add("reverse");
    // Copies the listed properties as they are. The lines below then overwrite several of them
    // with converted forms: booleans become 1 or 0, distances a one-row matrix, scale and
    // displacement transposed tables, and twist radians.
    this.propSet.toProp(opts, propNames);
    
    opts.setString("inputhandling", this.feature.getString("inputhandling"));
    
    boolean includeinput = this.feature.getBoolean("includeinput");
    opts.setInt("includeinput", includeinput ? 1 : 0);
    opts.setInt("crossfaces", this.feature.getBoolean("crossfaces") ? 1 : 0);
    
    double[] dist = getDistances();
    // At least two levels are needed, counting the input faces. Excluding the input with one
    // distance fails here. A lone zero distance with input included passes here (1 + 1 = 2) but
    // fails the next check.
    if ((includeinput ? 1 : 0) + dist.length < 2) {
      throw new FlException("Extrude_distances_are_too_few");
    }
    if ((dist.length == 1) && (dist[0] == 0.0)) {
      throw new FlException("Extrude_distances_are_too_few");
    }
    opts.setDoubleMatrix("distance", new double[][] { dist });
    
    // Transposing gives two rows (xw, yw) with one column per level.
    opts.setDoubleMatrix("scale", ArrayUtil.transpose(this.feature
      .getDoubleMatrix("scale")));
    opts.setDoubleMatrix("displ", ArrayUtil.transpose(this.feature
      .getDoubleMatrix("displ")));
    double[] twist = this.feature.getDoubleArray("twist");
    for (int i = 0; i < twist.length; i++)
      twist[i] = this.geomSequence.getRadians(twist[i]);
    opts.setDoubleArray("twist", twist);
    
    if (this.feature.getString("extrudefrom").equals("faces")) {
      if (geomData.length > 0) {
        // checkInputsInWorkPlane fills one face-index array per input object. "faces" is reset
        // before each object so every extrudeFaces call sees only its own faces.
        int[][] selAssoc = new int[geomData.length][0];
        checkInputsInWorkPlane(geomData, selNames, selAssoc, opts);
        for (int i = 0; i < geomData.length; i++) {
          opts.setIntArray("faces", selAssoc[i]);
          geomData[i] = ((Geom3)geomData[i]).extrudeFaces(opts);
        }
      }
    } else {
      String name = this.feature.getString("workplane");
      checkObjectsInWorkPlane(selNames, name);
      
      // The named feature must be a WorkPlane; its matrix is passed as "wrkpln".
      WorkPlane wp = (WorkPlane)this.geomSequence.feature(name).getOperation();
      double[][] wpmat = wp.getWorkPlaneMatrix();
      opts.setDoubleMatrix("wrkpln", wpmat);
      
      for (int i = 0; i < geomData.length; i++) {
        geomData[i] = ((Geom3)geomData[i]).extrude(opts);
      }
    }
    return geomData;
  }
  
  /**
   * Resizes the scale, displacement and twist tables to the level count before the table is shown.
   * Exceptions are swallowed so display still works with invalid input.
   */
  public void preparePropertiesForTableDisplay() {
    try {
      String specify = this.feature.getString("specify");
      int n; int n0; if (specify.equals("distances")) {
        // Counts the raw string entries, so unevaluated expressions still make rows.
        n = this.feature.getPropValueInternal("distance").getStringArray().length;
      }
      else
      {
        double[] distance = getDistances();
        n = distance.length;
      }
      resizeStringMatrix(n, this.defaultDisplacements, "displ");
      resizeStringMatrix(n, this.defaultScales, "scale");
      String[] twist = this.feature.getStringArray("twist");
      // Truncates or pads with the last kept angle, or "0" if there is none. Example: {"10","20"}
      // with n = 4 becomes {"10","20","20","20"}.
      if (twist.length != n) {
        n0 = twist.length;
        String[] newTwist = new String[n];
        String lastAngle = "0";
        for (int i = 0; i < Math.min(n0, n); i++) {
          newTwist[i] = twist[i];
          lastAngle = twist[i];
        }
        for (int i = n0; i < n; i++)
          newTwist[i] = lastAngle;
        this.feature.set("twist", newTwist);
      }
    }
    catch (FlException e) {}
  }
  
  // Resizes a two-column matrix property to n rows, padding with the last valid row or the default.
  private void resizeStringMatrix(int n, String[] defaultValue, String prop)
  {
    // Copied rows keep their array objects. Example: {{"2","3"}} resized to 3 gives three rows
    // that all reference {"2","3"}. A row of the wrong length is copied but is not used as
    // padding.
    String[][] matrix = this.feature.getStringMatrix(prop);
    if (matrix.length != n) {
      int n0 = matrix.length;
      String[][] newMatrix = new String[n][2];
      for (int i = 0; i < Math.min(n0, n); i++) {
        newMatrix[i] = matrix[i];
        if ((matrix[i] == null) || (matrix[i].length != defaultValue.length)) continue; defaultValue = matrix[i];
      }
      for (int i = n0; i < n; i++)
        newMatrix[i] = defaultValue;
      this.feature.set(prop, newMatrix);
    }
  }
  
  @Override
  protected String getWorkPlanePropName() {
    return "extrudefrom";
  }
  
  @Override
  protected String getDisplayPropName() {
    return "Extrude_from";
  }
  
  @Override
  public String getFocusSelection(String prop) {
    // In distances mode "specify" has no selection to focus; other properties focus the first
    // input.
    if (prop.equals("specify")) {
      String specify = this.feature.getString("specify");
      return specify.equals("vertices") ? "vertex" : null;
    }
    String[] propNames = getInputPropNamesUsedInExecute();
    return propNames[0];
  }
  
  public double[] getDistances()
  {
    String method = this.feature.getString("specify");
    double[] ret; if (method.equals("distances")) {
      ret = this.feature.getDoubleArray("distance");
      // Reversing negates every typed distance.
      double dsign = this.feature.getBoolean("reverse") ? -1.0D : 1.0D;
      for (int i = 0; i < ret.length; i++) {
        ret[i] *= dsign;
      }
      return ret;
    }
    if (method.equals("vertices")) {
      String[] objects = this.feature.selection("vertex").objects();
      List<Double> dists = new ArrayList<>();
      // Column 0 of the matrix acts as the plane origin, and columns 1 and 2 are points in the
      // plane.
      double[][] wpmat = getSelectedWorkPlaneMatrix();
      if (wpmat == null) {
        throw new FlException("You_need_to_provide_input_entities");
      }
      double[] vec1 = { wpmat[0][1] - wpmat[0][0], wpmat[1][1] - wpmat[1][0], 
        wpmat[2][1] - wpmat[2][0] };
      double[] vec2 = { wpmat[0][2] - wpmat[0][0], wpmat[1][2] - wpmat[1][0], 
        wpmat[2][2] - wpmat[2][0] };
      // Unit normal of the work plane
      double[] z = ArrayUtil.cross(vec1, vec2);
      z = ArrayUtil.scale(z, 1.0D / ArrayUtil.norm(z));
      for (String obj : objects) {
        // Selected vertex entities are 1-based, hence the decrement before indexing the coordinate
        // columns. Each level is the signed distance from the origin along the normal.
        double[][] coordinate = this.geomSequence.obj(obj).getVertexCoord();
        for (int vertex : this.feature.selection("vertex").entities(obj, 0)) {
          vertex--;
          double[] v = { coordinate[0][vertex] - wpmat[0][0], 
            coordinate[1][vertex] - wpmat[1][0], 
            coordinate[2][vertex] - wpmat[2][0] };
          dists.add(Double.valueOf(ArrayUtil.dot(v, z)));
        }
      }
      // Levels are sorted ascending but reversed when all are zero or below, so they run away from
      // the plane. Example: {-3,-1} becomes {-1,-3}. An empty selection returns an empty array.
      if (dists.size() > 0) {
        Collections.sort(dists);
        if (Collections.max(dists).doubleValue() <= 0.0D)
          Collections.reverse(dists);
      }
      return dists.stream().mapToDouble(x -> x).toArray();
    }
    throw new FlException("Unknown method");
  }
  
  // Distances including the input faces at zero, inserted in order, when they are included.
  public double[] getAllDistances()
  {
    double[] ret = getDistances();
    List<Double> dists = Arrays.stream(ret).boxed().collect(Collectors.toList());
    // Returned unchanged when input faces are excluded or a zero level already exists. An empty
    // list gives {0}.
    if ((!this.feature.getBoolean("includeinput")) || (dists.contains(0.0D))) {
      return ret; }
    boolean ascending; if (ret.length == 0)
      return new double[] { 0.0D };
    if (ret.length == 1) {
      ascending = ret[0] > 0.0D;
    }
    else
    {
      // When all levels are zero or below, a flat list counts as descending; otherwise it counts
      // as ascending.
      double slope = ret[(ret.length - 1)] - ret[0];
      if (Collections.max(dists).doubleValue() <= 0.0D) {
        ascending = slope > 0.0D;
      }
      else
      {
        ascending = slope >= 0.0D;
      }
    }
    int k = ret.length;
    // Zero is inserted before the first level past the plane in the run direction. Examples: {1,2}
    // gives {0,1,2}, {-1,-2} gives {0,-1,-2}, and {-1,2} gives {-1,0,2}.
    for (int i = 0; i < ret.length; i++) {
      if (ascending ? ret[i] <= 0.0D : ret[i] >= 0.0D) continue;
      k = i; break;
    }
    dists.add(k, Double.valueOf(0.0D));
    return dists.stream().mapToDouble(x -> x.doubleValue()).toArray();
  }
  
  @Override
  public String[] getPropsAffectingRenderWorkPlane()
  {
    // The properties read by getAllDistances and by the work-plane choice; changing any of them
    // changes the preview.
    return new String[] { "extrudefrom", "workplane", "inputface", "input", 
      "distance", "reverse", "specify", "includeinput", "vertex" };
  }
  
  @Override
  protected void setRenderBounds(RenderWorkPlane aRenderWorkPlane, float[] bounds) {
    // With one level or none, nothing is drawn.
    double[] ret = getAllDistances();int n = ret.length;
    if (n <= 1) {
      return;
    }
    // The level distances come first, then the given bounds. Example: 3 levels and 4 bounds give 7
    // floats.
    float[] floatbounds = new float[n + bounds.length];
    for (int i = 0; i < n; i++)
      floatbounds[i] = ((float)ret[i]);
    for (int i = 0; i < bounds.length; i++)
      floatbounds[(n + i)] = bounds[i];
    aRenderWorkPlane.setOperation(RenderWorkPlane.WorkPlaneRenderOperation.EXTRUDE, floatbounds);
  }

  /**
   * Rows at or past the stored twist count have no stored per-level values, so they are rendered
   * with the default scale, displacement and twist.
   */
  private class RowPadder implements PropAnnotationInfo.TableInfo.PaddedRowFiller
  {
    RowPadder()
    {
    }
    
    public void fillPaddedRows(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues, List<String> renderedValues, Map<String, List<String>> otherRenderedStringValues, List<String[]> renderedValueArray, Map<String, List<String[]>> otherRenderedStringArrayValues)
    {
      List sc = otherRenderedStringArrayValues.get("scale");
      List dp = otherRenderedStringArrayValues.get("displ");
      List tw = otherRenderedStringValues.get("twist");
      PropValueContext twist = otherPropValues.get("twist");
      String[] t = twist.getStringArray();int n = renderedValues.size();
      for (int i = t.length; i < n; i++) {
        sc.set(i, Extrude.this.defaultScales);
        dp.set(i, Extrude.this.defaultDisplacements);
        tw.set(i, Extrude.this.defaultTwist);
      }
    }
  }
}
