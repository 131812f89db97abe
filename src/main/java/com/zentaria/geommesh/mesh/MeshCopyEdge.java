package com.zentaria.geommesh.mesh;

public class MeshCopyEdge extends MeshCopyDomain
{
  public MeshCopyEdge(MeshOperationID.ID id)
  {
    super(id);
  }

  private static final MeshOperation.SelectionSpec edgeConfig = new MeshOperation.SelectionSpec(new int[]{2, 3}, null, false);

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return edgeConfig;
  }

  @Override
  public String getDescription()
  {
    return "Copy_edge";
  }

  /**
   * The level of the copied entities: edges.
   */
  @Override
  int getCopyDimension(int meshDim)
  {
    return 1;
  }
}
