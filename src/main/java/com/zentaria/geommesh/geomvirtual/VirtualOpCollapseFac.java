/*
 * Defines the face-collapse virtual operation. Besides the single face selection it offers an
 * ignoremerged flag and a collapse-to-vertex tolerance that is either automatic or a manual
 * maximum face perimeter. applyOptions sends these values to the build. In automatic mode,
 * readResults then copies the tolerance that the build reports back into maxfaceperimeter, so the
 * manual field holds the reported value.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;

// Virtual operation "Collapse faces"
public class VirtualOpCollapseFac extends VirtualOpSingleSelection {
  public VirtualOpCollapseFac(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet propSet = super.createPropSet(seqInfo);

    propSet.registerProp(new BooleanProp("ignoremerged", "Ignore_merged_entities", false));

    // The sub-property maxfaceperimeter is registered only under the manual choice. It defaults to
    // 1e-3 and must be non-negative and carry a length unit.
    ChoiceProp tolProp = new ChoiceProp("collvtxtol", "Collapse_to_vertex_tolerance", "auto", new String[]{"auto", "manual"}, new String[]{"Automatic", "Manual"}, new ManyToOneEffect(feature, "collvtxtol"));
    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0.0D));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
    tolProp.registerProp("manual", new DoubleProp("maxfaceperimeter", "Maximum_face_perimeter", 1e-3, checks));
    propSet.registerProp(tolProp);

    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{new int[]{2}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Faces_to_collapse"}; }
  @Override
  String getIgnoreKey() { return "collfac"; }

  @Override
  protected FeatureGroupInfo getSnapshotForFeature() {
    FeatureGroupInfo featureGroupInfo = super.getSnapshotForFeature();
    featureGroupInfo.addItemName("ignoremerged");
    featureGroupInfo.addItemName("collvtxtol");
    return featureGroupInfo;
  }

  @Override
  void applyOptions(GeomBuildOptions options) {
    options.setString("ignomerged", feature.getString("ignoremerged"));
    // Automatic mode sends -1.0 instead of a length. Manual mode sends the perimeter as it is, so
    // a maxfaceperimeter of 0.002 is sent as 0.002.
    options.setDouble("collfactovtxtol", feature.getString("collvtxtol").equals("auto") ? -1.0D : feature.getDouble("maxfaceperimeter"));
    options.setInt("forcecollapse", 1);
  }

  @Override
  void readResults(GeomBuildOptions results) {
    Property prop = propSet.getFromAllProperty("maxfaceperimeter");
    // The property is muted while it is written, and the finally block unmutes it even if reading
    // collfactovtxtol or the set call throws.
    prop.mute();
    try {
      // Manual values are left untouched; only automatic mode overwrites maxfaceperimeter with the
      // tolerance the build reports.
      if(feature.getString("collvtxtol").equals("auto"))
        feature.set("maxfaceperimeter", results.getDouble("collfactovtxtol"));
    }
    finally {
      prop.unmute();
    }
  }
}
