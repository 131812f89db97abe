/*
 * Defines an operation that creates a single mesh vertex at a given point. createPropSet registers
 * x and y coordinates, plus z in 3D, each defaulting to 0 and checked as a length. addOptions
 * copies these coordinates into the build options together with element dimension 0 and an empty
 * selection, because the operation takes no selection.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshProblemFeature;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.Set;

public class MeshPartitioningVertex extends MeshImportOperation
{
  public MeshPartitioningVertex(MeshOperationID.ID id)
  {
    super(id, "Create_vertex", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, null, false));
  }

  @Override
  public boolean hasSelection()
  {
    // No selection is used, because the point comes only from the coordinate properties.
    return false;
  }

  @Override
  public PropSet createPropSet(MeshFeature feature, IUnitConverter converter, int sDim)
  {
    PropSet set = new PropSet("meshpartvertex", "Mesh_partitioning_vertex");
    set.setUnitConverter(converter);

    com.zentaria.core.props.FeatureUnitCheck unitCheck = new com.zentaria.core.props.FeatureUnitCheck(feature, PhysicalQuantityID.LENGTH.dimension());
    Object prop = new DoubleProp("posx", "x", 0.0D, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, feature, ""));
    set.registerProp((Property)prop);

    prop = new DoubleProp("posy", "y", 0.0D, unitCheck);
    ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, feature, ""));
    set.registerProp((Property)prop);
    // z is registered only in 3D, and addOptions reads posz under the same condition.
    if (sDim == 3) {
      prop = new DoubleProp("posz", "z", 0.0D, unitCheck);
      ((Property)prop).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, feature, ""));
      set.registerProp((Property)prop);
    }
    return set;
  }

  @Override
  protected void addOptions(GeomBuildOptions options) {
    options.setDouble("posx", this.feature.getDouble("posx"));
    options.setDouble("posy", this.feature.getDouble("posy"));
    if (sDim == 3) {
      options.setDouble("posz", this.feature.getDouble("posz"));
    }
    // Sets dimension 0 and an empty selection array, which matches hasSelection returning false.
    options.set("edim", 0);
    options.setIntArray("selection", new int[0]);
  }

  @Override
  public double getWorkEstimate()
  {
    return 2.0D;
  }

  @Override
  NamedPrimitive<MeshOperation.ValidFaceTopology, MeshProblemFeature> getFaceTopology(Set<Integer> faces)
  {
    // The result is always UNSURE with no problem feature, whatever set of faces is passed in.
    return new NamedPrimitive(MeshOperation.ValidFaceTopology.UNSURE, null);
  }
}
