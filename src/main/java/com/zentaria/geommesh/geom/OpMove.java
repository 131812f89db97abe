/*
 * Translates input geometries by one or more displacement vectors. The vectors are given either
 * per axis or as differences between one old position (a single vertex or a coordinate) and one or
 * more new positions (selected vertices or coordinate lists). computeDisplacements turns the
 * feature's properties into a spatialDim by n matrix and maps 3D input from the work plane through
 * getInputWorkPlaneTransformation. doExecute transposes that matrix and passes it to move on each
 * input, collecting every returned geometry. fillInputCoordinates evens out component lengths, and
 * the snapshot and CGHandler methods copy properties and selections between the feature,
 * SketchSnapshotData and a CGHandler.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomTask;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.nativeutil.runnable.progress.TaskContext;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OpMove extends GeomTransformFeature {

  public OpMove(String operationID) { super(operationID); }

  /**
   * Indexed by axis and appended to "displ" and "newpos" to name the per-component properties,
   * such as "displx".
   */
  private static final String[] axisNameSuffix = new String[] { "x", "y", "z" };


  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet props = super.createPropSet(seqInfo);

    final int sdim = seqInfo.sdim;

    // The choice decides whether the per-axis displacement properties or the old/new position
    // properties are active, keyed by "displ" and "pos".
    ChoiceProp specify = new ChoiceProp("specify", "Specify", "displ",
      new String[] { "displ", "pos" }, new String[] { "Displacement_vector", "Positions" });

    // One checker instance is shared by every displ component and by every newpos coordinate
    // component registered below.
    CheckChain displChecker = new CheckChain(new PropCheck[] { new NonNegativeCheck(),
      new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature) });
    displChecker.setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });

    // Each axis gets its own list property; computeDisplacements reads entry j across all axes as
    // displacement vector j.
    for (int i = 0; i < sdim; i++) {
      VectorProp displ = new VectorProp("displ" + axisNameSuffix[i], axisNameSuffix[i], "0", displChecker);
      displ.annotate().descriptions().add(new CoordDescriptionProp(i, this.feature, ""));
      if (sdim == 2)
        specify.registerProp("displ", createConstraintProp(displ, 1, false));
      specify.registerProp("displ", displ);
    }

    ChoiceProp oldPos = new ChoiceProp("oldpos", "Old_position", "vertex",
      new String[] { "vertex", "coord" }, new String[] { "Vertex", "Coordinates" });

    // Single selection keeps the old position to one vertex; computeDisplacements still checks
    // that exactly one object is selected.
    GeomObjectSelectionFilter oldposVertexFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
    oldposVertexFilter.setSingleSelection(true);

    oldPos.registerProp("vertex", new SelectionProperty("oldposvertex", "Vertex_to_move", oldposVertexFilter));

    CheckChain coordChecker = new CheckChain(new PropCheck[] { new DynamicCoordProp(seqInfo.sdim, getDynamicCoordNames(), new NonNegativeCheck()),
      new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature) });
    coordChecker.setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });

    oldPos.registerProp("coord", new VectorProp("oldposcoord", "Coordinates", ArrayUtil.filled(seqInfo.sdim, 0.0D), coordChecker));

    ChoiceProp newPos = new ChoiceProp("newpos", "New_position", "vertices", new String[] { "vertices", "coord" }, new String[] { "Vertices", "Coordinates" });
    // Unlike the old-position filter, this one is not restricted to a single selection, so several
    // vertices yield several displacements.
    GeomObjectSelectionFilter newposVertexFilter = new GeomObjectSelectionFilter(this.geomSequence, new int[1], false);
    newPos.registerProp("vertices", new SelectionProperty("newposvertices", "Vertices_to_move_to", newposVertexFilter));

    for (int i = 0; i < sdim; i++) {
      VectorProp newposProperty = new VectorProp("newpos" + axisNameSuffix[i], axisNameSuffix[i], "0", displChecker);
      newposProperty.annotate().descriptions().add(new CoordDescriptionProp(i, this.feature, ""));
      newPos.registerProp("coord", newposProperty);
    }

    specify.registerProp("pos", oldPos);
    specify.registerProp("pos", newPos);

    props.registerProp(specify);

    // The same class also serves the copy operation, which turns on the inherited "keep" property.
    GeomOperationID.ID operationId = GeomOperationID.ID.fromId(getID());
    if (operationId.equals(GeomOperationID.ID.COPY))
      props.getProperty("keep").set("on");

    return props;
  }

  /**
   * Rows of the result are axes and columns are displacement vectors. Every row must end up with
   * the same length, or an FlException is thrown at the end.
   */
  private double[][] computeDisplacements() {
    int outputLength = 0;
    double[][] displacements = new double[this.spatialDim][];

    if (this.feature.getString("specify").equals("displ")) {
      for (int i = 0; i < this.spatialDim; i++) {
        displacements[i] = this.feature.getDoubleArray("displ" + axisNameSuffix[i]);
        outputLength = Math.max(outputLength, displacements[i].length);
      }
      fillInputCoordinates(displacements, outputLength);

      if (spatialDim == 3) {
        // Displacements are vectors: homogeneous coordinate 0 ignores the translation part
        double[][] t = getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane");
        double[][] tmp = new double[this.spatialDim + 1][];
        System.arraycopy(displacements, 0, tmp, 0, this.spatialDim);
        tmp[this.spatialDim] = ArrayUtil.filled(outputLength, 0.0);
        // Only the first spatialDim rows of the product are kept; the homogeneous row is dropped.
        tmp = ArrayUtil.multiply(t, tmp);
        for (int i = 0; i < this.spatialDim; i++)
          displacements[i] = tmp[i];
      }
    } else if (this.feature.getString("specify").equals("pos")) {
      double[] oldPos = new double[this.spatialDim];

      if (this.feature.getString("oldpos").equals("vertex")) {
        String[] oldposObjects = this.feature.selection("oldposvertex").objects();
        if (oldposObjects.length != 1)
          throw new FlException("You_must_specify_a_vertex_for_the_old_position");
        // Selection entity numbers are one-based, so 1 is subtracted to index the vertex
        // coordinate columns; only the first entity of the single object is used.
        int oldPosIdx = this.feature.selection("oldposvertex").entities(oldposObjects[0], 0)[0] - 1;

        double[][] vc = this.geomSequence.obj(oldposObjects[0]).getVertexCoord();
        for (int j = 0; j < this.spatialDim; j++)
          oldPos[j] = vc[j][oldPosIdx];

      } else if (this.feature.getString("oldpos").equals("coord")) {
        oldPos = this.feature.getDoubleArray("oldposcoord");

        if (this.spatialDim == 3) {
          double[][] t = getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane");
          // Homogeneous coordinate 1 marks a point, so the translation part of the work-plane
          // transformation applies, unlike the displacement vectors above.
          double[][] pos = { { oldPos[0] }, { oldPos[1] }, { oldPos[2] }, { 1.0D } };
          pos = ArrayUtil.multiply(t, pos);
          oldPos[0] = pos[0][0];
          oldPos[1] = pos[1][0];
          oldPos[2] = pos[2][0];
        }
      } else {
        throw new RuntimeException("Internal geometry error");
      }

      double[][] newPos = new double[this.spatialDim][];
      if (this.feature.getString("newpos").equals("vertices")) {
        String[] newposVertexObjects = this.feature.selection("newposvertices").objects();
        int noObj = newposVertexObjects.length;
        if (noObj == 0)
          throw new FlException("You_must_specify_a_vertex_for_the_new_position");
        // Entity ids are gathered per object first so the total count can size newPos before the
        // coordinates are copied.
        int[][] allIds = new int[noObj][];
        outputLength = 0;
        for (int j = 0; j < noObj; j++) {
          allIds[j] = this.feature.selection("newposvertices").entities(newposVertexObjects[j], 0);
          outputLength += allIds[j].length;
        }
        // Columns follow selection order: objects with 2 and 1 selected vertices give outputLength
        // 3, with columns 0 and 1 from the first object and column 2 from the second.
        newPos = new double[this.spatialDim][outputLength];
        int k = 0;
        for (int m = 0; m < noObj; m++) {
          double[][] vc = this.geomSequence.obj(newposVertexObjects[m]).getVertexCoord();
          for (int n = 0; n < allIds[m].length; n++) {
            for (int p = 0; p < this.spatialDim; p++)
              newPos[p][k] = vc[p][allIds[m][n] - 1];
            k++;
          }
        }
      } else if (this.feature.getString("newpos").equals("coord")) {
        for (int j = 0; j < this.spatialDim; j++) {
          newPos[j] = this.feature.getDoubleArray("newpos" + axisNameSuffix[j]);
          outputLength = Math.max(outputLength, newPos[j].length);
        }
        fillInputCoordinates(newPos, outputLength);

        if (this.spatialDim == 3) {
          double[][] t = getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane");
          double[][] tmp = new double[this.spatialDim + 1][];
          System.arraycopy(newPos, 0, tmp, 0, this.spatialDim);
          // New coordinates are points, so the homogeneous row is 1 here, not 0 as for
          // displacement vectors.
          tmp[this.spatialDim] = ArrayUtil.filled(outputLength, 1.0);
          tmp = ArrayUtil.multiply(t, tmp);
          for (int i = 0; i < this.spatialDim; i++)
            newPos[i] = tmp[i];
        }
      } else {
        throw new RuntimeException("Internal geometry error");
      }

      // Each column is newPos minus the single oldPos; for example old (1, 1) and new (3, 1) and
      // (1, 4) give displacements (2, 0) and (0, 3).
      for (int i = 0; i < this.spatialDim; i++) {
        displacements[i] = new double[outputLength];
        for (int j = 0; j < outputLength; j++)
          displacements[i][j] = newPos[i][j] - oldPos[i];
      }
    }

    if (!ArrayUtil.isRectangular(displacements))
      throw new FlException("Illegal_input_displacement_matrix");

    return displacements;
  }

  @Override
  public Geom[] doExecute(final Geom[] inputGeoms, final ArrayList<String> objectTags, final ArrayList<Integer> inputCounts, final ArrayList<String> outputTags) {
    final ArrayList<Geom> geoms = new ArrayList();
    // After transposing, each row is one displacement vector of length spatialDim; for example 2
    // inputs, 3 displacements and 2D give 12 progress parts.
    final double[][] displacements = ArrayUtil.transpose(computeDisplacements());
    final int nProgressParts = inputGeoms.length * displacements.length * displacements[0].length;
    TaskContext callBack = new TaskContext(getTrueOperationId(), nProgressParts, true);
    (new com.zentaria.nativemph.geom.GeomTask(callBack) {
      protected void compute() {
        for (Geom geom : inputGeoms) {
          // move may return several geometries; all are appended in input order.
          Geom[] finalGeoms = geom.move(displacements, null, callBack);
          for (Geom g : finalGeoms)
            geoms.add(g);
        }
      }
    }).run();
    return geoms.<Geom>toArray(new Geom[geoms.size()]);
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssoc, List<GeomFeatureList> inputList) {
    // Output association is delegated to createPrimAssoc with the given inputs.
    return createPrimAssoc(outputGeoms, inputAssoc, inputList);
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List<FeatureGroupInfo> groupInfoList = new ArrayList();

    groupInfoList.add(getSnapshotForFeature());

    // The outer map ties "specify" to an ordered map from each dependent property name to the
    // choice value that activates it.
    LinkedHashMap specifyProps = new LinkedHashMap();
    LinkedHashMap<String, String> displProps = new LinkedHashMap();
    int sDim = this.geomSequence.getSDim();
    for (int i = 0; i < sDim; i++)
      displProps.put("displ" + axisNameSuffix[i], "displ");
    displProps.put("oldpos", "oldpos");
    displProps.put("newpos", "newpos");
    specifyProps.put("specify", displProps);
    groupInfoList.add(new FeatureGroupInfo("Displacement", true, true, new String[] { "specify" }, specifyProps));
    return groupInfoList;
  }

  @Override
  protected void finalizeGeoms(Geom[] geoms) {}

  @Override
  public boolean moveObjectsByTransformingProps(double[] offset, boolean snapshotDataAvailable) {
    // Position-based moves cannot absorb an offset through properties, so false is returned and
    // nothing changes.
    if (this.feature.getString("specify").equals("pos"))
      return false;

    if (!snapshotDataAvailable) {
      int sDim = this.geomSequence.getSDim();
      for (int i = 0; i < sDim; i++) {
        String propName = "displ" + axisNameSuffix[i];
        // Each displacement component is passed to scaleProperty with factor 1.0 and the matching
        // offset component.
        scaleProperty(propName, 1.0D, offset[i]);
      }
      return true;
    }
    // When snapshot data is available, true is returned without touching the properties.
    return true;
  }


  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgHandler) {
    // Only reads the two vertex selections; the returned values are not used.
    this.feature.selection("oldposvertex");
    this.feature.selection("newposvertices");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData data) {
    double[][] displ;
    try {
      // If the displacements cannot be computed, empty rows are stored so the rest of the snapshot
      // is still collected.
      displ = computeDisplacements();
    } catch (FlException e) {
      displ = new double[this.spatialDim][];
    }
    data.set("displ", displ);
    data.set("specify", this.feature.getString("specify"));
    data.set("oldpos", this.feature.getString("oldpos"));
    data.set("oldposvertex", GeomConstraint.selectionToArray("oldposvertex", this.feature));
    data.set("oldposcoord", this.feature.getDoubleArray("oldposcoord"));
    data.set("newpos", this.feature.getString("newpos"));
    data.set("newposvertices", GeomConstraint.selectionToArray("newposvertices", this.feature));
    int outputLength = 0;
    double[][] newPos = new double[this.spatialDim][];
    // newposcoord is stored as the raw per-axis lists padded by fillInputCoordinates, without the
    // work-plane transformation.
    for (int i = 0; i < this.spatialDim; i++) {
      newPos[i] = this.feature.getDoubleArray("newpos" + axisNameSuffix[i]);
      outputLength = Math.max(outputLength, newPos[i].length);
    }
    fillInputCoordinates(newPos, outputLength);
    data.set("newposcoord", newPos);
    String propName;
    for (int d = 0; d < this.spatialDim; d++) {
      propName = "displ" + axisNameSuffix[d];
      data.set(propName + "Constr", getConstrFlag(propName));
    }
    data.set("input", GeomConstraint.objSelectionToArray(this.feature.selection("input"), this.feature.tag()));
  }

  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData data, boolean selOnly) {
    GeomBuildOptions createOptions = new GeomBuildOptions();
    createOptions.setString("specify", data.getString("specify"));
    createOptions.setString("oldpos", data.getString("oldpos"));
    createOptions.setIntMatrix("oldposvertex", data.getIntMatrix("oldposvertex"));
    createOptions.setDoubleArray("oldposcoord", data.getDoubleArray("oldposcoord"));
    createOptions.setString("newpos", data.getString("newpos"));
    createOptions.setIntMatrix("newposvertices", data.getIntMatrix("newposvertices"));
    // Only the x and y components are passed to the handler
    for (int i = 0; i < 2; i++)
      createOptions.setDoubleArray("newpos" + axisNameSuffix[i], data.getDoubleMatrix("newposcoord")[i]);
    // Displacement rows and their constraint flags are passed for x and y only, like the
    // new-position coordinates above.
    for (int i = 0; i < 2; i++) {
      String propName = "displ" + axisNameSuffix[i];
      createOptions.setDoubleArray(propName, data.getDoubleMatrix("displ")[i]);
      createOptions.putInt(propName + "Constr", data.getInt(propName + "Constr"));
    }
    createOptions.setIntMatrix("input", data.getIntMatrix("input"));
    cgHandler.setFeatureProperties(data.getId(), createOptions, data.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean updateInputSelections, boolean updateOutputs, SketchSnapshotData snapshotData) {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getFeatureProperties(this.feature.getId(), buildOptions, getCGHParent());

    if (updateInputSelections) {
      String specify = this.feature.getString("specify");
      // One common maximum over all axes is passed for every component; for example x (1, -4) and
      // y (2) give 4.
      if ("displ".equals(specify)) {
        double maxLength = 0.0D;
        for (int i = 0; i < this.spatialDim; i++)
          maxLength = Math.max(ArrayUtil.maxAbs(buildOptions.getDoubleArray("displ" + axisNameSuffix[i])), maxLength);
        for (int i = 0; i < this.spatialDim; i++) {
          String propName = "displ" + axisNameSuffix[i];
          SketchPropUtil.setDoubleArrayWithOnOff(this.feature, propName, buildOptions.getDoubleArray(propName), false, snapshotData, maxLength);
        }
      }
    }

    // Selections are refreshed in every mode; the vertex selections receive updateInputSelections
    // themselves.
    GeomConstraint.assocUpdateObjSelection(buildOptions.getSelection("input"), this.feature, "input", snapshotData);
    GeomConstraint.updateSelection(buildOptions, "oldposvertex", updateInputSelections, this.feature, snapshotData);
    GeomConstraint.updateSelection(buildOptions, "newposvertices", updateInputSelections, this.feature, snapshotData);
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData snapshotData) {
    GeomBuildOptions buildOptions = new GeomBuildOptions();
    cgHandler.getFeatureProperties(this.feature.getId(), buildOptions, getCGHParent());
    GeomConstraint.updateSnapshotSelection(buildOptions, "input", snapshotData);
    GeomConstraint.updateSnapshotSelection(buildOptions, "oldposvertex", snapshotData);
    GeomConstraint.updateSnapshotSelection(buildOptions, "newposvertices", snapshotData);
  }

  @Override
  public String[] getInputPropNames() {
    FlStringList propNames = new FlStringList(new String[] { "input" });

    if (this.feature.getString("specify").equals("pos")) {

      if (this.feature.getString("oldpos").equals("vertex"))
        propNames.add("oldposvertex");

      if (this.feature.getString("newpos").equals("vertices"))
        propNames.add("newposvertices");
    }

    return propNames.toArray();
  }

  @Override
  public String[] getInputPropNamesUsedInExecute() { return new String[] { "input" }; }

  // Pads empty components with zeros and repeats short components cyclically up to outputLength
  public void fillInputCoordinates(double[][] displ, int outputLength) {
    // Empty components become zeros, components already at outputLength are kept, and shorter ones
    // are repeated cyclically.
    for (int i = 0; i < this.spatialDim; i++) {
      if (displ[i].length == 0) {
        displ[i] = new double[outputLength];

      } else if (displ[i].length < outputLength) {

        // A shorter component is accepted only if its length is at most outputLength / 2 (integer
        // division): for outputLength 4, (a, b) becomes (a, b, a, b) but a length of 3 throws, and
        // for outputLength 5, (a, b) becomes (a, b, a, b, a).
        if (displ[i].length > outputLength / 2)
          throw new FlException("Incompatible_lengths_of_displacement_vectors");
        double[] tmp = displ[i];
        displ[i] = new double[outputLength];
        for (int j = 0; j < outputLength; j++)
          displ[i][j] = tmp[j % tmp.length];
      }
    }
  }
}
