/*
 * Provides a mesh size field computed from an expression or a solution, without building mesh
 * itself. A build registers the operation with the sizing and warns when no other feature depends
 * on it. fillMeshParams takes a solver sequence either from a referenced solution or from a cached
 * local model copy, which is rebuilt when the mesh tag or update condition changes. It then either
 * adapts the solution's extended mesh from an error estimate or applies the size expression on
 * that mesh.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.dbimodel.XMeshNative;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.binary.BinaryManager;
import com.zentaria.nativemph.mesh.InterpolationMatrix;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshSizeExpression extends SolutionDependentOperation
{
  final static MeshOperation.SelectionSpec defaultSpec = new MeshOperation.SelectionSpec(
    new int[]{1, 2, 3},
    new int[]{1, 2, 3});

  /**
   * Resource provider of a local model copy, backed by the binary manager of the original model.
   */
  public static class BinaryResourceProvider {
    private final BinaryManager binaryManager;

    public BinaryResourceProvider(BinaryManager binaryManager) {
      this.binaryManager = binaryManager;
    }
  }

  public MeshSizeExpression(MeshOperationID.ID id) {
    super(id);
  }

  @Override
  public String getDescription() {
    return "Size_expression";
  }

  @Override
  public PropSet createPropSet(MeshFeature f, IUnitConverter u, int sDim) {
    PropSet propSet = new PropSet("meshsizeexprprop", "Size_expression_properties");
    MeshPropertyFactory.registerEvaluationProps(f, u, sDim, propSet);
    return propSet;
  }

  @Override
  protected Mesh buildMesh(MeshBuildData args, MeshSizing sizing, boolean initial) {
    sizing.setSizeExpression(this);
    // The warning is skipped on an initial build; otherwise it is added when no operation depends
    // on this feature.
    if (!initial && !hasDependentOperation(args.mesh, sequence, feature)) {
      addWarning(feature, "unused", "There_is_no_feature_using_these_settings");
    }
    return args.mesh;
  }

  /**
   * Evaluates the size expression for the mesh that is built.
   * @param args  the data to build the mesh on
   * @return the evaluated size field
   */
  MeshLog takeEvaluator(MeshBuildData args) {
    MeshLog evaluator = new MeshLog();
    // The log starts empty and is filled from the build data by computeSizeExpression.
    computeSizeExpression(evaluator, args);
    return evaluator;
  }

  @Override
  protected void fillMeshParams(MeshLog fillParams, MeshBuildData args) {
    String evaltype = feature.getString("evaltype");
    propSet.toProp(fillParams);

    SolverSequence solutionSeq;
    if ("solution".equals(evaltype)) {
      solutionSeq = (SolverSequence) feature.getPropertyReference("solution");
    } else {
      // Evaluate in a local copy of the model, on the grid or with the initial values of a study step
      double update = feature.getDouble("updatecondition");
      // The cached local model is dropped when the mesh tag differs from the one stored at the
      // last evaluation, or when the update condition changed, e.g. from 1.0 to 2.0.
      if (getMeshChecksum() != args.mesh.getTag() || update != getUpdateCondition()) {
        releaseLocalModel();
      }
      // A model is reloaded when none is cached or it has no solver sequence, which includes a
      // model released just above.
      if (!hasLocalModel() || getSolverSequence() == null) {
        try {
          Model m = reloadLocalModel();
          MeshSequence ms = m.mesh(feature.getSequence().tag());
          String meshTag = ms.tag();
          String studyStep = "none";
          if ("initialexpression".equals(evaltype))
            studyStep = feature.getString("studystep");
          // An initial expression with an explicit mesh uses that mesh tag; otherwise a copy of
          // the current mesh is locked into the local sequence, and the study is configured on it.
          if ("initialexpression".equals(evaltype) && !"auto".equals(feature.getString("mesh"))) {
            meshTag = feature.getString("mesh");
          } else {
            final Mesh mesh = args.mesh;
            ms.setMesh(mesh.copy(), mesh.getIdentifyingTag());
            ms.setLockedMesh(true);
          }
          configureSolverStudy(getCachedModel(), meshTag, studyStep);
        } catch (FlException e) {
          // A failed setup releases the local model before rethrowing, so the next call starts
          // over.
          releaseLocalModel();
          throw e;
        }
      }
      solutionSeq = getSolverSequence();
      // The tag and condition are stored only after a successful setup, so the next call compares
      // against them.
      setMeshChecksum(args.mesh.getTag());
      setUpdateCondition(update);
    }

    if (solutionSeq == null || solutionSeq.getSolution() == null)
      throw new FlException("No_solution_data_available");
    XMeshNative xmeshNative = solutionSeq.getXmesh();
    if (xmeshNative == null)
      throw new FlException("No_solution_data_available");
    Xmesh xmesh = xmeshNative.getXmesh();
    int geomsolnumber = MeshSolutionUtil.findSolutionIndex(xmesh, sequence.geom(), sDim);
    Mesh mesh = xmesh.getMesh(geomsolnumber, 0);

    MeshLog solL = new MeshLog();
    // The geometry index is one-based here: geometry number 1 reads the first name.
    solL.putString("geom", xmesh.getGeomNames()[geomsolnumber - 1]);
    solL.put("u", solutionSeq.getSolution());
    solL.putDouble("geomnum", geomsolnumber);

    // Error expressions on a solution adapt the mesh with refine set to 0 and a fresh
    // interpolation matrix; every other case applies the size expression.
    if ("solution".equals(evaltype) && "error".equals(feature.getString("exprtype"))) {
      MeshLog inL = new MeshLog();
      MeshSolutionUtil.writeErrorEstimator(inL, feature, geomsolnumber);
      solL.putInt("refine", 0);
      fillParams.put("interpolationmatrix", new InterpolationMatrix());
      xmesh.adaptMesh(inL, fillParams, solL);
    } else {
      applySizeExpression(feature, solL, new String[]{feature.getString("sizeexpr")}, solutionSeq,
                          xmesh, mesh, fillParams);
    }
  }

  @Override
  public String[] getAllowedSubOperations() {
    return MeshOperationID.scaleNames;
  }

  @Override
  public boolean isAttributeOperation() {
    return true;
  }

  @Override
  MeshOperation.SelectionSpec getSelectionSpec() {
    return defaultSpec;
  }
}
