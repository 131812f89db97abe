/*
 * Checks references from a feature property to solver sequences; when the referenced sequence is
 * removed, handleRemove sets the property to "none", which the solution classes read as no
 * solution.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolverSequence;
import com.zentaria.model.properties.ModelEntityReferenceCheck;

public class SolutionReferenceCheck extends ModelEntityReferenceCheck<SolverSequence>
{

  public SolutionReferenceCheck(PropFeature baseFeature,
                                          ModelEntityList<? extends SolverSequence> entityList, String solName,
                                          ModelEntity mainEntity, String[] dependentProperties)
  {
    // The raw cast lets the subtype-bounded list reach the superclass constructor.
    super(baseFeature, (ModelEntityList) entityList, solName, mainEntity, dependentProperties);
  }

  @Override
  public void handleRemove(PropFeature baseFeature, String propName)
  {
    baseFeature.set(propName, "none");
  }

}
