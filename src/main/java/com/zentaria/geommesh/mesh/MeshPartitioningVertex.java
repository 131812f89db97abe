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
  public MeshPartitioningVertex(MeshOperationID.ID paramID)
  {
    super(paramID, "Create_vertex", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, null, false));
  }

  @Override
  public boolean hasSelection()
  {
    return false;
  }

  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt)
  {
    PropSet localPropSet = new PropSet("meshpartvertex", "Mesh_partitioning_vertex");
    localPropSet.setUnitConverter(paramIUnitConverter);

    com.zentaria.core.props.FeatureUnitCheck localUnitCheck = new com.zentaria.core.props.FeatureUnitCheck(paramMeshFeature, PhysicalQuantityID.LENGTH.dimension());
    Object localObject = new DoubleProp("posx", "x", 0.0D, localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, paramMeshFeature, ""));
    localPropSet.registerProp((Property)localObject);

    localObject = new DoubleProp("posy", "y", 0.0D, localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, paramMeshFeature, ""));
    localPropSet.registerProp((Property)localObject);
    if (paramInt == 3) {
      localObject = new DoubleProp("posz", "z", 0.0D, localUnitCheck);
      ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, paramMeshFeature, ""));
      localPropSet.registerProp((Property)localObject);
    }
    return localPropSet;
  }

  @Override
  protected void addOptions(GeomBuildOptions paramGeomBuildOptions) {
    paramGeomBuildOptions.setDouble("posx", this.feature.getDouble("posx"));
    paramGeomBuildOptions.setDouble("posy", this.feature.getDouble("posy"));
    if (sDim == 3) {
      paramGeomBuildOptions.setDouble("posz", this.feature.getDouble("posz"));
    }
    paramGeomBuildOptions.set("edim", 0);
    paramGeomBuildOptions.setIntArray("selection", new int[0]);
  }

  @Override
  public double getWorkEstimate()
  {
    return 2.0D;
  }

  @Override
  NamedPrimitive<MeshOperation.ValidFaceTopology, MeshProblemFeature> getFaceTopology(Set<Integer> paramSet)
  {
    return new NamedPrimitive(MeshOperation.ValidFaceTopology.UNSURE, null);
  }
}
