package com.zentaria.geommesh.geomimport;

/**
 * An import linked to a running CAD program; the program gives the kinds of objects it transfers.
 */
public abstract class LiveLinkCad extends GeomImportBase
{
  public LiveLinkCad(String operationId)
  {
    super(operationId);
  }

  /**
   * @return bit mask of the objects offered (8 solids, 4 surfaces, 2 curves and points, 0x20 no filter), or -1
   */
  public abstract int getImportFlags();
}
