/*
 * Builds midsurfaces from each selected geometry object through the native repairer and keeps a
 * running count of result surfaces per input. doExecute fills geomEnds, the cache hooks save and
 * restore it, and createOutputAssoc hands it on to build association ids, so execution or a cache
 * restore must come before association. The repair and split properties become on/off build
 * options. A native failure is rethrown with the object name added when several objects are input,
 * and an error reported by the builder becomes a problem feature with two locked face selections
 * before an exception ends the run.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.operations.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.license.LicenseChecker;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

public class Midsurface
  extends GeomOpFeature
{
  /**
   * Running totals of output surfaces per input: if input 0 gives 2 surfaces and input 1 gives 3,
   * it holds {2, 5}.
   */
  private int[] geomEnds;

  /**
   * Stores geomEnds with the cache and reads it back, so createOutputAssoc still has per-input
   * totals after a restore.
   */
  @Override
  protected void restoreCacheInfo(Object data)
  {
    this.geomEnds = ((int[])data);
  }

  @Override
  protected Object getCacheInfo()
  {
    return this.geomEnds;
  }

  public Midsurface(String tag)
  {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo p)
  {
    PropSet ps = super.createPropSet(p);

    BooleanProp repairProp = new BooleanProp("repair", "Repair_overlaps", true);
    ps.registerProp(repairProp);

    BooleanProp splitProp = new BooleanProp("split", "Split_in_smooth_components", false);
    ps.registerProp(splitProp);

    addErrorDescriptionProp(ps);

    return ps;
  }

  @Override
  public Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> inputObTags, ArrayList<Integer> inputAssocIds, ArrayList<String> outGeomTags)
  {
    LicenseChecker.checkLicense(LicenseType.DESIGN);

    convertGeomsDirect(inputGeoms);

    GeomBuildOptions opt = new GeomBuildOptions();

    // Each boolean property maps to an on/off string for the native builder.
    opt.setOption("repair", this.feature.getBoolean("repair") ? "on" : "off");

    opt.setOption("split", this.feature.getBoolean("split") ? "on" : "off");

    ArrayList midSurfComponents = new ArrayList();

    // Allocated anew on every run, so totals from an earlier build are not carried into this one.
    this.geomEnds = new int[inputGeoms.length];

    // One error holder is shared by all inputs and checked after each call, so the first input
    // that reports an error ends the run.
    GeomBuildOptions errorInfo = new GeomBuildOptions();

    for (int i = 0; i < inputGeoms.length; i++) {
      String obName = (String)inputObTags.get(i);
      try {
        Geom3[] resSurfs = GeomRepairer.createMidsurface(inputGeoms[i], opt, errorInfo);

        for (int j = 0; j < resSurfs.length; j++) {
          midSurfComponents.add(resSurfs[j]);
        }
      }
      catch (FlNativeException fl)
      {
        // The object name is added only when more than one object is input, so the message can be
        // traced to the object that failed.
        if (inputObTags.size() > 1) {
          fl.appendMessage("Geometry_object_X#" + obName);
        }
        throw fl;
      }
      // reportErrors throws whenever errormsg is set, so execution leaves here with the failing
      // object's name attached.
      if (errorInfo.hasKey("errormsg")) {
        errorInfo.setString("objname", (String)inputObTags.get(i));

        reportErrors(errorInfo);
        break;
      }
      this.geomEnds[i] = midSurfComponents.size();
    }

    // Holds every component of every input in input order, which matches the running totals in
    // geomEnds.
    return (Geom[])midSurfComponents.toArray(new Geom3[midSurfComponents.size()]);
  }

  /**
   * Turns the error holder into a problem feature with the message and two locked face selections
   * on the failing object, entity1 and entity2, then throws FlException with the same message; it
   * returns without effect only when no errormsg is set.
   */
  private void reportErrors(GeomBuildOptions errorInfo) {
    if (!errorInfo.hasKey("errormsg")) {
      return;
    }

    String msg = errorInfo.getString("errormsg");

    String obName = errorInfo.getString("objname");

    this.feature.set("errseldescr", new String[] { "Face_set_X#1", "Face_set_X#2" });

    GeomProblemFeature prob = (GeomProblemFeature)this.feature.problem().create("error", "GeomErrorSel2");
    prob.set("message", msg);

    // Face indices from the native side are shifted up by one before they are stored, so face 0 is
    // stored as 1.
    int[] faceIds = ArrayUtil.addToEach(errorInfo.getIntArray("leftfaces"), 1);
    GeomObjectSelection sel = prob.selection("entity1");
    sel.init(2);
    sel.set(obName, faceIds);

    sel.setLocked(true);

    faceIds = ArrayUtil.addToEach(errorInfo.getIntArray("rightfaces"), 1);
    sel = prob.selection("entity2");
    sel.init(2);
    sel.add(obName, faceIds);

    sel.setLocked(true);

    throw new FlException(msg);
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outGeoms, int[][] inputOutAssocIds, List<GeomFeatureList> parentFeatureList)
  {
    // geomEnds tells createAssocIds which output surfaces came from which input.
    return createAssocIds(outGeoms, inputOutAssocIds, this.geomEnds, parentFeatureList);
  }

  @Override
  public int[][] getAllowedSelectionEdims()
  {
    // One selection slot, whose allowed dimension list is left null.
    return new int[1][];
  }

  @Override
  protected GeomObjectSelectionFilter.Type[] getSelectionTypes()
  {
    return new GeomObjectSelectionFilter.Type[] { GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT };
  }

  @Override
  public String[] getInputPropNames()
  {
    return new String[] { "input" };
  }

  @Override
  public String[] getSelectionDescriptions()
  {
    return new String[] { "Input_objects" };
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.KEEP_PROP;
  }

  @Override
  public List<FeatureGroupInfo> getGUIGroupInfoList() {
    List groups = new ArrayList();
    groups.add(getSnapshotForFeature());
    groups.add(new FeatureGroupInfo("Options", true, true, new String[] { "repair", "split" }));

    return groups;
  }

  @Override
  public boolean requireCad() {
    return true;
  }

  @Override
  public LicenseType[] getRequiredLicense() {
    return new LicenseType[] { LicenseType.DESIGN };
  }
}
