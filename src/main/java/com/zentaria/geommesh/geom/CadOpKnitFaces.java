/*
 * Knits the input faces together with GeomRepairer.knitFaces. It uses a length repair tolerance
 * and an optional hole-filling flag, both registered in createPropSet and read back in doExecute.
 * A warning reported by the repairer becomes a feature problem. After execution, afterExecute
 * builds a message counting the solids and surfaces produced against the number of inputs. Output
 * associativity is assigned first against the sequence's new-version geometry manager and then
 * against each input manager. Inputs are not kept, and the operation requires the CAD kernel.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;

import java.util.ArrayList;
import java.util.List;

public class CadOpKnitFaces extends GeomOpFeature {

  public CadOpKnitFaces(String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet ps = super.createPropSet(info);

    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0.0));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
    // Default 1e-5; values must be at least 0 and are checked as lengths through info.uConv.
    ps.registerProp(new DoubleProp("repairtol", "Absolute_repair_tolerance", 1e-5, checks));

    ps.registerProp(new BooleanProp("fillholes", "Fill_holes", false));

    return ps;
  }

  @Override
  protected Geom[] doExecute(Geom[] inputOut,
                                 ArrayList<String> inTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {

    enableCADKernel();

    GeomBuildOptions results = new GeomBuildOptions();

    GeomBuildOptions options = new GeomBuildOptions();
    options.setDouble("repairtol", propSet.getDouble("repairtol"));
    // The native options take the flag as an integer, 1 for true and 0 for false.
    options.setInt("fillholes", propSet.getBoolean("fillholes")?1:0);

    // results is filled by the call and is only inspected afterwards, for an optional "warning"
    // entry.
    Geom[] out = GeomRepairer.knitFaces(inputOut, options, results);

    if (results.has("warning")) {
      String message = results.getString("warning");
      // The problem tag is the fixed "warning1", so one run records at most this single repairer
      // warning.
      feature.problem().create("warning1", "GeomWarning").set("message", message);
    }

    return out;
  }

  @Override
  protected void afterExecute(Geom[] in, Geom[] out, ArrayList<String> outputTags) {
    super.afterExecute(in, out, outputTags);

    // count the output objects per dimension (solids and surfaces)
    int[] types = new int[4];
    // types is indexed directly by the object's dimension, so only slots 2 and 3 are ever
    // incremented.
    for(int i=0; i<out.length; i++) {
      int ed = out[i].dimension();
      if (ed >= 2) {
        types[ed]++;
      }
    }
    StringBuilder sb = new StringBuilder();
    int j = 0;
    // Goes from dimension 3 down to 2 so solids are listed before surfaces, and j counts the
    // non-empty dimensions. For example, 2 solids and no surfaces give j = 1 and the key suffix
    // "X".
    for(int i=3; i>=2; i--) {
      if (types[i] > 0) {
        sb.append("#").append(com.zentaria.nativemph.util.EntityCountText.format(3, i, types[i]));
        j++;
      }
    }
    if (j > 0) {

      String directions = "";
      switch(j) {
        case 1: directions = "X";
          break;
        case 2: directions = "X_and_Y";
          break;
      }

      // The message is a key followed by #-separated arguments: the per-dimension counts, then the
      // input count formatted as dimension 2.
      String message = "Knit_to_Solid_formed_" + directions + "_from_Z" + sb.toString() +
              "#" + com.zentaria.nativemph.util.EntityCountText.format(3, 2, in.length);
      feature.setMessages(new String[]{message});
    }
  }

  @Override
  public int[][] createOutputAssoc(Geom[] outputGeom, int[][] inputAssoc, List<GeomFeatureList> inputManagers) {
    // Ids are built once and then filled by one manager after another, starting with the
    // new-version manager.
    final int[][] outputAssoc = buildOutputAssocIds(outputGeom);
    assignOutputAssoc(outputGeom, outputAssoc, inputAssoc, geomSequence.geomManagerNative().getGeomManagerNewVersion());

    for(GeomFeatureList p : inputManagers) {
      assignOutputAssoc(outputGeom, outputAssoc, inputAssoc, p.getGeomManager());
    }
    return outputAssoc;
  }

  private void assignOutputAssoc(Geom[] outputGeom, int[][] outputAssoc, int[][] inputAssoc, GeomManager manager) {
    int len = outputGeom.length;
    for(int i=0; i<len; i++) {
      Geom geom = outputGeom[i];
      // Each output object is passed alone with its own row of outputAssoc, while the whole
      // inputAssoc table is shared by every call.
      manager.assignAssoc(new Geom[]{geom}, new int[][]{outputAssoc[i]}, inputAssoc, 0);
    }
  }

  @Override
  public GeometryOperation.KeepType getKeepInputObjectsType() {
    return GeometryOperation.KeepType.NO;
  }

  @Override
  public boolean requireCad() {
    return true;
  }

  @Override
  protected void onAssocRegistered(Geom[] inputOut, Geom[] out, GeomManager newInputMgr, int[][] globalInputIds, int[][] outputAssoc) {
    assembleRenderCache(inputOut, out, newInputMgr, globalInputIds, outputAssoc);
  }

}
