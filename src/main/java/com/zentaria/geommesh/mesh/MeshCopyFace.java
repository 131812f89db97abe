/*
 * Copies faces instead of domains by fixing the copy level at 2 and allowing only space dimension
 * 3.
 */
package com.zentaria.geommesh.mesh;

public class MeshCopyFace extends MeshCopyDomain
{
  public MeshCopyFace(MeshOperationID.ID id)
  {
    super(id);
  }

  private static final MeshOperation.SelectionSpec faceConfig = new MeshOperation.SelectionSpec(new int[]{3}, null, false);

  @Override
  MeshOperation.SelectionSpec getSelectionSpec()
  {
    return faceConfig;
  }

  @Override
  public String getDescription()
  {
    return "Copy_face";
  }

  /**
   * The level of the copied entities: faces.
   */
  @Override
  int getCopyDimension(int meshDim)
  {
    return 2;
  }
}
