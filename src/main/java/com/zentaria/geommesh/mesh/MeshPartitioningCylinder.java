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
  public MeshPartitioningCylinder(MeshOperationID.ID paramID)
  {
    super(paramID, "Cylinder", new MeshOperation.SelectionSpec(new int[] { 3 }, new int[] { 1, 2, 3 }));
  }
  @Override
  public PropSet createPropSet(MeshFeature paramMeshFeature, IUnitConverter paramIUnitConverter, int paramInt) {
    this.propSet = new PropSet("meshpartcyl", "Mesh_partitioning_cylinder");
    PropSet localPropSet = null;
    this.propSet.setUnitConverter(paramIUnitConverter);
    com.zentaria.core.props.FeatureUnitCheck localUnitCheck = new com.zentaria.core.props.FeatureUnitCheck(paramMeshFeature, PhysicalQuantityID.LENGTH.dimension());

    InclusiveRangeCheck localRangeCheck = new InclusiveRangeCheck(0.0D, false, (1.0D / 0.0D), false);
    CheckList localCheckList1 = new CheckList();
    localCheckList1.add(localRangeCheck);
    localCheckList1.add(localUnitCheck);

    DoubleProp localRadiusProp = new DoubleProp("r", "Radius", 1.0D, localCheckList1);
    localRadiusProp.annotate().markGeometric();
    DoubleProp localTopProp = new DoubleProp("top", "Top_distance", (1.0D / 0.0D), localUnitCheck);
    localTopProp.annotate().markGeometric();
    DoubleProp localBottomProp = new DoubleProp("bottom", "Bottom_distance", (-1.0D / 0.0D), localUnitCheck);
    localBottomProp.annotate().markGeometric();

    this.propSet.registerProp(localRadiusProp);
    this.propSet.registerProp(localTopProp);
    this.propSet.registerProp(localBottomProp);
    CheckList localCheckList2 = new CheckList();
    DynamicCoordProp localDynamicCoordProp = new DynamicCoordProp(3, new GeomFeatureProperty(paramMeshFeature, ""));

    localCheckList2.add(new InclusiveRangeCheck((-1.0D / 0.0D), true, (1.0D / 0.0D), true));
    localCheckList2.add(new com.zentaria.core.props.FeatureUnitCheck(paramMeshFeature, PhysicalQuantityID.LENGTH.dimension()));
    localCheckList2.add(localDynamicCoordProp);
    VectorProp localVectorProp = new VectorProp("pos", "Position", "0 0 0", localCheckList2);
    this.propSet.registerProp(localVectorProp);

    com.zentaria.core.props.GeomUnitCheck localAngleCheck = null;
    if (paramMeshFeature != null) {
      localAngleCheck = new com.zentaria.core.props.GeomUnitCheck(paramMeshFeature.getSequence().getGeom(), PhysicalQuantityID.PLANEANGLE.dimension());
    }
    GeomFeatureProperty localGeomFeatureProperty = new GeomFeatureProperty(paramMeshFeature, "");
    com.zentaria.core.props.AxisProps.addAxisProps(paramIUnitConverter, localAngleCheck, null, localGeomFeatureProperty, "", paramMeshFeature, this.propSet);
    ChoiceProp localChoiceProp = new ChoiceProp("condition", "Include_element_if_cylinder_contains", "allvertices", new String[] { "allvertices", "somevertex" }, new String[] { "All_vertices", "Some_vertex" });

    this.propSet.registerProp(localChoiceProp);

    return this.propSet;
  }

  @Override
  protected void addOptions(GeomBuildOptions paramGeomBuildOptions) {
    paramGeomBuildOptions.set("condition", this.feature.getString("condition"));

    paramGeomBuildOptions.setDouble("pos", this.feature.getDoubleArray("pos"));

    paramGeomBuildOptions.setDouble("axis", this.feature.getDoubleArray("ax3"));
    paramGeomBuildOptions.setDouble("r", this.feature.getDouble("r"));
    paramGeomBuildOptions.setDouble("top", this.feature.getDouble("top"));
    paramGeomBuildOptions.setDouble("bottom", this.feature.getDouble("bottom"));
  }
}
