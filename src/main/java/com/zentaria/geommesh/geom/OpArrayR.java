/*
 * Copies input geometry objects into a linear, rectangular or three-dimensional array of
 * translated copies, one per grid position, spaced by the displacement vector. createPropSet
 * offers a single size in 1D and, in higher dimensions, a type choice holding either a linear size
 * or a per-axis full size. doExecute reads these back, computes offsets with x varying fastest,
 * runs the copying as a native task and tags each copy by its grid indices. createOutputAssoc maps
 * new copies onto those of an earlier build by clamping indices, or onto their inputs.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.geom.GeomTask;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.MinValueCheck2;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.ScalarIntProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.nativeutil.runnable.progress.TaskContext;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpArrayR extends GeomTransformFeature
{
  public OpArrayR(String tag)
  {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo p)
  {
    PropSet ps = super.createPropSet(p);

    int sdim = p.sdim;

    CheckList sizeCheck = new CheckList();
    sizeCheck.add(new MinValueCheck2(0));

    sizeCheck.add(new UnitCheck(p.uConv, this.feature));

    ScalarIntProp size = new ScalarIntProp(false, "size", "Size", 1, sizeCheck);

    // In 1D only the scalar size exists; higher dimensions keep a hidden legacy int-array size and
    // put the sizes that are actually used under the type choice.
    if (sdim == 1) {
      ps.registerProp(size);
    }
    else {
      String linear = "Linear";
      String full = sdim == 2 ? "Rectangular" : "Three-dimensional";

      // The same listener is attached to the legacy size, the full size, the linear size and the
      // type choice, so it sees a change to any of them.
      SizeSyncListener sizeSync = new SizeSyncListener(this.feature, linear.toLowerCase(Locale.ENGLISH), full.toLowerCase(Locale.ENGLISH));

      CheckList arraySizeCheck = new CheckList();
      arraySizeCheck.add(new RangeCheck(1, sdim, new MinValueCheck2(0)));

      arraySizeCheck.add(new UnitCheck(p.uConv, this.feature));

      // Defaults to a 1 by 1 or 1 by 1 by 1 array, a single copy with zero offset.
      int[] defaultSize = sdim == 2 ? new int[] { 1, 1 } : new int[] { 1, 1, 1 };

      IntArrayProp fullSize = new IntArrayProp("size", "Size", defaultSize, arraySizeCheck);

      fullSize.annotate().legacy().hidden();

      fullSize.addSideEffect(sizeSync);

      ps.registerProp(fullSize);

      ChoiceProp type = new ChoiceProp("type", "Array_type", full.toLowerCase(Locale.ENGLISH), new String[] { linear.toLowerCase(Locale.ENGLISH), full.toLowerCase(Locale.ENGLISH) }, new String[] { linear, full });

      CheckList fullSizeCheck = new CheckList();

      fullSizeCheck.add(new DynamicCoordProp(sdim, getDynamicCoordNames("X_size"), new MinValueCheck2(0)));

      fullSizeCheck.add(new UnitCheck(p.uConv, this.feature));
      // The allowed values are tied to the work plane source and work plane properties.
      fullSizeCheck.setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });

      IntArrayProp fullSizeProp = new IntArrayProp("fullsize", "Full_size", defaultSize, fullSizeCheck);

      fullSizeProp.annotate().coordinateLayout();
      fullSizeProp.addSideEffect(sizeSync);

      type.registerProp(full.toLowerCase(Locale.ENGLISH), fullSizeProp);

      // Reuses sizeCheck, so linearsize has the same minimum-value and unit checks as the 1D size.
      size = new ScalarIntProp(false, "linearsize", "Size", 1, sizeCheck);

      fullSizeProp.annotate().coordinateLayout();
      size.addSideEffect(sizeSync);

      type.registerProp(linear.toLowerCase(Locale.ENGLISH), size);

      type.addSideEffect(sizeSync);

      ps.registerProp(type);
    }

    Property displ = new VectorProp("displ", "Displacement", ArrayUtil.filled(sdim, 0.0D),
        new CheckChain(new PropCheck[] { new DynamicCoordProp(sdim, getDynamicCoordNames(), new NonNegativeCheck()),
            new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), p.uConv, this.feature) }));
    displ.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });

    // Only 2D gets a constraint property for the displacement, and it is registered ahead of displ
    // itself.
    if (sdim == 2) {
      Property constr = createConstraintProp(displ, 2, true);
      ps.registerProp(constr);
    }

    ps.registerProp(displ);

    return ps;
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType()
  {
    return GeometryOperation.KeepType.NO;
  }

  @Override
  public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> inputObTags, ArrayList<Integer> inputAssocIds, ArrayList<String> outGeomTags)
  {
    int sdim = this.geomSequence.getSDim();

    double[] displ = this.feature.getDoubleArray("displ");
    int[] size = new int[sdim];

    // In 1D the type property is not read, since it is registered only when sdim is 2 or 3.
    boolean linear = (sdim == 1) || (this.feature.getString("type").equals("linear"));

    if (sdim == 1)
      size[0] = this.feature.getInt("size");
    else if (linear) {
      size[0] = this.feature.getInt("linearsize");
      // A linear array pads the other axes with 1, so sy and sz below are 1 and N equals the
      // linear size.
      for (int i = 1; i < sdim; i++)
        size[i] = 1;
    }
    else {
      size = this.feature.getIntArray("fullsize");
    }

    int sx = size[0];

    int sy = sdim < 2 ? 1 : size[1];

    int sz = sdim < 3 ? 1 : size[2];

    // Copies per input: a 3 by 2 rectangular array gives N = 6.
    int N = sx * sy * sz;

    // With no inputs nothing is built and no tags are added.
    if ((inputGeoms == null) || (inputGeoms.length == 0)) {
      return new Geom[0];
    }
    final double[][] coords = new double[N][sdim];

    int rowIndex;
    // Linear copies step along the whole displacement vector: size 3 with displ (2, 1) gives
    // offsets (0,0), (2,1), (4,2).
    if (linear) {
      for (int iarr = 0; iarr < sx; iarr++) {
        for (int j = 0; j < sdim; j++)
          coords[iarr][j] = (iarr * displ[j]);
      }
    }
    else if (sdim == 2)
    {
      // Rows run along x first: sx = 2, sy = 2 and displ (1, 3) give (0,0), (1,0), (0,3), (1,3).
      rowIndex = 0;
      for (int iarr = 0; iarr < sy; iarr++) {
        for (int rr = 0; rr < sx; rr++) {
          coords[rowIndex][0] = (rr * displ[0]);
          coords[rowIndex][1] = (iarr * displ[1]);
          rowIndex++;
        }
      }
    }
    else if (sdim == 3)
    {
      // Same order in 3D: x fastest, then y, then z.
      rowIndex = 0;
      for (int iarr = 0; iarr < sz; iarr++) {
        for (int rr = 0; rr < sy; rr++) {
          for (int rrr = 0; rrr < sx; rrr++) {
            coords[rowIndex][0] = (rrr * displ[0]);
            coords[rowIndex][1] = (rr * displ[1]);
            coords[rowIndex][2] = (iarr * displ[2]);
            rowIndex++;
          }
        }
      }
    }

    final int nInputs = inputGeoms.length;

    final ArrayList out = new ArrayList(nInputs * N);

    // Progress is sized to one unit per copy over all inputs.
    TaskContext ctx = new TaskContext(getTrueOperationId(), nInputs * N, true);

    com.zentaria.nativemph.geom.GeomTask task = new com.zentaria.nativemph.geom.GeomTask(ctx) {
      protected void execute() {
        double[][] q = null;
        // Only in 3D is a work plane transformation passed; in 1D and 2D q stays null.
        if (sdim == 3) {
          q = OpArrayR.getInputWorkPlaneTransformation(OpArrayR.this.feature, "workplanesrc", "workplane");
        }

        // Copies are appended input by input, so out holds the copies of the first input, then
        // those of the second, and so on.
        for (Geom geom : inputGeoms) {
          Geom[] result = geom.createArrayCopies(coords, q, ctx);

          for (Geom g : result) {
            out.add(g);
          }
        }
      }
    };
    task.run();

    // Tags follow the same nesting as the offsets, with the input outermost and x innermost,
    // giving nInputs times N tags.
    for (int i = 1; i <= nInputs; i++) {
      for (int k = 1; k <= sz; k++) {
        for (int j = 1; j <= sy; j++) {
          for (int iarr = 1; iarr <= sx; iarr++) {
            String name = buildTagName(sdim, iarr, j, k, nInputs, i, linear);
            outGeomTags.add(name);
          }
        }
      }
    }

    return (Geom[])out.toArray(new Geom[out.size()]);
  }

  /**
   * With tag arr1, copy (2,1) of the first of two inputs in a rectangular 2D array gives
   * arr1(2,1,1); copy 3 of a single input in a linear array gives arr1(3).
   */
  private String buildTagName(int sdim, int iarr, int j, int k, int nInputs, int ind, boolean linear)
  {
    String name = this.feature.tag() + "(" + iarr;

    if (!linear) {
      if (sdim >= 2) {
        name = name + "," + j;
      }
      if (sdim == 3)
        name = name + "," + k;
    }
    if (nInputs > 1) {
      name = name + "," + ind;
    }
    name = name + ")";
    return name;
  }

  // Parses the comma-separated indices inside the last parentheses of a tag, e.g. "arr1(2,3)"
  private static int[] parseTrailingIndices(String tag)
  {
    if (!tag.endsWith(")")) {
      return null;
    }
    int n = tag.length();
    if (n < 2) {
      return null;
    }
    // Character code 40 is '(', searched for from just before the closing parenthesis; arr1()
    // yields null because its empty content fails to parse, as does any part that is not a number.
    int ibr = tag.lastIndexOf(40, n - 2);
    if (ibr < 0) {
      return null;
    }
    String[] parts = tag.substring(ibr + 1, n - 1).split(",");
    int[] vals = new int[parts.length];
    try {
      for (int i = 0; i < parts.length; i++)
        vals[i] = Integer.parseInt(parts[i]);
    } catch (NumberFormatException e) {
      return null;
    }

    return vals;
  }

  /**
   * Associates the copies through the new geometry manager and through the matching feature of
   * each parent feature list, then stores inputOutAssocIds as the feature's extra ids; that store
   * comes after the association passes, so those passes read the extra ids kept from before this
   * call.
   */
  @Override
  public int[][] createOutputAssoc(Geom[] outGeoms, int[][] inputOutAssocIds, List<GeomFeatureList> parentFeatureList)
  {
    int[][] assocIds = buildOutputAssocIds(outGeoms);

    GeomManager outGm = this.geomSequence.geomManagerNative().getGeomManagerNewVersion();
    assocArrayGeometry(outGeoms, assocIds, inputOutAssocIds, outGm, this.feature);

    for (GeomFeatureList gl : parentFeatureList) {
      assocArrayGeometry(outGeoms, assocIds, inputOutAssocIds, gl.getGeomManager(), gl.getCorrespondingFeature(this.feature));
    }

    outGm.registerInputAssocIds(inputOutAssocIds);

    this.feature.setExtraAssocIDs(inputOutAssocIds);

    return assocIds;
  }

  /**
   * When the feature has extra ids, each new copy is matched to a copy of that earlier build;
   * otherwise each copy is associated with its own input.
   */
  private void assocArrayGeometry(Geom[] outGeoms, int[][] trimAssocIds, int[][] inputOutAssocIds, GeomManager outGm, GeomFeature feat)
  {
    int[][] extraIds = feat != null ? feat.getExtraAssocIDs() : null;
    if (extraIds != null) {
      GeomObjectList geomObjects = feat.getGeom();

      // Gathers the earlier build's object ids, stopping at the first object without ids.
      ArrayList allIds = new ArrayList();
      for (int i = 0; i < geomObjects.size(); i++) {
        int[] ids = geomObjects.get(i).getAssocID();
        if (ids == null) {
          break;
        }
        allIds.add(ids);
      }

      int[][] subAssocIds = (int[][])allIds.toArray(new int[0][]);

      int[] origIndex = null;
      if (subAssocIds.length - 1 >= 0) {
        // The last collected tag carries the earlier array's highest indices, which are its
        // dimensions: arr1(3,2) gives {3, 2}; with several earlier inputs, the trailing input
        // index is dropped.
        origIndex = parseTrailingIndices(geomObjects.get(subAssocIds.length - 1).tag());

        if (extraIds.length > 1) {
          origIndex = ArrayUtil.subArray(origIndex, 0, origIndex.length - 1);
        }
      }
      else {
        // With no earlier ids, origIndex {0} makes origDim 0, and for a one-dimensional new array
        // every entry of deterAssoc then becomes -1.
        origIndex = new int[1];
      }

      int[] dstDim = null;
      if (this.geomSequence.getSDim() == 1)
        dstDim = new int[] { this.feature.getInt("size") };
      else if (this.feature.getString("type").equals("linear"))
        dstDim = new int[] { this.feature.getInt("linearsize") };
      else {
        dstDim = this.feature.getIntArray("fullsize");
      }
      int origDim = ArrayUtil.product(origIndex);

      int newDim = ArrayUtil.product(dstDim);
      int[] deterAssoc = new int[newDim];

      // The maximum equals the product only when at most one axis exceeds 1, so both arrays are
      // handled as lines: old size 3 and new size 5 give {0, 1, 2, 2, 2}.
      if ((ArrayUtil.max(origIndex) == origDim) && (ArrayUtil.max(dstDim) == newDim)) {
        int minDim = Math.min(origDim, newDim);
        for (int i = 0; i < minDim; i++)
          deterAssoc[i] = i;
        for (int i = minDim; i < newDim; i++)
          deterAssoc[i] = (minDim - 1);
      }
      else
      {
        // Map each position of the new array to the nearest position of the previous array
        int nx = dstDim[0];
        int ny = dstDim.length > 1 ? dstDim[1] : 1;
        int nz = dstDim.length > 2 ? dstDim[2] : 1;
        int ox = origIndex[0];
        int oy = origIndex.length > 1 ? origIndex[1] : 1;
        int oz = origIndex.length > 2 ? origIndex[2] : 1;

        // Each new grid index is clamped to the old extent and flattened with x fastest: old 2 by
        // 2 and new 3 by 2 give {0, 1, 1, 2, 3, 3}.
        int k = 0;
        for (int ia1 = 1; ia1 <= nz; ia1++) {
          int a1z = (Math.min(ia1, oz) - 1) * oy;
          for (int ia2 = 1; ia2 <= ny; ia2++) {
            int rowOffset = (a1z + Math.min(ia2, oy) - 1) * ox;
            for (int ia3 = 1; ia3 <= nx; ia3++)
              deterAssoc[(k++)] = (rowOffset + Math.min(ia3, ox) - 1);
          }
        }
      }
      outGm.assocFromPreviousBuild(trimAssocIds, inputOutAssocIds, subAssocIds, extraIds, deterAssoc, outGeoms);
    }
    else
    {
      // Outputs are split evenly among the inputs: 2 inputs and 6 outputs give 3 copies each, with
      // outputs 0 to 2 from input 0 and 3 to 5 from input 1; the first copy of each input uses
      // mode 0 and the rest use mode 2.
      if (inputOutAssocIds.length <= 0)
        return;
      int noarr = outGeoms.length / inputOutAssocIds.length;
      int ii = 0;
      for (int i = 0; i < inputOutAssocIds.length; i++)
        for (int j = 0; j < noarr; ii++)
        {
          int[][] inDetermined = { trimAssocIds[ii] };
          int[][] orig = { inputOutAssocIds[i] };
          outGm.assocObjects(new Geom[] { outGeoms[ii] }, inDetermined, orig, j == 0 ? 0 : 2);

          j++;
        }
    }
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List groups = new ArrayList();
    groups.add(getSnapshotForFeature());
    // Shows the type choice when sdim exceeds 1, otherwise the 1D size.
    groups.add(new FeatureGroupInfo("Size", true, true, new String[] { this.geomSequence.getSDim() > 1 ? "type" : "size" }));

    groups.add(new FeatureGroupInfo("Displacement", true, true, new String[] { "displ" }));

    return groups;
  }

  /**
   * Empty override, so no finalization step runs on the copies here.
   */
  @Override
  protected void finalizeGeoms(Geom[] outGeoms)
  {
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler handler) {
    this.feature.selection("input");
  }

  /**
   * Writes the keys that setCGHandlerProperties reads back.
   */
  @Override
  public void collectSnapshotData(SketchSnapshotData dataHolder)
  {
    dataHolder.set("input", GeomConstraint.objSelectionToArray(this.feature.selection("input"), this.feature.tag()));

    dataHolder.set("displ", this.feature.getDoubleArray("displ"));

    boolean linear = this.feature.getString("type").equals("linear");

    dataHolder.set("linear", linear);

    // A linear array is stored with size {linearsize, 1}.
    int[] size = linear ? new int[] { this.feature.getInt("linearsize"), 1 } : this.feature.getIntArray("fullsize");

    dataHolder.set("size", size);

    dataHolder.set("displConstr", getConstrFlags("displ"));
  }

  public static void setCGHandlerProperties(CGHandler handler, SketchSnapshotData dataHolder, boolean artificial)
  {
    GeomBuildOptions opts = new GeomBuildOptions();

    opts.setIntMatrix("input", dataHolder.getIntMatrix("input"));

    opts.setDoubleArray("displ", dataHolder.getDoubleArray("displ"));

    // The boolean is passed to the handler as 1 or 0.
    opts.setInt("linear", dataHolder.getBoolean("linear") ? 1 : 0);

    opts.setIntArray("size", dataHolder.getIntArray("size"));

    opts.setIntArray("displConstr", dataHolder.getIntArray("displConstr"));

    handler.setProperties(dataHolder.getId(), opts, dataHolder.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler handler, boolean isSketchUpdate, boolean autoSetupAllowed, SketchSnapshotData informationHolder)
  {
    GeomBuildOptions opts = new GeomBuildOptions();
    handler.getProperties(this.feature.getId(), opts, getCGHParent());

    GeomConstraint.assocUpdateObjSelection(opts.getIntMatrix("input"), this.feature, "input", informationHolder);

    // The input selection is always refreshed; the displacement is taken from the handler only on
    // sketch updates and only where it is unconstrained, with its largest absolute component
    // passed along.
    if (isSketchUpdate) {
      double[] displ = opts.getDoubleArray("displ");

      SketchPropUtil.setDoubleArrayIfUnconstrained(this.feature, "displ", displ, informationHolder, ArrayUtil.maxAbs(displ));
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler handler, SketchSnapshotData informationHolder)
  {
    GeomBuildOptions opts = new GeomBuildOptions();
    handler.getProperties(this.feature.getId(), opts, getCGHParent());

    GeomConstraint.updateSnapshotSelection(opts, "input", informationHolder);
  }

  @Override
  public String getSingleObjectName() {
    return null;
  }
}
