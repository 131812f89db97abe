/*
 * Defines the container operation for mesh problems. It has no selection and only an empty
 * property set, and it accepts as sub-operations every error and warning operation name.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.FlStringUtil;

public class MeshProblem extends MeshProblemOperation
{
  static final MeshOperation.SelectionSpec defaultConfig = new MeshOperation.SelectionSpec();

  public MeshProblem(MeshOperationID.ID id)
  {
    super(id);
  }

  @Override
  public String getDescription()
  {
    return "Problems";
  }

  @Override
  public void initialize(MeshSequence sequence, MeshFeature feature)
  {
    // The flags are added after the base initialization and keep the feature from being removed or
    // deactivated.
    super.initialize(sequence, feature);
    feature.addFlag(ModelEntity.Flags.NOREMOVE);
    feature.addFlag(ModelEntity.Flags.NODEACTIVATE);
  }

  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim)
  {
    return new PropSet("meshproblemprop", "Problem_mesh_properties");
  }

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return defaultConfig;
  }

  @Override
  public boolean hasSelection()
  {
    return false;
  }

  @Override
  public String[] getAllowedSubOperations()
  {
    // The error names and the warning names are merged into one list of allowed sub-operation
    // names.
    return FlStringUtil.merge(MeshOperationID.errorNames, MeshOperationID.warningNames);
  }
}
