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

  public MeshProblem(MeshOperationID.ID paramID)
  {
    super(paramID);
  }

  @Override
  public String getDescription()
  {
    return "Problems";
  }

  @Override
  public void initialize(MeshSequence paramMeshSequence, MeshFeature paramMeshFeature)
  {
    super.initialize(paramMeshSequence, paramMeshFeature);
    paramMeshFeature.addFlag(ModelEntity.Flags.NOREMOVE);
    paramMeshFeature.addFlag(ModelEntity.Flags.NODEACTIVATE);
  }

  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt)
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
    return FlStringUtil.merge(MeshOperationID.errorNames, MeshOperationID.warningNames);
  }
}
