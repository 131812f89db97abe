/*
 * Resolves a feature's solution parameter to its solver sequence's native solution, with no
 * feature or a "none" value giving null, and reports whether a solution is set, whether the
 * feature is in a model that is not a save point, and the SI time factor.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.core.solution.AbstractSolutionReference;
import com.zentaria.core.solution.SolutionUtil;
import com.zentaria.geommesh.mesh.TimeUnitCheck;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolutionNative;
import com.zentaria.model.dbimodel.SolverSequence;

public class SolutionReference extends AbstractSolutionReference {

  public SolutionReference(PropFeature feature, String parameterName) {
    super(feature, parameterName);
  }

  protected SolutionNative getSolution()
  {
    SolutionNative sn;
    if(feature == null || "none".equals(feature.getString(propName)))
      sn = null;
    else
    {
      // A value other than none must refer to a SolverSequence, or this cast fails.
      SolverSequence sss = (SolverSequence)feature.getPropertyReference(propName);
      sn = sss.getSolutionnative();
    }
    return sn;
  }

  public boolean isSolutionSet()
  {
    return SolutionUtil.hasSolution(feature);
  }

  /**
   * Checks if the solution is in a model that is not a save point.
   */
  public boolean isInActiveModel()
  {
    if(feature.isInModel() && !feature.getModel().isSavePoint())
      return true;
    else
      return false;
  }
  public double getUnitScale()
  {
    return TimeUnitCheck.getSIFactor2(feature);
  }

}
