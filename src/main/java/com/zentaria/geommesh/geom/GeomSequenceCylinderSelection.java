/*
 * Selects geometry by a cylindrical region: the annular sector between an inner and an outer
 * radius, bounded by a bottom and a top along an axis and by a start and an end angle.
 * createRegion reads these values from the feature and widens them. The entity tests hand the
 * values to the geometry object and the vertex search hands them to GeomSequenceUtil, while
 * hasVerticesInRegion checks the vertices itself. Property changes that do not come from defaults
 * also refresh the axis properties.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.coordinates.AxisUtil;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

public class GeomSequenceCylinderSelection extends GeomSequenceCoordinateSelection
{
  public GeomSequenceCylinderSelection(String tag)
  {
    super(tag);
  }

  /**
   * Property blocks used by this selection: tangent handling, input entities, size and shape,
   * position, axis, output entities and the resulting selection.
   */
  @Override
  protected PropBlock[] usesImportedCache()
  {
    return new PropBlock[] {
      new GeomSelectionBuilder.ContinuousTangentLevel(this),
      new GeomSelectionBuilder.InputEntitiesSelection(this),
      new GeomSelectionBuilder.CylinderSizeAndShape(this),
      new GeomSelectionBuilder.PositionProps(this),
      new GeomSelectionBuilder.AxisProps(this),
      new GeomSelectionBuilder.OutputEntities(GeomSelectionBuilder.OutputEntities.Type.CYLINDER),
      new GeomSelectionBuilder.ResultingSelection(),
    };
  }

  /**
   * Cylinder settings as built by createRegion: radii and top/bottom already widened by the
   * tolerance, and angles in radians with endAngle at least startAngle. rotation is perpendicular
   * to axis and is turned about it by the start and end angles.
   */
  private static class CylinderRegion implements CoordinateRegion
  {
    public double outerRadius;
    public double innerRadius;
    public double top;
    public double bottom;
    public double startAngle;
    public double endAngle;
    public double[] center;
    public double[] axis;
    public double[] rotation;
  }

  @Override
  protected boolean isEntityInRegion(CoordinateRegion region,GeomObject g,int dim,boolean inside,int minRenderLevel)
  {
    CylinderRegion cyl = (CylinderRegion) region;
    return g.isInCylinder(minRenderLevel,cyl.center,cyl.axis,cyl.rotation,
                          cyl.outerRadius,cyl.innerRadius,cyl.top,cyl.bottom,
                          cyl.startAngle,cyl.endAngle,dim,inside);
  }

  @Override
  protected int[] findEntitiesInRegion(CoordinateRegion region,GeomObject g,
                                       int dim,boolean inside,int[] inputEntities,int minRenderLevel)
  {
    CylinderRegion cyl = (CylinderRegion) region;
    return g.findEntitiesInCylinder(minRenderLevel,cyl.center,cyl.axis,cyl.rotation,
                                    cyl.outerRadius,cyl.innerRadius,cyl.top,cyl.bottom,
                                    cyl.startAngle,cyl.endAngle,dim,inside,inputEntities);
  }

  @Override
  protected boolean hasVerticesInRegion(CoordinateRegion region,GeomObject g,boolean allVertices)
  {
    CylinderRegion cyl = (CylinderRegion) region;
    double[][] v = g.getVertexCoord();
    // The vertex test takes the radii in squared form.
    double cylinderOuterRadius2 = cyl.outerRadius*cyl.outerRadius;
    double cylinderInnerRadius2 = cyl.innerRadius*cyl.innerRadius;
    double[] axis = cyl.axis;
    ArrayUtil.normalize(axis);
    double angle1 = cyl.startAngle;
    double angle2 = cyl.endAngle;
    // createRegion keeps endAngle at or above startAngle, so this is the span; e.g. 300° to 60°
    // becomes 5.236 to 7.330 rad, a span of 2.094 rad (120°).
    double angle = Math.abs(angle2-angle1);
    // v1 and v2 are the rotation vector turned about the axis to the start and end angles, and n1
    // and n2 are their cross products with the axis. All four are computed once and reused for
    // every vertex.
    double[] v1 = GeomSequenceUtil.rotate3Dvector(axis,cyl.rotation,angle1);
    double[] v2 = GeomSequenceUtil.rotate3Dvector(axis,cyl.rotation,angle2);
    double[] n1 = ArrayUtil.cross(axis,v1);
    double[] n2 = ArrayUtil.cross(axis,v2);
    // Vertex coordinates come as one row per axis, and three rows (x, y, z) are read here.
    for (int i = 0;i < v[0].length;++i)
    {
      double[] vertex = new double[] { v[0][i],v[1][i],v[2][i] };
      boolean inside = GeomSequenceUtil.isVertexInsideCylinder(vertex,cyl.center,
                      cylinderOuterRadius2,cylinderInnerRadius2,cyl.top,cyl.bottom,
                      axis,angle,v1,v2,n1,n2);
      // Returns at the first vertex that settles the answer. With no vertices the loop never runs,
      // so the result is true for allVertices and false otherwise.
      if (allVertices && !inside)
        return false;
      if (!allVertices && inside)
        return true;
    }
    return allVertices;
   }

  @Override
  protected CsBitSet findVerticesInRegion(CoordinateRegion region,GeomObject g)
  {
    CylinderRegion cyl = (CylinderRegion) region;
    return GeomSequenceUtil.findVerticesInCylinder(g,cyl.center,cyl.axis,cyl.rotation,
                                       cyl.outerRadius,cyl.innerRadius,cyl.top,cyl.bottom,
                                       cyl.startAngle,cyl.endAngle);
  }

  @Override
  public void notifyPropertyChanged(boolean fromDefault,PropValue value)
  {
    super.notifyPropertyChanged(fromDefault,value);
    // Only changes that do not come from defaults trigger the axis update, and it runs after the
    // superclass has handled the change.
    if (!fromDefault)
      AxisUtil.updateAxisProperties(feature);
  }

  @Override
  protected CoordinateRegion createRegion(double epsilon)
  {
    CylinderRegion region = new CylinderRegion();
    region.center = feature.getDoubleArray("pos");
    region.axis = feature.getDoubleArray("ax3");
    // Radii, top and bottom are pushed outward by epsilon, so geometry within the tolerance of a
    // boundary still counts, and a negative inner radius is clamped to 0. E.g. r = 1, rin = 0 and
    // epsilon 1e-12 give radii 1+1e-12 and 0.
    region.outerRadius = feature.getDouble("r") + epsilon;
    region.innerRadius = feature.getDouble("rin") - epsilon;
    if (region.innerRadius < 0)
      region.innerRadius = 0;
    if (region.outerRadius < region.innerRadius)
      throw new FlException("Inner radius must be smaller than or equal to outer radius.");
    region.top = feature.getDouble("top") + epsilon;
    region.bottom = feature.getDouble("bottom") - epsilon;

    // The center keeps only as many coordinates as the space dimension has; any dimension other
    // than 1, 2 or 3 is an error.
    switch(geomSequence.getSDim())
    {
      case 1 :
              region.center = new double[]{region.center[0]};
              break;
      case 2 :
              region.center = new double[]{region.center[0],region.center[1]};
              break;
      case 3 :
              break;
      default:
              throw new FlException("Internal selection error");
    }
    region.startAngle = geomSequence.getRadians(feature.getDouble("angle1"));
    region.endAngle = geomSequence.getRadians(feature.getDouble("angle2"));
    // epsilon is reused here as a fixed angular tolerance in radians, separate from the length
    // tolerance above.
    epsilon = 1e-12;
    // Brings endAngle to no more than one turn above startAngle. E.g. 300° and 60° (5.236 and
    // 1.047 rad) become 5.236 and 7.330. A span larger than 2π, such as 0 to 4π, is reduced to 0
    // to 2π.
    while (region.startAngle > region.endAngle)
      region.endAngle += 2*Math.PI;
    while (region.endAngle > region.startAngle + 2*Math.PI + epsilon)
      region.endAngle -= 2*Math.PI;

    // The perpendicular vector fixes where angle zero lies around the axis.
    region.rotation = AxisUtil.perpendicularVector(region.axis);
    return region;
  }
}
