/*
 * Defines a box-shaped mesh partitioning operation. createPropSet registers lower and upper bounds
 * along each axis plus an inclusion condition, and addOptions later copies the values stored on
 * the feature under the same keys into the build options. Both methods use the same sDim == 3
 * test, so the z bounds are registered only in 3D and read only when they were registered.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshPartitioningBox extends MeshImportOperation
{
  public MeshPartitioningBox(MeshOperationID.ID id)
  {
    super(id, "Box[cuboid]", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 1, 2, 3 }));
  }

  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim)
  {
    // The set is stored in the inherited field as well as returned.
    this.propSet = new PropSet("meshpartbox", "Mesh_partitioning_box");
    this.propSet.setUnitConverter(converter);
    // One length-unit check is shared by every bound, so all of them are validated against the
    // same length dimension of the feature.
    com.zentaria.core.props.FeatureUnitCheck unitCheck = new com.zentaria.core.props.FeatureUnitCheck(feature, PhysicalQuantityID.LENGTH.dimension());

    // Lower bounds default to negative infinity and upper bounds to positive infinity, so a bound
    // left unchanged sets no limit along its axis.
    Object prop = new DoubleProp("xmin", "X_minimum", Double.NEGATIVE_INFINITY, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, feature, "X_minimum"));
    this.propSet.registerProp((Property)prop);

    prop = new DoubleProp("xmax", "X_maximum", Double.POSITIVE_INFINITY, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, feature, "X_maximum"));
    this.propSet.registerProp((Property)prop);

    prop = new DoubleProp("ymin", "X_minimum", Double.NEGATIVE_INFINITY, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, feature, "X_minimum"));
    this.propSet.registerProp((Property)prop);

    prop = new DoubleProp("ymax", "X_maximum", Double.POSITIVE_INFINITY, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, feature, "X_maximum"));
    this.propSet.registerProp((Property)prop);

    // z bounds exist only for a 3D space dimension, and addOptions uses the same test before it
    // reads zmin and zmax.
    if (sDim == 3) {
      prop = new DoubleProp("zmin", "X_minimum", Double.NEGATIVE_INFINITY, unitCheck);
      ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, feature, "X_minimum"));
      this.propSet.registerProp((Property)prop);
      prop = new DoubleProp("zmax", "X_maximum", Double.POSITIVE_INFINITY, unitCheck);
      ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, feature, "X_maximum"));
      this.propSet.registerProp((Property)prop);
    }

    // The default is allvertices, and the two value strings pair by position with the two display
    // labels, so allvertices shows as All_vertices.
    prop = new ChoiceProp("condition", "Include_element_if_box_contains", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp((Property)prop);

    return this.propSet;
  }

  @Override
  protected void addOptions(GeomBuildOptions options) {
    options.set("condition", this.feature.getString("condition"));
    options.setDouble("xmin", this.feature.getDouble("xmin"));
    options.setDouble("xmax", this.feature.getDouble("xmax"));
    options.setDouble("ymin", this.feature.getDouble("ymin"));
    options.setDouble("ymax", this.feature.getDouble("ymax"));
    if (sDim == 3) {
      options.setDouble("zmin", this.feature.getDouble("zmin"));
      options.setDouble("zmax", this.feature.getDouble("zmax"));
    }
  }
}
