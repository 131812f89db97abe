/*
 * Adapts a mesh either to a solver solution or, when the solution property is "none", to a size or
 * metric expression evaluated on a local model. For a 3D import sequence, buildMesh first rethrows
 * any earlier problem that covers the affected faces. The "modify" method then makes one direct
 * library run, fed by interpolateMesh and adaptFromSolution. Other methods call adaptToSolution
 * once and then run refinement passes through runAdaptStep. The local model is rebuilt by
 * fillMeshParams and rebuildImportSequence, and buildMesh reuses it only while the stored mesh
 * checksum and update condition still match. Event handlers bump "solupdatenum" when the
 * referenced solution is touched, move that handler when the solution property changes, and mark
 * the feature for rebuild on geometry unit changes.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.data.Primitives;
import com.zentaria.model.data.events.NAMED_EVENT;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomInfo;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshProblemFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SOLVER_MODE;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.dbimodel.SolverSequenceList;
import com.zentaria.model.dbimodel.Study;
import com.zentaria.model.dbimodel.XMeshNative;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.InterpolationMatrix;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropertyBinding;
import com.zentaria.nativeutil.runnable.ProgressMonitor;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.cluster.ClusterUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeshAdapt extends SolutionDependentOperation
{
  /**
   * Shared by every instance and returned unchanged by getSelectionSpec.
   */
  final static MeshOperation.SelectionSpec defaultSpec = new MeshOperation.SelectionSpec(
    new int[]{1, 2, 3},
    new int[]{1, 2, 3});

  public MeshAdapt(MeshOperationID.ID id) {
    super(id);
  }

  @Override
  public String getDescription() {
    return "Adapt";
  }

  @Override
  public PropSet createPropSet(MeshFeature f, IUnitConverter u, int sDim) {
    PropSet propSet = new PropSet("meshadaptprop", "Mesh_adapt_properties");
    // The property set holds only the error-estimate properties, which are registered for the
    // given space dimension.
    MeshPropertyFactory.registerErrorEstimateProps(f, sDim, propSet);
    return propSet;
  }

  @Override
  public void addEventHandlers(EventManagerWrapper man, MeshSequence sequence, MeshFeature feature) {
    super.addEventHandlers(man, sequence, feature);
    // Only a referenced solver sequence has solution info to watch; "none" means no sequence is
    // referenced.
    if (!"none".equals(feature.getString("solution"))) {
      man.addTouchedEventHandler(
        ((SolverSequence) feature.getPropertyReference("solution")).getSolutioninfo(),
        "solutionTouched",
        feature,
        MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
    }

    // Fires when "solution" is reassigned, so handleEvent can move the touch handler to the new
    // sequence.
    man.addPropertyEventHandler(feature, "solutionChanged", feature,
      MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[]{"solution"});

    man.addNamedEventHandler(feature.getSequence().getGeom(),
      "geomUnitChanged", feature, NAMED_EVENT.REFRESH_GEOM_UNIT_CONVERTER,
      MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[]{});
  }

  @Override
  public void handleEvent(EventWrapper event) {
    super.handleEvent(event);
    String tag = event.getTag();
    if ("solutionTouched".equals(tag)) {
      Model m = feature.getModel();
      if (m != null) {
          // Touches that arrive while the cluster reinitializes are dropped without bumping the
          // counter.
          if (m.isClusterReinitializing())
          {
              return;
          }
      }
      SolverSequence solutionSeq = (SolverSequence) feature.getPropertyReference("solution");

      // A stale reference that resolves to null is reset to "none" instead of being counted.
      if (solutionSeq == null)
        feature.set("solution", "none");
      // While the solver is RUNNING, touches are not counted.
      if (solutionSeq != null &&
          solutionSeq.getSolverMode() != SOLVER_MODE.RUNNING) {
          if (shouldIgnoreSolutionChange(event, solutionSeq, sequence)) {
            return;
          }
        // Each accepted touch increments this feature property by one, for example 4 to 5.
        feature.set("solupdatenum", feature.getInt("solupdatenum") + 1);
      }
    }
    else if ("solutionChanged".equals(tag))
    {
      EventManagerWrapper em =
        new EventManagerWrapper(feature);
      // Old and new values are the referenced solver sequences, and either one is null when
      // switching from or to "none".
      SolverSequence oldSolutionSeq =
        (SolverSequence) event.getOldPropertyValue();
      if (oldSolutionSeq != null)
        em.removeTouchedEventHandler(
          oldSolutionSeq.getSolutioninfo(),
          "solutionTouched", feature,
          MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);

      SolverSequence newSolutionSeq =
        (SolverSequence) event.getNewPropertyValue();
      if (newSolutionSeq != null)
        em.addTouchedEventHandler(newSolutionSeq.getSolutioninfo(),
                                  "solutionTouched", feature,
                                  MetaModelUtil.META_EVENT_INFO.MODIFY_VOLATILE);
    }
    // This is a separate check rather than an else branch, so it runs after the solution tags have
    // been handled.
    if ("geomUnitChanged".equals(tag))
    {
        feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
        // The local model built for the old unit is released together with the operation.
        disposeOperation();
    }
  }
  
  /**
   * Returns true only in one case: the solution's study is the same object as the sequence's
   * adaption study, the event's new value is a String, and an active "Adaption" child is found.
   * Features are scanned in order, up to and including the one whose tag equals that string, or
   * all of them if no tag matches. For example, with features s1, s2, s3 and new value "s2", the
   * children of s1 and s2 are checked and s3 is skipped.
   */
  static boolean shouldIgnoreSolutionChange(EventWrapper event, SolverSequence solutionSeq, MeshSequence sequence) {
      Study st = solutionSeq.getStudyFeature();
      Study adaptionStudy = sequence.getAdaptionStudy();
      if (adaptionStudy == null || st != adaptionStudy) {
          return false;
      }
      if (event.getNewValue() instanceof String) {
          String newVal = (String)event.getNewValue();
          // We have an adaption study and a new value that is a string
          // now we need to check if we are the target of the change
          for (PropFeature propFeat : solutionSeq.feature()) {
              for (PropFeature propChild : propFeat.getFeature()) {
                  if (propChild.isActive() && propChild.getOperationID().equals("Adaption")) {
                      // We have an adaption child we must ignore the bump
                      return true;
                  }
              }
              if (propFeat.tag().equals(newVal)) {
                  break;
              }
          }
          //We want to include the update if we are not the target of the change;
      }

      return false;
  }

  @Override
  protected Mesh buildMesh(MeshBuildData args, MeshSizing sizing, boolean initial) {
    Mesh mesh = args.mesh;

    // Because this is set true here, the later no-solution check in the refinement branch depends
    // only on whether a solution exists.
    needsRebuild = true;

    // For a 3D import sequence, this collects every face the adaptation can touch, so that an
    // earlier face problem on any of them stops the build.
    if (sDim > 2 && sequence.isImportSequence()) {
      Set<Integer> faces = new HashSet<Integer>();
      if (feature.selection().isGeom()) {
        // A geometry-level selection covers all faces, numbered 1 to nFaces.
        int nFaces = getNEntities2()[2];
        for (int i = nFaces; i > 0; --i) {
          faces.add(i);
        }
      } else {
        GeomInfo gi = sequence.infoCurrent();
        for (int face : feature.selection().entities(2)) {
          faces.add(face);
        }
        int[][] ad = gi.getAdjMesh(3, 2);
        for (int vol : feature.selection().entities(3)) {
          // The volume-to-face table is indexed from zero, hence vol - 1.
          for (int face : ad[vol - 1]) {
            faces.add(face);
          }
        }
        ad = gi.getAdjMesh(2, 2);
        // Iterating over a snapshot lets adjacent faces be added during the loop, and limits the
        // growth to one ring of neighbours around the faces collected so far.
        for (Integer face : faces.toArray(new Integer[0])) {
          for (int adjacentFace : ad[face]) {
            faces.add(adjacentFace);
          }
        }
        ad = gi.getAdjMesh(1, 2);
        for (int edge : feature.selection().entities(1)) {
          for (int face : ad[edge]) {
            faces.add(face);
          }
        }
      }
      MeshProblemFeature problem = findPreviousFaceProblem(faces);
      if (problem != null) {
          // The earlier problem's own exception is rethrown, so no adaptation is attempted.
          throw ((MeshProblemOperation)problem.getOperation()).createException();
      }
    }

    // p is the share of progress left for the refinement passes; it drops to 0.9 when
    // computeSizeExpression takes the first 0.1.
    double p = 1;
    String exprType = feature.getString("exprtype");
    // One-dimensional meshes always use "regular", and a metric expression always forces "modify".
    String method = "regular";
    if (sDim > 1)
      method = feature.getString("method");

    if (exprType.equals("metric"))
      method = "modify";

    boolean errorExpr = exprType.equals("error");

    String solution = feature.getString("solution");

    if ("none".equals(solution) && errorExpr)
      throw new FlException("No_solution_data_available");

    MeshLog outL = new MeshLog();
    // All library properties except "errorexpr" are copied into the output log.
    propSet.toLibProp(outL, new String[]{"errorexpr"});

    saveSelection(outL, mesh);
    int adapeDim = resolveDim(feature);
    outL.putInts("adapedim", new int[]{adapeDim});

    MeshLog resL = new MeshLog();

    // Only a size expression with the modify method tries the constant-size shortcut below.
    boolean updateLibModel = "size".equals(exprType) && "modify".equals(method);
    boolean constSize = false;
    double csize = 0;

    SolverSequence solutionSeq = (SolverSequence) feature
        .getPropertyReference("solution");
    boolean updatedModel = false;
    // With no solution selected, the size field is computed on the local model, and that model's
    // solver sequence stands in for the solution.
    if ("none".equals(solution)) {
      double update = feature.getDouble("updatecondition");
      double oldUpdate = getUpdateCondition();
      long oldChecksum = getMeshChecksum();

      // The local model is kept only while the mesh tag still equals the stored checksum and the
      // update condition is unchanged.
      if (oldChecksum != mesh.getTag() || update != oldUpdate) {
        releaseLocalModel();
      }
      if (updateLibModel) {
        try { 
          String expressionCStr = feature.getString("sizeexpr");
          IUnitConverter u = feature.getModel().modelNode(feature.model()).getStoredConverter();

          // An evaluation that fails is caught and ignored, leaving constSize false, so the
          // expression is handled by computeSizeExpression instead.
          ParamEvaluator.Value[] arr = feature.getParamDatabaseForEval().evaluate(null, expressionCStr, u, feature.scopeDot());

          if (arr.length == 1) {
              // A single value is rescaled to geometry units; for example, 0.5 with a scale factor
              // of 2 gives csize 0.25.
              csize = arr[0].getValue() /
              sequence.getGeom().geomScaleFactor();
            
            constSize = true;
          }
        } catch (FlException e) {
        }

        // The negated comparison also rejects NaN, not just zero and negative sizes.
        if (constSize && !(csize > 0))
          throw new FlException("Negative_or_zero_mesh_element_size_not_allowed").addParameterPair("Value", csize);
      }
      if (!constSize) {
        p = 0.9;
        ProgressMonitor.start("Adapting_mesh", 0, 0.1, new String[0],
          "Adapt", "", 0.0, false, "", false, false);
        try {
          computeSizeExpression(outL, args);
        } finally {
          ProgressMonitor.finish();
        }
      }
      // Both values are stored after the size field is computed, so the next build can decide
      // whether the local model is still valid.
      solutionSeq = getSolverSequence();
      updatedModel = true;
      setMeshChecksum(mesh.getTag());
      setUpdateCondition(update);
    } else {
      // With a real solution selected, any local model left from an earlier "none" build is
      // released.
      releaseLocalModel();
    }

    // When checkSelectionMesh reports true, the selection mesh is checked as well and the input
    // mesh is returned unadapted, with its imported cache tag reset to 0.
    if (checkSelectionMesh(mesh)) {
      checkSelectionMesh(mesh.getSelectionMesh());
      feature.setCacheTagImported(0);
      return mesh;
    }
    final Mesh targetMesh = mesh;
    // Any method other than "modify" refines in passes, using the solution's Xmesh.
    if (!"modify".equals(method)) {
      if (needsRebuild && ((solutionSeq == null) || solutionSeq.getSolution() == null)) {
        throw new FlException("No_solution_data_available");
      }
      MeshSolutionUtil.writeRefineMethod(outL, feature);
      
      final MeshLog inL = new MeshLog();
      adapeDim = resolveDim(feature);
      inL.putInts("adapedim", new int[]{adapeDim});

      // timeadapt is a transient attribute; when it is unset, -1 is sent, and any positive value
      // switches to the "gp" pattern with gporder 2.
      Integer timeadap_ = (Integer) feature.getNode().dGet("timeadapt");
      int timeadap = -1;
      if (timeadap_ != null)
        timeadap = timeadap_;

      inL.putDouble("timeadap", timeadap);
      if (timeadap > 0) {
        inL.putString("pattern", "gp");
        inL.putInt("gporder", 2);
      }
      // The one-element array lets the lambda hand back the Xmesh chosen by adaptToSolution.
      final Xmesh[] xmesh = new Xmesh[1];
      final SolverSequence fsolutionSeq = solutionSeq;
      ModelInternalUtil.clusterRootOnlyOperation("Error",
          () -> adaptToSolution(fsolutionSeq, targetMesh, outL, inL, xmesh));

      // We have the solution mesh;
      int start = 0, stop = 1, refparam;
      MeshSolutionUtil.writeRefineMethod(inL, feature);
      // refparam is the number of passes; for example, maxrefinement 3 gives 3 passes, or 6 with
      // "longest" when sDim is above 1.
      if (sDim == 1) {
        refparam = (int) Math.round(feature.getDouble("maxrefinement"));
      } else {
        if (feature.getString("method").equals("longest"))
          refparam = (int) Math.round(feature.getDouble("maxrefinement") *2.0);
        else
          refparam = (int) Math.round(feature.getDouble("maxrefinement"));
      }

      if (errorExpr) {
        // Only one refinement pass; the maximum refinement is passed on
        // to the library instead.
        int maxrefi = refparam;
        // In error mode, the library receives the full refinement limit and a single pass is run.
        refparam = 1;
        outL.putNumber("maxrefinement", maxrefi);
      }
      // After the first pass this holds the meshed domains; each later pass sets an entry to 1
      // wherever its own result is nonzero.
      changedDomains = null;
      for (int i = start; i < refparam; ++i) {
        // Each pass takes a third of the remaining share. With p 0.9 the passes start at 0.1, 0.4
        // and 0.6 and span 0.3, 0.2 and about 0.133.
        ProgressMonitor.start("Adapting_mesh", 1 - p, p / 3, new String[0],
          "Adapt", "", 0.0, false, "", false, false);
        p -= p / 3;
        try
        {
          Mesh[] meshArr = new Mesh[]
          {
            mesh
          };
          // elfrac is a transient attribute that runAdaptStep updates after each pass; a missing
          // value, or one at or below -1, is sent as -1.
          Double elfrac = (Double) feature.getNode().dGet("elfrac");
          if ((elfrac != null) && (elfrac > -1)) {
            outL.putDouble("elfrac", elfrac);
          }
          else {
            outL.putDouble("elfrac", -1.0);
          }
          boolean adapted;
          adapted = runAdaptStep(inL, outL, exprType, xmesh[0], meshArr);
          // A pass that adapts nothing on any node ends the loop early.
          if (!adapted) {
            break;
          } else {
            Mesh res = meshArr[0];
            mesh = res;
            Geom geom = null;
            // Import sequences have no geometry, so the library runs with a null Geom.
            if (!sequence.isImportSequence())
              geom = args.geom.getGeom();
            mesh = MeshLibRunner.run(mesh, geom, outL, resL,
              MeshLibOperation.ITERATIVE).getMesh();

            int[][] md = resL.getIntMatrix("mesheddom");
            if (changedDomains == null) {
              setChangedDomains(md);
            } else {
              for (int x = 0; x < md.length; ++x) {
                for (int y = 0; y < md[x].length; ++y) {
                  if (md[x][y] != 0)
                    changedDomains[x][y] = 1;
                }
              }
            }
          }
        }
        finally
        {
          ProgressMonitor.finish();
        }
      }
    } else {
      // When the local model was not built in this call, the mesh and interpolation matrix are
      // taken from the selected solution.
      if (!updatedModel) {
        MeshLog outLL = new MeshLog();
        int adapeDimm = resolveDim(feature);
        outLL.putInts("adapedim", new int[]{adapeDimm});

        interpolateMesh(outLL, outL, solutionSeq);
      }
      
      // Coarsening is switched off unless it is allowed or the expression is a metric.
      if (!feature.getBoolean("allowcoarsening") &&
          !feature.getString("exprtype").equals("metric"))
        outL.putInt("nocoarsen", 1);
      else
        outL.putDouble("maxcoarsening", feature.getDouble("maxcoarsening"));

      outL.putDouble("maxrefinement", feature.getDouble("maxrefinement"));

      Geom geom = null;
      if (!sequence.isImportSequence())
        geom = args.geom.getGeom();

      setSizeField(outL);
      
      // A constant size evaluated earlier goes to the library directly instead of a size field.
      if (constSize)
        outL.putNumber("constantsize", csize);

      mesh = MeshLibRunner.run(mesh, geom, outL, resL, MeshLibOperation.DIRECT).getMesh();

      setChangedDomains(resL.getIntMatrix("mesheddom"));
    }
    // The result's tag is recorded as the imported cache tag, which the other paths set to 0.
    feature.setCacheTagImported(mesh.getTag());
    return mesh;
  }

  /**
   * A metric gives sizefield 0, and error, size or any other type gives 1.
   */
  private void setSizeField(MeshLog outL) {
    String exprType = feature.getString("exprtype");
    if (exprType.equals("error"))
      outL.putInt("sizefield", 1);
    else
      outL.putInt("sizefield", exprType.equals("metric") ? 0 : 1);
  }

  private void interpolateMesh(final MeshLog inL, final MeshLog outL, final SolverSequence solutionSeq) {
    // One-element arrays carry the lambda's results out of the cluster operation.
    final Mesh[] m = new Mesh[]{new Mesh()};
    final InterpolationMatrix[] mat = new InterpolationMatrix[]{new InterpolationMatrix()};
    final boolean[] noMesh = new boolean[]{true};
    ModelInternalUtil.clusterRootOnlyOperation(
        "No_solution_data_available", () -> {
          adaptFromSolution(inL, outL, solutionSeq);
          m[0] = outL.get("mesh");
          mat[0] = outL.getMatrix("interpolationmatrix");
          outL.remove("mesh");
          outL.remove("interpolationmatrix");
          noMesh[0] = false;
        });
    // The mesh and matrix are synchronised from node 0.
    ClusterUtil.sync(m[0], 0);
    ClusterUtil.sync(mat[0], 0);
    // Where the lambda did not complete, noMesh stays true and the synchronised values are stored
    // in outL. On the node where it completed, both entries were removed from outL.
    if (noMesh[0]) {
      outL.put("mesh", m[0]);
      outL.put("interpolationmatrix", mat[0]);
    }
  }

  private void adaptFromSolution(MeshLog inL, MeshLog outL, SolverSequence solutionSeq) {
    // A missing solution, or a solution without an Xmesh, raises the same
    // "No_solution_data_available" error.
    if (solutionSeq == null || solutionSeq.getSolution() == null)
      throw new FlException("No_solution_data_available");
    String exprType = feature.getString("exprtype");

    boolean errorExpr = exprType.equals("error");

    XMeshNative xmeshNative = solutionSeq.getXmesh();
    if (xmeshNative == null)
      throw new FlException("No_solution_data_available");
    Xmesh xmesh = xmeshNative.getXmesh();
    int meshsolnumber = 0;
    GeomSequence geomSeq = sequence.getGeom();
    int geomsolnumber = MeshSolutionUtil.findSolutionIndex(xmesh, geomSeq.tag(),
                                          geomSeq.getSDim());
    // Geometry indices from findSolutionIndex are 1-based, while the name array is 0-based.
    String solGeomName = xmesh.getGeomNames()[geomsolnumber - 1];
    Mesh mesh = xmesh.getMesh(geomsolnumber, meshsolnumber);


    MeshLog solL = new MeshLog();
    solL.putString("geom", solGeomName);
    solL.put("u", solutionSeq.getSolution());
    solL.putDouble("geomnum", geomsolnumber);
    int adapeDim = resolveDim(feature);
    solL.putInts("adapedim", new int[]{adapeDim});

    // Error mode estimates on the solution mesh with refine set to 0 and an empty interpolation
    // matrix; size and metric modes evaluate expressions in the mesh frame.
    if (errorExpr) {
      MeshSolutionUtil.writeErrorEstimator(inL, feature, geomsolnumber);
      solL.putInt("refine", 0);
      outL.put("interpolationmatrix", new InterpolationMatrix());
      xmesh.adaptMesh(inL, outL, solL);
    } else {
      solL.put("frame", new String[]{"mesh"});
      String[] expression;
      if (exprType.equals("metric")) {
        String[][] sexpr = feature.getStringMatrix("metric");
        expression = flattenUpperTriangle(sexpr);
        }
      else {
        expression = new String[]{feature.getString("sizeexpr")};
      }

      applySizeExpression(feature, solL, expression, solutionSeq,
                          xmesh, mesh, outL);
    }
  }

  /**
   * Reads the square matrix diagonal by diagonal, starting with the main diagonal, giving
   * dim(dim+1)/2 entries. A 3x3 matrix yields m00, m11, m22, m01, m12, m02, and a 2x2 matrix
   * yields m00, m11, m01.
   */
  private static String[] flattenUpperTriangle(String[][] sexpr) {
    int dim = sexpr.length;
    String[] result = new String[dim * (dim + 1) / 2];
    int k = 0;
    for (int i = 0; i < dim; ++i)
      for (int j = 0; j < (dim - i); ++j)
        result[k++] = sexpr[j][j + i];
    return result;
  }

  /**
   * Fills xmesh[0] with the solution's Xmesh, or with the one prepareMeshSolution returns, and
   * writes the refinement and expression settings into both logs.
   */
  void adaptToSolution(SolverSequence solutionSeq, Mesh mesh,
      MeshLog outL, MeshLog inL, Xmesh[] xmesh) {
    XMeshNative xmeshNative = solutionSeq.getXmesh();
    if (xmeshNative == null)
      throw new FlException("No_solution_data_available");
    xmesh[0] = xmeshNative.getXmesh();
    int geomsNumber = MeshSolutionUtil.findSolutionIndex(xmesh[0], sequence.geom(),
                                        sequence.getSDim());
    GeomSequence geomSeq = sequence.getGeom();
    double geomGamma = geomSeq.geomScaleFactor();
    double xmeshGamma = xmesh[0].getGeometryInfo().getGeometryScale(geomsNumber);
    // The geometry and solution scales must agree to a relative tolerance of 1e-6; otherwise the
    // solution counts as unavailable.
    if (Math.abs(1 - (geomGamma / xmeshGamma)) > 1e-06)
        throw new FlException("No_solution_data_available");
    long meshTag = mesh.getTag();
    int meshsNumber = 0;
    Mesh mesh2 = xmesh[0].getMesh(geomsNumber, meshsNumber);
    // A mesh tag of 0 never counts as changed. Otherwise the mesh has changed when the solution's
    // first mesh carries a different tag.
    boolean meshChanged = (meshTag != 0) && (mesh2.getTag() != meshTag);
    Xmesh newXmesh = MeshSolutionUtil
        .prepareMeshSolution(solutionSeq, inL, feature, geomsNumber, xmesh[0],
                             meshTag, mesh, meshChanged);

    if (newXmesh != null)
      xmesh[0] = newXmesh;

    MeshSolutionUtil.writeRefineMethod(outL, feature);
    String exprType = feature.getString("exprtype");

    if ("error".equals(exprType)) {
      MeshSolutionUtil.writeErrorEstimator(outL, feature, geomsNumber);
    } else if ("size".equals(exprType)) {
      inL.put("postallowfailingblocks", "on");
      inL.putNumber("weights", MeshSolutionUtil.computeWeights(feature, solutionSeq, true));
      String[] sizeExpressions = new String[]{feature.getString("sizeexpr")};
      IVariableData varData = feature.getModel().physics().getVarData();
      // The size expression is rewritten with complete variable names and root removal before it
      // is converted with the model's stored unit converter.
      sizeExpressions[0] = varData.replaceWithCompleteNames(sizeExpressions[0], feature.scopeDot());
      sizeExpressions[0] = varData.checkRemoveRoot(sizeExpressions[0]);
      inL.putString("sizeexpr",
          Xmesh.toExpression(sizeExpressions, inL, feature.getModel().modelNode(feature.model()).getStoredConverter()));
      MeshSolutionUtil.writeRefineMethod(inL, feature);
    }
    saveSubdomains(inL, mesh);
  }

  /**
   * Returns true when at least one cluster node reports that this pass adapted the mesh.
   */
  private boolean runAdaptStep(
      final MeshLog inL,
      final MeshLog outL,
      final String exprType,
      final Xmesh xmesh,
      final Mesh[] meshArr) {
    // The flag starts as "stopped", so a node where the evaluation does not run counts as not
    // adapted.
    boolean[] stopped = new boolean[]{true};
    InterpolationMatrix mat = new InterpolationMatrix();
    outL.put("elementmatrix", mat);

    ModelInternalUtil.clusterRootOnlyOperation(
          "Error",
          () -> evaluateAdaptStep(inL, outL, exprType, xmesh, meshArr, stopped));
    // Results are gathered from all nodes, and a single false is enough to continue.
    Object[] allStopped = ClusterUtil.gather(stopped[0]);
    boolean anyAdapted = false;
    for (Object b : allStopped) {
        if (!(Boolean) b)
          anyAdapted = true;
    }
    if (anyAdapted) {
      // The element matrix is synchronised from node 0. When it holds one value, that value
      // becomes the elfrac used by the next pass.
      ClusterUtil.sync(mat, 0);
      outL.put("elementmatrix", mat);
      double[][] values = mat.getValues();
      assert values.length <= 1;
      if (values.length == 1) {
          double value = values[0][0];
          feature.getNode().dSet("elfrac", value);
      }
      return true;
    }
    return false;
  }

  private void evaluateAdaptStep(final MeshLog inL, final MeshLog outL, final String exprType, final Xmesh xmesh,
      final Mesh[] meshArr, boolean[] stopped) {
    // The error path stops when adaptMesh leaves no "elementmatrix" in outL, and the size path
    // stops when adaptBySize returns false. Any other expression type counts as adapted.
    if ("error".equals(exprType)) {
      inL.put("postallowfailingblocks", "on");
      xmesh.adaptMesh(outL, inL, meshArr[0]);
      if (!outL.contains("elementmatrix")) {
        stopped[0] = true;
        return;
      }
    } else if ("size".equals(exprType)) {
      saveSelection(inL, meshArr[0]);
      boolean adapted = xmesh.adaptBySize(meshArr[0], inL, outL);
      if (!adapted) {
        stopped[0] = true;
        return;
      }
    }
    stopped[0] = false;
  }

  @Override
  MeshOperation.SelectionSpec getSelectionSpec() {
    return defaultSpec;
  }

  @Override
  public double getWorkEstimate() {
    return 5;
  }

  /**
   * True only for an import sequence whose association is valid.
   */
  public boolean isCacheCriticalOperation() {
    if (sequence.isImportSequence() && sequence.getImportAssoc().getAssoc().isValid())
      return true;
    return false;
  }

  @Override
  public boolean preCreateReset(MeshFeature feature, boolean fast) {
    // Always returns false. Unless the reset is fast, it first makes sure the new model has the
    // referenced solver sequence.
    super.preCreateReset(feature, fast);
    ensureSolutionSequence(this.feature, feature, fast);
    return false;
  }

  static void ensureSolutionSequence(MeshFeature srcFeature, MeshFeature feature, boolean fast)
  {
    if (fast) {
      return;
    }
    // srcFeature is this operation's current feature, and the sequence is looked up in the target
    // feature's model by tag.
    ModelEntity solutionSeq = srcFeature.getPropertyReference("solution");

    if (solutionSeq != null) {
        SolverSequenceList sol = feature.getModel().sol();
        if (!sol.hasTag(solutionSeq.tag()))
          sol.create(solutionSeq.tag());
        // The mesh sequence is reset only when a solution is referenced.
        feature.getModel().mesh().autorunResetSequence(feature.getSequence().tag(), false);
    }
  }
  
  @Override
  public void postCreateInit(MeshFeature feature) {
    super.postCreateInit(feature);
    // The default size is the first geometry dimension, scaled by the ratio of the length unit
    // value to one metre in the stored converter, divided by 10 in 3D and by 15 otherwise. For
    // example, a dimension of 2 with a ratio of 1 in 3D gives 0.2.
    double hmax = feature.getSequence().getGeomDimension()[0] * (sequence.getGeom().lengthUnitValue() / feature.getModel().modelNode(feature.model()).getStoredConverter().convertToUnit(1.0, "m") / (sDim==3 ? 10 : 15));

    String hmaxStr = FlNumberUtil.format(hmax, 2, hmax * 1e-10);

    propSet.mute();
    // The property set is muted while the default is written and unmuted in finally, even if set
    // throws.
    try {
      feature.set("sizeexpr", hmaxStr);
    } finally {
      propSet.unmute();
    }
    ((PropertyBinding) propSet.getProperty("solution")).activateSideEffects();

    feature.setKey(feature.generateKey());
    feature.setStatus(FEATURE_STATUS.NEEDS_REBUILD);
  }

  @Override
  protected void fillMeshParams(MeshLog buildParams, MeshBuildData args) {
    boolean rebuildInput = true;
    // The local model is rebuilt only when it is absent or its solver sequence, or that sequence's
    // Xmesh, is missing.
    boolean hasNoLibMesh = !hasLocalModel() || (getSolverSequence() == null || getSolverSequence().getXmesh() == null);
    rebuildInput &= hasNoLibMesh;

    if (rebuildInput)
      rebuildImportSequence(args);

    // rebuildMesh rebuilds the local model a second time only if no solver sequence is available
    // after this.
    rebuildMesh(buildParams, args);
  }

  private void rebuildImportSequence(MeshBuildData args) {
    // Disposing releases any previous local model before a fresh one is loaded.
    disposeOperation();
    try {
      Model m = reloadLocalModel();
      MeshSequence msOrig = feature.getSequence();
      MeshSequence ms = m.mesh(msOrig.tag());
      if (msOrig.isImportSequence()) {
        // Other active sequences on the same geometry are removed, and the matching one is
        // replaced by an import of the original's current mesh.
        for (MeshSequence msIm : (List<MeshSequence>) (List) m.mesh().getActiveList()) {
          if (!msIm.geom().equals(ms.geom()))
            continue;
          if (msIm != ms) {
            m.mesh().remove(msIm.tag());
            continue;
          }
          Mesh importedMesh = msOrig.getMeshCurrent();
          if (importedMesh.isCompressed())
            importedMesh = importedMesh.decompress();

          String[] impTags = msIm.feature().tags();
          // Every feature except the last is deactivated, so the new Import feature supplies the
          // mesh.
          for (int i = 0; i < (impTags.length - 1); ++i)
            msIm.feature(impTags[i]).active(false);
          final MeshFeature importMesh = msIm.create("imp", "Import");
          importMesh.set("filename", "~none~.mphbin");
          // A decompressed copy is imported, so the original sequence's mesh is not handed over.
          importMesh.setImportedMesh(importedMesh.copy());
          importMesh.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
          importMesh.setKey(importMesh.generateKey()); 
        }
        ms.run();
      } else {
        final Mesh mesh = args.mesh;
        // A non-import sequence gets a locked copy of the input mesh with its identifying tag.
        ms.setMesh(mesh.copy(), mesh.getIdentifyingTag());
        ms.setLockedMesh(true);
      }
      configureSolverStudy(getCachedModel(), ms.tag(),
                           "none");
    } catch (FlException e) {
      // The partly built local model is released before the error is rethrown.
      releaseLocalModel();
      throw e;
    }
  }

  void rebuildMesh(MeshLog inL, MeshBuildData args) {
    SolverSequence solutionSeq = getSolverSequence();
    if (solutionSeq == null) {
      rebuildImportSequence(args);

      solutionSeq = getSolverSequence();
    }
    // A fresh input log is used, and the results go into the build parameters.
    adaptFromSolution(new MeshLog(), inL, solutionSeq);
  }

  @Override
  protected void propagateProblems(MeshBuildData args, boolean fast) {
    super.propagateProblems(args, fast);

    String solution = feature.getString("solution");
    // With no solution selected, a changed update setting clears the imported cache tag, so the
    // mesh cannot be reused.
    if ("none".equals(solution)) {
      double update = getUpdateCondition();
      double updateSetting = feature.getDouble("updatecondition");
      if (update != updateSetting)
        feature.setCacheTagImported(0);
    }
  }

  public void forceUpdate() {
    if (feature != null) {
      double update = getUpdateCondition();
      // Flipping the stored value makes it differ from the feature setting in most cases; for
      // example, 0 becomes 1 and 1 becomes 0.
      setUpdateCondition(1 - update);
      feature.setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
      feature.setCacheTagImported(0);
    }
    releaseLocalModel();
    // A zero checksum stops the next build from reusing a local model unless the mesh tag is also
    // 0.
    setMeshChecksum(0);
  }

  @Override
  public void disposeOperation() {
    super.disposeOperation();
    releaseLocalModel();
  }

  @Override
  public void importData(MeshSequence sequence, MeshFeature feature) {
    // Importing data invalidates the local model and forces a rebuild through forceUpdate.
    this.forceUpdate();
  }

  @Override
  public List<NamedPrimitive<String, Primitives>> getExtraTransientAttributes() {
    List<NamedPrimitive<String, Primitives>> attrs = new ArrayList<NamedPrimitive<String,Primitives>>(
        super.getExtraTransientAttributes());
    // These are the attributes that buildMesh reads and runAdaptStep writes via dGet and dSet.
    attrs.add(NamedPrimitive.of("elfrac", Primitives.DOUBLE));
    attrs.add(NamedPrimitive.of("timeadapt", Primitives.INT));
    return attrs;
  }
}
