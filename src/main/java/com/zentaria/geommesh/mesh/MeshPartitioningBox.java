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
  public MeshPartitioningBox(MeshOperationID.ID paramID)
  {
    super(paramID, "Box[cuboid]", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, new int[] { 1, 2, 3 }));
  }

  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt)
  {
    this.propSet = new PropSet("meshpartbox", "Mesh_partitioning_box");
    PropSet localPropSet = null;
    this.propSet.setUnitConverter(paramIUnitConverter);
    com.zentaria.core.props.FeatureUnitCheck localUnitCheck = new com.zentaria.core.props.FeatureUnitCheck(paramMeshFeature, PhysicalQuantityID.LENGTH.dimension());

    Object localObject = new DoubleProp("xmin", "X_minimum", (-1.0D / 0.0D), localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, paramMeshFeature, "X_minimum"));
    this.propSet.registerProp((Property)localObject);

    localObject = new DoubleProp("xmax", "X_maximum", (1.0D / 0.0D), localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(0, paramMeshFeature, "X_maximum"));
    this.propSet.registerProp((Property)localObject);

    localObject = new DoubleProp("ymin", "X_minimum", (-1.0D / 0.0D), localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, paramMeshFeature, "X_minimum"));
    this.propSet.registerProp((Property)localObject);

    localObject = new DoubleProp("ymax", "X_maximum", (1.0D / 0.0D), localUnitCheck);
    ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(1, paramMeshFeature, "X_maximum"));
    this.propSet.registerProp((Property)localObject);

    if (paramInt == 3) {
      localObject = new DoubleProp("zmin", "X_minimum", (-1.0D / 0.0D), localUnitCheck);
      ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, paramMeshFeature, "X_minimum"));
      this.propSet.registerProp((Property)localObject);
      localObject = new DoubleProp("zmax", "X_maximum", (1.0D / 0.0D), localUnitCheck);
      ((Property)localObject).annotate().add(new com.zentaria.core.selection.CoordinateSelector(2, paramMeshFeature, "X_maximum"));
      this.propSet.registerProp((Property)localObject);
    }

    localObject = new ChoiceProp("condition", "Include_element_if_box_contains", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp((Property)localObject);

    return this.propSet;
  }

  @Override
  protected void addOptions(GeomBuildOptions paramGeomBuildOptions) {
    paramGeomBuildOptions.set("condition", this.feature.getString("condition"));
    paramGeomBuildOptions.setDouble("xmin", this.feature.getDouble("xmin"));
    paramGeomBuildOptions.setDouble("xmax", this.feature.getDouble("xmax"));
    paramGeomBuildOptions.setDouble("ymin", this.feature.getDouble("ymin"));
    paramGeomBuildOptions.setDouble("ymax", this.feature.getDouble("ymax"));
    if (sDim == 3) {
      paramGeomBuildOptions.setDouble("zmin", this.feature.getDouble("zmin"));
      paramGeomBuildOptions.setDouble("zmax", this.feature.getDouble("zmax"));
    }
  }
}
