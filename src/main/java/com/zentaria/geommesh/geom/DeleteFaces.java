/*
 * Deletes the selected faces from converted copies of the input geometries with
 * GeomRepairer.deleteFaces. The gaps are healed by "fill" or "patch", with "patch" as the default,
 * and can optionally be healed as a through hole. These settings are copied from the property set
 * into shared base options. Only faces, entity dimension 2, can be selected.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.repair.GeomRepairer;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;

import java.util.ArrayList;

public class DeleteFaces extends GeomDefeatureOp {

  public DeleteFaces(String tag) {
    super(tag);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
    PropSet ps = super.createPropSet(info, "faces");

    PropChoices choices = new PropChoices(new String[] {"fill", "patch"}, new String[] {"Fill", "Patch"});
    ps.registerProp(new StringProp("heal", "Heal_method", "patch", choices));

    ps.registerProp(new BooleanProp("throughhole", "Heal_as_through_hole", false));

    return ps;
  }

  @Override
  protected Geom[] doExecute(Geom[] inputOut,
                                 ArrayList<String> inTags, ArrayList<Integer> boundsInInputArr, ArrayList<String> outputTags) {

    // Entity dimension 2 asks the selection for faces.
    final int type = 2;
    GeomObjectSelection sel = feature.selection("input");
    // Work is done on copies, so the face deletion changes out and not inputOut.
    Geom[] out = convertCopies(inputOut);
    GeomBuildOptions baseOpts = new GeomBuildOptions();
    propSet.toProp(baseOpts);
    boolean hasInput = false, deleted = true;

    for(int i=0; i<inputOut.length; i++) {
      // Faces are looked up by each object's input tag and passed through decrementAll before they
      // reach the repairer.
      int[] faces = decrementAll(sel.entities(inTags.get(i), type));
      if (faces.length > 0) hasInput = true;

      GeomBuildOptions outOpts = new GeomBuildOptions();
      // A fresh outOpts is created for each object; baseOpts is shared by all of them.
      GeomRepairer.deleteFaces(out[i], faces, baseOpts, outOpts);
    }

    // deleted is never cleared in this method, so only hasInput can change what checkSelection
    // receives.
    checkSelection(hasInput, deleted);
    return out;
  }

  @Override
  public void activate(Property prop) { }

  @Override
  public boolean hasDefeaturingDetail() {
    return false;
  }

  @Override
  public String[] getSelectionDescriptions() {
    return new String[] {"Faces_to_delete"};
  }

  @Override
  public int[][] getAllowedSelectionEdims() {
    return new int[][]{{2}};
  }
}
