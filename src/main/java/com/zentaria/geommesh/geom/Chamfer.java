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
  Geom applyOperation(Geom2 g, GeomBuildOptions opts1, GeomBuildOptions opts2) {
    return g.chamfer(opts1, opts2);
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
    snapshotData.set("point",  GeomConstraint.selectionToArray("point", feature));

    snapshotData.set("dist", feature.getDouble("dist"));
    snapshotData.set("distConstr", getConstrFlag("dist"));
  }


  public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapshotData, boolean firstTime) {
    GeomBuildOptions r1 = new GeomBuildOptions();
    r1.setIntMatrix("point", snapshotData.getIntMatrix("point"));

    r1.putDouble("dist", snapshotData.getDouble("dist"));
    r1.putInt("distConstr", snapshotData.getInt("distConstr"));

    cgHandler.setFeatureProperties(snapshotData.getId(), r1, snapshotData.getParentId());
  }

  @Override
  public void updateFromCGHandler(CGHandler cgHandler, boolean outOfDate, boolean initialSnapshot, SketchSnapshotData snapshotData) {
    GeomBuildOptions opts = new GeomBuildOptions();
    cgHandler.getFeatureProperties(feature.getId(), opts, getCGHParent());
    GeomConstraint.updateSelection(opts, "point",  initialSnapshot, feature, snapshotData);

    if (outOfDate) {
      double d = opts.getDouble("dist");
      SketchPropUtil.setDoubleIfUnconstrained(feature, "dist", d, snapshotData, d);
    }
  }

  @Override
  public void updateSnapshotSelectionsFromCGHandler(CGHandler cgHandler, SketchSnapshotData snapshotData) {
    GeomBuildOptions opts = new GeomBuildOptions();
    cgHandler.getFeatureProperties(feature.getId(), opts, getCGHParent());
    GeomConstraint.updateSnapshotSelection(opts, "point", snapshotData);
  }
}
