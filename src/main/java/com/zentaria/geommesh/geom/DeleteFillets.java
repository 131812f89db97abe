/*
 * Removes fillets from converted copies of the input geometries. find searches each input for
 * fillets with a radius up to "entsize" and stores every hit as one group in the feature's detail
 * selection. doExecute then deletes either the groups chosen there or, when "delete" is "all",
 * every fillet found afresh. Any fillet the repairer fails to remove becomes a numbered warning.
 * checkSelection is told whether any fillet was given and whether any was removed.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomObjectGroupSelection;
import com.zentaria.model.operations.GroupSelectionProperty;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;

public class DeleteFillets extends GeomDefeatureOp {

  public DeleteFillets(String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet ps = super.createPropSet(info, "fillets");

    GeomObjectGroupSelection detail = null;
    // createPropSet can run without a feature, and the group selection property is then built with
    // a null detail.
    if (feature != null) {
      detail = feature.detail();
    }

    ps.registerProp(new GroupSelectionProperty(detail, "detail", "Fillet_selection"));

    // === Fillet size group
    ChoiceProp sizeActionProp =  new ChoiceProp("entsizegroup", "Maximum_fillet_radius", "on",
            new String[] {"on"}, new String[] {"on"});

    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0.0));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, feature));
    DoubleProp fsize = new DoubleProp("entsize", "Maximum_fillet_radius", 1e-3, checks);
    // Registers this operation as a side effect of the radius; getActionName labels that radius's
    // action "Find_fillets".
    fsize.addSideEffect(this);
    fsize.annotate().setWidgetSize(IAnnotation.WidgetSize.NARROW);
    sizeActionProp.registerProp("on", fsize);

    ps.registerProp(sizeActionProp);

    return ps;
  }

  @Override
  protected Geom[] doExecute(Geom[] inputOut,
                                 ArrayList<String> inTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {

    boolean all = feature.getString("delete").equals("all");
    final Geom[] out = convertCopies(inputOut);

    GeomBuildOptions fsizeopt = new GeomBuildOptions();
    GeomBuildOptions deleteopt = new GeomBuildOptions();
    // Asks the repairer to report a per-fillet "status" array in its output options.
    deleteopt.setStringArray("out", new String[]{"status"});
    fsizeopt.setReal("entsize", feature.getDouble("entsize"));

    GeomObjectGroupSelection entSel = feature.detail();
    final int[] grs = entSel.group();
    int warnIndex = 1;
    boolean hasInput = false, deleted = false;
    int inputIndex = 1;
    for(int i=0; i<inputOut.length; i++) {
      String tag = inTags.get(i);
      int[][] rgs;
      ArrayList<Integer> fillets = new ArrayList<Integer>();
      if (!all) {

        // Only groups whose owning object matches this input's tag are kept, in the order the
        // detail selection returns them.
        for(int gr: grs) {
          if (entSel.groupObject(gr).equals(tag)) {
            fillets.add(gr);
          }
        }
        rgs = new int[fillets.size()][];
        int j = 0;
        for (Integer gr : fillets) {
          rgs[j++] = decrementAll(entSel.groupEntities(gr));
        }
      } else {
        // In "all" mode fillets stays empty, so failures are numbered through inputIndex instead
        // of by group.
        rgs = GeomRepairer.findFillets(out[i], fsizeopt);
      }

      GeomBuildOptions outopt = new GeomBuildOptions();
      if (rgs.length > 0) {
        hasInput = true;
        GeomRepairer.deleteFillets(out[i], rgs, deleteopt, outopt);
        if (outopt.has("status")) {
          int status[] = outopt.getIntArray("status");
          for(int j=0; j<status.length; j++) {
            // A status of 0 marks a fillet that was not removed. For example, if the first object
            // had 3 fillets, inputIndex is 4 for the second object, and a failure at j = 1 there
            // is reported as fillet 5.
            if (status[j] == 0) {
              int group = -1;
              if (j < fillets.size()) {
                group = fillets.get(j);
              } else {
                group = inputIndex + j;
              }

              final String message = "Failed_to_remove_fillet_X_on_Y#" + FlStringUtil.valueOf(group) + "#" + inTags.get(i);
              feature.problem().create("warning" + warnIndex, "GeomWarning").set("message", message);
              warnIndex++;
            } else {
              deleted = true;
            }
          }
        } else {
          // When no status comes back, the deletion is counted as successful.
          deleted = true;
        }
        inputIndex += rgs.length;
      } else {
        // An object with no fillets to delete has its copy cleared.
        out[i].clear();
      }
    }
    checkSelection(hasInput, deleted);
    return out;
  }

  @Override
  public void activate(Property prop) { }

  @Override
  public int getDefeatureSelectionDimension() {
    return 2;
  }

  @Override
  public void find(boolean onlyInit) {
    ArrayList<String> inTags = new ArrayList<String>();
    ArrayList<Integer> boundsInInputArr = new ArrayList<Integer>();
    ArrayList<int[]> inputAssocIds = new ArrayList<int[]>();
    Geom[] inputGeoms = collectInputGeoms(inTags, boundsInInputArr, inputAssocIds);
    // Converts the collected inputs directly rather than making copies, since they are only
    // searched.
    convertGeomsDirect(inputGeoms);

    GeomBuildOptions fsizeopt = new GeomBuildOptions();
    fsizeopt.setReal("entsize", feature.getDouble("entsize"));

    final int[][][] result = new int[inputGeoms.length][][];
    int count = 0;
    for(int i=0; i<inputGeoms.length; i++) {
      result[i] = GeomRepairer.findFillets(inputGeoms[i], fsizeopt);
      count += result[i].length;
    }
    // When nothing is found, the detail is reset to faces and given a warning; otherwise any
    // earlier warning is removed.
    if (count == 0) {
      feature.detail().init(getDefeatureSelectionDimension());
      final String warning = "Your_search_produced_no_results_Try_to_increase_the_maximum_fillet_radius";
      feature.detail().setWarning(warning);
    } else {
      feature.detail().setWarning(null);
    }
    final String[] groupObjects = new String[count];
    final int[][] groupEntities = new int[count][];

    int i = 0;
    for(int k=0; k<result.length; k++) {
      for (int[] r : result[k]) {
        groupObjects[i] = inTags.get(k);
        // Entities are stored via incrementAll, which mirrors the decrementAll that doExecute
        // applies when it reads the groups back.
        groupEntities[i] = incrementAll(r);
        i++;
      }
    }

    // put detected fillet entities to the detail list control
    feature.detail().initialize("Fillet_X", groupObjects, groupEntities, null);
  }

  @Override
  public String getActionName(PropValueContext context) {
    if (context.getName().equals("entsize")) {
      return "Find_fillets";
    }
    return super.getActionName(context);
  }
}
