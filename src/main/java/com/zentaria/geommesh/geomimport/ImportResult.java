package com.zentaria.geommesh.geomimport;

import java.io.Serializable;

/**
 * The unit and scale factor that a CAD import reports; passed between cluster nodes.
 */
public class ImportResult implements Serializable
{
  int unitCode;
  double scaleFactor;

  public ImportResult(int unitCode, double scaleFactor)
  {
    this.unitCode = unitCode;
    this.scaleFactor = scaleFactor;
  }
}
