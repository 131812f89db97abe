/*
 * Supplies the solution names of the solver sequence referred to by the feature's "solution"
 * property, for time or non-time values as chosen in the constructor.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.core.solution.AbstractSolutionValues;
import com.zentaria.core.solution.SolutionUtil;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolverSequence;

public class SolutionValuesProperty extends AbstractSolutionValues {

  private PropFeature feature;
  public SolutionValuesProperty(PropFeature feature, boolean forTime) {
    super(forTime);
    this.feature = feature;
  }

  protected String[] getSolutionNames()
  {
    // No feature, a "none" value or an unresolved reference gives null.
    if(feature==null)
      return null;
    if("none".equals(feature.getString("solution")) || feature.getPropertyReference("solution")==null)
      return null;
    else
    {
      SolverSequence sv = (SolverSequence)feature.getPropertyReference("solution");
      return SolutionUtil.solutionNames(sv);
    }
  }
}
