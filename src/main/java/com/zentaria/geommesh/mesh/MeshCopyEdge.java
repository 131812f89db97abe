package com.zentaria.geommesh.mesh;

public class MeshCopyEdge extends MeshCopyDomain
{
  public MeshCopyEdge(MeshOperationID.ID id)
  {
    super(id);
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
