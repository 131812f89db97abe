/*
 * Implements a sequence step that builds no geometry: it registers a numeric condition and an
 * error message, takes no input geometry, and fails at execution with the localized message when
 * the condition is anything but zero. It returns no association rows, keeps inputs, and declares
 * that it never has output objects, so it acts only as a programming check.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;

public class GeomParameterCheck extends GeometryOperation
{
  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo geomInfo)
  {
    PropSet props = super.createPropSet(geomInfo);
    
    // The default of 0 lets a new check pass until a condition expression is entered.
    DoubleProp conditionProp = new DoubleProp("condition", "Condition", 0d);
    conditionProp.annotate().conditionExpression();
    props.registerProp(conditionProp);
    props.registerProp( new StringProp("message", "Error_message", ""));
    return props;
  }
  
  public GeomParameterCheck(String strID)
  {
    super(strID);
  }

  @Override
  protected Geom[] collectInputGeoms( ArrayList<String> objectUids,
                                      ArrayList<Integer> bounds,
                                      ArrayList<int[]> uidsForNewObjects) 
                                      throws FlException
  {
    // No selections are read, so doExecute always receives an empty input array.
    return new Geom[0];
  }
  
  @Override
  protected Geom[] doExecute(Geom[] input, ArrayList<String> tags, ArrayList<Integer> boundsInInputArr ,
      ArrayList<String> outputTags) {
    double condition = feature.getDouble("condition");
    
    // A nonzero condition raises the user's error message
    if (condition != 0)
      throw new FlException("#" + FlLocale.localizeErrorAfterPercent(feature.getString("message")));
    
    return new Geom[0];
  }
  
  @Override
  public int[][] createOutputAssoc(Geom[] out, int[][] inAssoc, List<GeomFeatureList> snapshotFeatures)
  {
    // There are never output objects, so there are no association rows to build.
    return new int[0][];
  }
  
  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.YES;
  }
  
  @Override
  public boolean neverHasOutputObjects() {
    return true;
  }
  
  @Override
  protected boolean shouldWarnEmptyObjects() {
    return false;
  }
  
  @Override
  public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo geomInfo) {
    return -1;
  }
  
  @Override
  public boolean isProgramming() {
    return true;
  }
  
  @Override
  public boolean hasCGHData() {
    return false;
  }
}
