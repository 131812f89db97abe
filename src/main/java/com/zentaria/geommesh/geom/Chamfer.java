/*
 * Chamfer variant of FilletChamfer: applyOperation delegates to Geom2.chamfer, and the name hooks
 * give the distance property names. For the sketch constraint handler, collectSnapshotData stores
 * the "point" selection, the "dist" value and its constraint flag. setCGHandlerProperties pushes
 * that snapshot to a CGHandler, and the update methods read the handler's results back into the
 * feature or the snapshot.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;

public class Chamfer extends FilletChamfer {

  public Chamfer(String tag) {
    super(tag);
  }

  @Override
  Geom applyOperation(Geom2 g, GeomBuildOptions params, GeomBuildOptions errors) {
    return g.chamfer(params, errors);
  }

  @Override
  String[] getSizePropNames() {
    return new String[] {"dist1", "dist2"};
  }

  @Override
  String getDisplayName() {
    return "Distance_from_vertex";
  }

  @Override
  String getSizePropName() {
    return "dist";
  }

  @Override
  String getGroupLabel() {
    return "Distance";
  }

  @Override
  public void prepareSetCGHandlerProperties(CGHandler cgh) {
    feature.selection("point");
  }

  @Override
  public void collectSnapshotData(SketchSnapshotData snapshotData) {
    // Points are stored as an array so setCGHandlerProperties can pass them on as an int matrix.
    snapshotData.set("point",  GeomConstraint.selectionToArray("point", feature));

    snapshotData.set("dist", feature.getDouble("dist"));
    snapshotData.set("distConstr", getConstrFlag("dist"));
  }


  /**
   * Works only from the snapshot, not from the feature, and registers the properties under the
   * snapshot's id and parent id.
   */
  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapshotData, boolean firstTime) {
    GeomBuildOptions opt = new GeomBuildOptions();
    opt.setIntMatrix("point", snapshotData.getIntMatrix("point"));

    opt.putDouble("dist", snapshotData.getDouble("dist"));
    opt.putInt("distConstr", snapshotData.getInt("distConstr"));

    cgHandler.setFeatureProperties(snapshotData.getId(), opt, snapshotData.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean updateProps, boolean updateSelections, SketchSnapshotData snapshotData) {
    GeomBuildOptions opts = new GeomBuildOptions();
    cgHandler.getFeatureProperties(feature.getId(), opts, getCGHParent());
    // The "point" selection is refreshed from the handler only when updateSelections allows it.
    GeomConstraint.updateSelection(opts, "point",  updateSelections, feature, snapshotData);

    if (updateProps) {
      double d = opts.getDouble("dist");
      // The solved distance is written only if "dist" is unconstrained, and d is passed both as
      // the value and as the final argument.
      SketchPropUtil.setDoubleIfUnconstrained(feature, "dist", d, snapshotData, d);
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData snapshotData) {
    GeomBuildOptions opts = new GeomBuildOptions();
    cgHandler.getFeatureProperties(feature.getId(), opts, getCGHParent());
    // Only the snapshot's "point" selection is refreshed; the feature's properties are left
    // untouched.
    GeomConstraint.updateSnapshotSelection(opts, "point", snapshotData);
  }
}
