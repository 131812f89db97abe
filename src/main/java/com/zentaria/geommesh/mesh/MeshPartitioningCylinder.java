/*
 * Defines a cylinder-shaped mesh partitioning operation. createPropSet registers the radius, the
 * top and bottom distances, a three-component position, the axis properties added by
 * AxisProps.addAxisProps and an inclusion condition. addOptions reads the stored values back from
 * the feature and writes them into the build options. The axis is stored on the feature as ax3 and
 * passed on under the option name axis.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitioningCylinder extends MeshImportOperation
{
  public MeshPartitioningCylinder(MeshOperationID.ID id)
  {
    super(id, "Cylinder", new MeshOperation.SelectionSpec(new int[] { 3 }, new int[] { 1, 2, 3 }));
  }
  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim) {
    this.propSet = new PropSet("meshpartcyl", "Mesh_partitioning_cylinder");
    this.propSet.setUnitConverter(converter);
    com.zentaria.core.props.FeatureUnitCheck unitCheck = new com.zentaria.core.props.FeatureUnitCheck(feature, PhysicalQuantityID.LENGTH.dimension());

    // Radius values are checked against the range from 0 to positive infinity and against the
    // feature length unit, so both checks go into one CheckList that the DoubleProp takes as a
    // single argument.
    InclusiveRangeCheck rangeCheck = new InclusiveRangeCheck(0.0D, false, Double.POSITIVE_INFINITY, false);
    CheckList radiusChecks = new CheckList();
    radiusChecks.add(rangeCheck);
    radiusChecks.add(unitCheck);

    // The radius defaults to 1.0, while top and bottom default to positive and negative infinity,
    // so by default no top or bottom limit is set.
    DoubleProp radiusProp = new DoubleProp("r", "Radius", 1.0D, radiusChecks);
    radiusProp.annotate().markGeometric();
    DoubleProp topProp = new DoubleProp("top", "Top_distance", Double.POSITIVE_INFINITY, unitCheck);
    topProp.annotate().markGeometric();
    DoubleProp bottomProp = new DoubleProp("bottom", "Bottom_distance", Double.NEGATIVE_INFINITY, unitCheck);
    bottomProp.annotate().markGeometric();

    this.propSet.registerProp(radiusProp);
    this.propSet.registerProp(topProp);
    this.propSet.registerProp(bottomProp);
    CheckList positionChecks = new CheckList();
    // This three-component coordinate property goes into the position checks below as one more
    // check, next to the range and unit checks.
    DynamicCoordProp coordProp = new DynamicCoordProp(3, new GeomFeatureProperty(feature, ""));

    positionChecks.add(new InclusiveRangeCheck(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true));
    positionChecks.add(new com.zentaria.core.props.FeatureUnitCheck(feature, PhysicalQuantityID.LENGTH.dimension()));
    positionChecks.add(coordProp);
    // The position is a three-component vector whose default is 0 0 0.
    VectorProp positionProp = new VectorProp("pos", "Position", "0 0 0", positionChecks);
    this.propSet.registerProp(positionProp);

    // Without a feature there is no geometry to take the angle unit from, so angleCheck stays null
    // and is passed to addAxisProps that way.
    com.zentaria.core.props.GeomUnitCheck angleCheck = null;
    if (feature != null) {
      angleCheck = new com.zentaria.core.props.GeomUnitCheck(feature.getSequence().getGeom(), PhysicalQuantityID.PLANEANGLE.dimension());
    }
    GeomFeatureProperty geomProperty = new GeomFeatureProperty(feature, "");
    // The axis properties are registered directly into this.propSet, so the set must already exist
    // before this call.
    com.zentaria.core.props.AxisProps.addAxisProps(converter, angleCheck, null, geomProperty, "", feature, this.propSet);
    ChoiceProp conditionProp = new ChoiceProp("condition", "Include_element_if_cylinder_contains", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp(conditionProp);

    return this.propSet;
  }

  @Override
  protected void addOptions(GeomBuildOptions options) {
    options.set("condition", this.feature.getString("condition"));

    options.setDouble("pos", this.feature.getDoubleArray("pos"));

    // The axis direction is read from the ax3 entry and sent under the key axis.
    options.setDouble("axis", this.feature.getDoubleArray("ax3"));
    options.setDouble("r", this.feature.getDouble("r"));
    options.setDouble("top", this.feature.getDouble("top"));
    options.setDouble("bottom", this.feature.getDouble("bottom"));
  }
}
