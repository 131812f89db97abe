/*
 * Defines the virtual operation that collapses narrow face regions within a face selection, using
 * a narrow-region tolerance that is automatic or a manual maximum width. Before the build,
 * applyOptions finds an earlier feature with built geometry and passes its render geometry and an
 * empty three-dimensional mesh holder into the options. It then sends the tolerance. In automatic
 * mode, readResults writes the tolerance that the build reports into maxwidth.
 */
package com.zentaria.geommesh.geomvirtual;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ManyToOneEffect;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderLevel;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;

// Virtual operation "Collapse narrow face regions"
public class VirtualOpCollapseFacRegions extends VirtualOpSingleSelection {
  public VirtualOpCollapseFacRegions(String name) {
    super(name);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
    PropSet propSet = super.createPropSet(seqInfo);

    ChoiceProp tolProp = new ChoiceProp("narrowtol", "Narrow_regions_tolerance", "auto", new String[]{"auto", "manual"}, new String[]{"Automatic", "Manual"}, new ManyToOneEffect(feature, "narrowtol"));
    CheckList checks = new CheckList();
    checks.add(new MinValueCheck(0.0D));
    checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
    // The sub-property maxwidth exists only under the manual choice. It defaults to 1e-3 and is
    // checked to be non-negative with a length unit.
    tolProp.registerProp("manual", new DoubleProp("maxwidth", "Maximum_width", 1e-3, checks));
    propSet.registerProp(tolProp);

    return propSet;
  }

  @Override
  public int[][] getAllowedSelectionEdims() { return new int[][]{new int[]{2}}; }
  @Override
  public String[] getSelectionDescriptions() { return new String[]{"Faces"}; }
  @Override
  String getIgnoreKey() { return "collfacregions"; }

  @Override
  protected FeatureGroupInfo getSnapshotForFeature() {
    FeatureGroupInfo featureGroupInfo = super.getSnapshotForFeature();
    featureGroupInfo.addItemName("narrowtol");
    return featureGroupInfo;
  }

  @Override
  void applyOptions(GeomBuildOptions options) {
    // The search starts at the linear index of this feature's tag minus one and walks toward index
    // 0.
    int featureIndex = geomSequence.getFeatureLinear().index(feature.tag()) - 1;
    GeomFeature prevFeature;
    // Step back to the nearest active preceding feature that has a built geometry
    for(prevFeature = geomSequence.getFeatureLinear().get(featureIndex); !prevFeature.isActive() || prevFeature.getGeom().size() == 0 || prevFeature.getGeom().get(0).getGeom() == null; prevFeature = geomSequence.getFeatureLinear().get(featureIndex)) {
      if(--featureIndex < 0) {
        throw new FlException("Internal_geometry_error");
      }
    }

    // Only the first geometry of the found feature is rendered, with Analyzing_geometry as its
    // message.
    options.a("render", prevFeature.getGeom().get(0).getRenderGeom(RenderLevel.a, 0, null, null, "Analyzing_geometry", true, false));

    // The options object must be a MeshLog at runtime, or the cast throws ClassCastException. The
    // new three-dimensional Mesh is registered under meshrender.
    Mesh mesh_holder = new Mesh(3);
    ((MeshLog) options).setMesh("meshrender", mesh_holder);
    // -1.0 stands for automatic mode. In manual mode maxwidth is sent unchanged, so 0.0005 is sent
    // as 0.0005.
    options.setDouble("collfacnarrowtol", feature.getString("narrowtol").equals("auto") ? -1.0D : feature.getDouble("maxwidth"));
    options.setInt("forcecollapse", 1);
  }

  @Override
  void readResults(GeomBuildOptions results) {
    Property prop = propSet.getFromAllProperty("maxwidth");
    // The property is muted during the write-back, and the finally block unmutes it if any
    // exception is thrown.
    prop.mute();
    try {
      if(feature.getString("narrowtol").equals("auto"))
        feature.set("maxwidth", results.getDouble("collfacnarrowtol"));
    }
    finally {
      prop.unmute();
    }
  }
}
