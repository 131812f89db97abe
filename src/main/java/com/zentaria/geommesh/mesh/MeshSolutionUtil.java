/*
 * Supports mesh adaptation by preparing a solver solution for a geometry, writing error-estimator
 * and refinement options, and turning a feature's solution selection into per-solution weights.
 * prepareMeshSolution can search the model's saved solutions for a mesh with the same id and map
 * the current solution onto that saved Xmesh. It then fills the geom, u, refine and geomnum
 * entries of the caller's MeshLog. writeErrorEstimator calls computeWeights without normalization,
 * so the options get raw weights whose sum is only checked to be nonzero.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SavePoint;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativemph.xmesh.Solution;
import com.zentaria.nativemph.xmesh.Xmesh;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlStringUtil;
import com.zentaria.util.methods.StringArrayOps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class MeshSolutionUtil {
   /**
    * Name lookup wins; only when it returns -1 are all parts scanned, and because the loop keeps
    * overwriting, indices {3,5,7} with parts 3 and 7 on geomNum give 7.
    */
   public static int findSolutionIndex(Xmesh xmesh, String name, int geomNum) {
      int index = xmesh.findIndex(name);
      if (index == -1) {
         // Fall back to the last part that belongs to the given geometry
         int[] indices = xmesh.getIndices();

         for(int candidate : indices) {
            if (xmesh.getPart(candidate).getGeomNum() == geomNum) {
               index = candidate;
            }
         }
      }

      if (index == -1) {
         throw new FlException("The_solution_is_not_defined_on_the_current_geometry");
      } else {
         return index;
      }
   }

   public static Xmesh prepareMeshSolution(SolverSequence sequence, MeshLog params, MeshFeature feature, int geomNum, Xmesh xmesh, long meshId, Mesh mesh, boolean searchSaved) {
      // geomNum is 1-based here, so geomNum 1 reads the first name; geomNum 0 would index -1 and
      // throw.
      String geomName = xmesh.getGeomNames()[geomNum - 1];
      // Stays 0, so only the first mesh of the geometry in each saved Xmesh is compared by id.
      int meshIndex = 0;
      Xmesh savedXmesh = null;
      boolean found = false;
      String message;
      if (searchSaved) {
         // Look for a saved solution whose mesh matches the current one
         for(Iterator it = feature.getModel().sol().iterator(); it.hasNext();) {
            SolverSequence savedSequence = (SolverSequence)it.next();
            SavePoint savePoint = savedSequence.getSavePoint();
            if (savePoint != null) {
               boolean hasXmesh;
               try {
                  if (savePoint.getXmesh() != null && savePoint.getXmesh().getXmesh() != null) {
                     hasXmesh = true;
                  } else {
                     hasXmesh = false;
                  }
               } catch (Throwable e) {
                  message = "No_solution_data_available";
                  throw new FlException(message);
               }

               if (hasXmesh) {
                  savedXmesh = savePoint.getXmesh().getXmesh();
                  // The loop stops at the first saved Xmesh whose mesh id matches; savedXmesh may
                  // still hold a non-matching candidate afterwards, which is why only the found
                  // flag decides whether it is used.
                  if (savedXmesh.hasMesh(geomNum) && savedXmesh.getMesh(geomNum, meshIndex).getId() == meshId) {
                     found = true;
                     break;
                  }
               }
            }
         }
      }

      Solution solution = sequence.getSolution();
      if (solution == null) {
         message = "No_solution_data_available";
         throw new FlException(message);
      } else if (searchSaved && found) {
         // The solution must have exactly as many values as the current Xmesh's dof count for
         // index 0, otherwise mapping is refused.
         if (solution.getLength() != xmesh.getDofCount(0)) {
            throw new FlException("Unable_to_use_old_solution_format_you_need_to_recompute_the_solution");
         } else {
            MeshLog mapParams = new MeshLog();
            int solutionCount = solution.getSolutionCount();
            int[] solnum = new int[solutionCount];

            // Requests every solution by zero-based number; three solutions give {0,1,2}, and the
            // key is omitted when there are none.
            for(int i = 0; i < solnum.length; ++i) {
               solnum[i] = i;
            }

            if (solnum.length > 0) {
               mapParams.setIntArray("solnum", solnum);
            }

            mapParams.setSolution("init", solution);
            mapParams.setXmesh("xmesh", xmesh);

            try {
               // The saved Xmesh maps the current solution (init) from the current Xmesh, and the
               // mapped result replaces the solution passed on in params.
               solution = savedXmesh.mapSolution(mapParams);
            } catch (FlException e) {
               // The original message is kept after the prepended explanation so the cause stays
               // visible.
               e.prependMessage("Unable_to_use_old_solution_format_you_need_to_recompute_the_solution");
               throw e;
            }

            xmesh = savedXmesh;
         }
      } else {
         // Without a matching saved mesh the caller gets null, yet params still receive the
         // unmapped solution below.
         xmesh = null;
      }

      // Reached in every case that does not throw, with refine always reset to 0.
      params.setString("geom", geomName);
      params.setSolution("u", solution);
      params.setIntValue("refine", 0);
      params.setInt("geomnum", geomNum);
      return xmesh;
   }

   public static void writeErrorEstimator(GeomBuildOptions options, MeshFeature feature, int geomNum) {
      FlStringList activeExprs = new FlStringList();
      String[] active = feature.getStringArray("errexpractive");
      String[] exprs = feature.getStringArray("errorexpr");
      IUnitConverter converter = feature.getConverter();

      String[] errorExprs;
      int i;
      // active is read at the same index as exprs, so it must be at least as long; only entries
      // marked "on" are converted and kept.
      for(i = 0; i < exprs.length; ++i) {
         boolean flag = true;
         if ("on".equals(active[i])) {
            exprs[i] = StringArrayOps.convertExpression(exprs[i], converter, new boolean[]{flag});
            activeExprs.add(exprs[i]);
         }
      }

      errorExprs = activeExprs.toArray();
      IVariableData varData = feature.getModel().physics().getVarData();

      // Each kept expression gets fully scoped names first, then its root prefix removed, then
      // units stripped.
      for(i = 0; i < errorExprs.length; ++i) {
         errorExprs[i] = varData.replaceWithCompleteNames(errorExprs[i], feature.scopeDot());
         errorExprs[i] = varData.checkRemoveRoot(errorExprs[i]);
         errorExprs[i] = FlStringUtil.removeUnits(errorExprs[i]);
      }

      options.setStringArray("errorexpr", errorExprs);
      int exprCount = errorExprs.length;
      SolverSequence solutionSequence = (SolverSequence)feature.getPropertyReference("solution");
      double[] weights = computeWeights(feature, solutionSequence, false);
      options.setDoubleArray("weights", weights);
      double[] horder = feature.getDoubleArray("horder");
      // ndim is the number of active expressions, which also fixes the allowed horder length.
      options.setInt("ndim", exprCount);
      String elementSelection = feature.getString("elselect");
      // Cleared first so a selection that matches none of the three kinds leaves neither key set
      // rather than a stale value.
      options.remove("tpfun");
      options.remove("tppar");
      if (elementSelection.equals("globalmin")) {
         options.setString("tpfun", "fltpft");
         options.setDouble("tppar", feature.getDouble("globalminpar"));
         // A horder of length 0 or 1 is always accepted; otherwise it must match, so three
         // expressions with horder length 2 throw.
         if (horder.length > 1 && horder.length != exprCount) {
            throw new FlException("Horder_vector_has_wrong_size");
         }

         options.setDoubleArray("horder", horder);
      } else if (elementSelection.equals("worst")) {
         options.setString("tpfun", "fltpworst");
         options.setDouble("tppar", feature.getDouble("worstpar"));
      } else if (elementSelection.equals("elements")) {
         options.setString("tpfun", "fltpqty");
         options.setDouble("tppar", feature.getDouble("elementspar"));
      }

      options.setInt("geomnum", geomNum);
      options.setInt("blocksize", 1000);
      options.setInt("complexfun", 0);
      options.setInt("matherr", 0);
      options.setInt("checkmatherr", 0);
   }

   public static void writeRefineMethod(GeomBuildOptions options, MeshFeature feature) {
      int sDim = feature.getSequence().getSDim();
      byte method;
      // One-dimensional sequences always use method 0; otherwise "regular" gives 0 and any other
      // method gives 1.
      if (sDim == 1) {
         method = 0;
      } else {
         method = (byte)(feature.getString("method").equals("regular") ? 0 : 1);
      }

      options.setIntValue("rmethod", method);
   }

   /**
    * Returns one weight per solution of the sequence; normalize divides each weight by the total
    * so the weights add up to 1.
    */
   public static double[] computeWeights(PropFeature feature, SolverSequence sequence, boolean normalize) {
      int solutionCount = sequence.getSolution().getSolutionCount();
      String selection = feature.getString("solnum");
      double[] weights = feature.getDoubleArray("weights");
      double[] result = new double[solutionCount];
      Arrays.fill(result, (double)0.0F);
      byte selectionKind = -1;
      // The switch dispatches on the string's hash and confirms with equals; an unrecognized
      // selection leaves -1, produces all zeros and so throws below.
      switch(selection.hashCode()) {
      case -1081415738:
         if (selection.equals("manual")) {
            selectionKind = 3;
         }
         break;
      case 97440432:
         if (selection.equals("first")) {
            selectionKind = 0;
         }
         break;
      case 114251:
         if (selection.equals("sum")) {
            selectionKind = 2;
         }
         break;
      case 3314326:
         if (selection.equals("last")) {
            selectionKind = 1;
         }
      }

      HashSet seen;
      switch(selectionKind) {
      case 0:
         if (solutionCount > 0) {
            result[0] = 1.0;
         }
         break;
      case 1:
         if (solutionCount > 0) {
            result[solutionCount - 1] = 1.0;
         }
         break;
      case 2:
         // Weights beyond solutionCount are ignored and missing ones stay 0: three solutions with
         // weights {2,1} give {2,1,0}.
         for(int i = 0; i < solutionCount; ++i) {
            if (i < weights.length) {
               result[i] = weights[i];
            }
         }
         break;
      case 3:
         // adapsolnum holds 1-based solution numbers paired index by index with weights.
         int[] solnums = feature.getIntArray("adapsolnum");
         if (weights.length != solnums.length) {
            String solnumDescription = FlLocale.getString(feature.getPropValueInternal("adapsolnum").getProperty().getDescription()) + " (adapsolnum)";
            String weightsDescription = FlLocale.getString(feature.getPropValueInternal("weights").getProperty().getDescription()) + " (weights)";
            throw new FlException("Incompatible_lengths_of_vectors_X_and_Y#" + solnumDescription + "#" + weightsDescription);
         }

         seen = new HashSet();

         for(int i = 0; i < solnums.length; ++i) {
            // Valid numbers are 1 through solutionCount inclusive.
            if (solnums[i] <= 0 || solnums[i] >= solutionCount + 1) {
               throw new FlException("The_solution_number_is_invalid");
            }

            if (seen.contains(solnums[i])) {
               throw new FlException("The_indices_must_not_be_repeated");
            }

            // Example: four solutions, adapsolnum {2,4}, weights {0.5,1.5} give {0,0.5,0,1.5};
            // normalized by the sum 2 this becomes {0,0.25,0,0.75}.
            result[solnums[i] - 1] = i < weights.length ? weights[i] : (double)0.0F;
            seen.add(solnums[i]);
         }
      }

      double sum = 0.0F;

      for(double value : result) {
         sum += value;
      }

      // Also thrown when there are no solutions, or when nonzero weights cancel to exactly zero.
      if (sum == (double)0.0F) {
         throw new FlException("Weights_must_not_be_all_zeros");
      } else {
         if (normalize) {
            for(int i = 0; i < result.length; ++i) {
               result[i] /= sum;
            }
         }

         return result;
      }
   }
}
