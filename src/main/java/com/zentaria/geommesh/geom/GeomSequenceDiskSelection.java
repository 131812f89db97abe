/*
 * Selects geometry in the plane by a disk region: the ring between an inner and an outer radius,
 * limited to the sector between a start and an end angle. createRegion reads these values from the
 * feature and widens the radii by the tolerance. The entity tests defer to the geometry object and
 * the vertex search to GeomSequenceUtil, while hasVerticesInRegion checks the vertices one by one.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.util.classes.CsBitSet;
import com.zentaria.util.exceptions.FlException;

public class GeomSequenceDiskSelection extends GeomSequenceCoordinateSelection
{
  public GeomSequenceDiskSelection(String tag)
  {
    super(tag);
  }

  @Override
  protected PropBlock[] usesImportedCache()
  {
    return new PropBlock[] {
      new GeomSelectionBuilder.ContinuousTangentLevel(this),
      new GeomSelectionBuilder.InputEntitiesSelection(this),
      new GeomSelectionBuilder.DimensionPosition(this,"diskcenter","Disk_center"),
      new GeomSelectionBuilder.DiskSizeAndShape(this),
      new GeomSelectionBuilder.OutputEntities(GeomSelectionBuilder.OutputEntities.Type.DISK),
      new GeomSelectionBuilder.ResultingSelection(),

    };
  }

  /**
   * Disk settings as built by createRegion: radii widened by the tolerance, a two-coordinate
   * center, and angles in radians with endAngle between startAngle and one full turn above it.
   */
  private static class DiskRegion implements CoordinateRegion
  {
    public double outerRadius;
    public double innerRadius;
    public double startAngle;
    public double endAngle;
    public double[] center;
  }

  @Override
  protected boolean isEntityInRegion(CoordinateRegion region,GeomObject g,int dim,boolean inside,int minRenderLevel)
  {
    DiskRegion disk = (DiskRegion) region;
    return g.isInDisk(minRenderLevel,disk.center,
                         disk.outerRadius,disk.innerRadius,
                         disk.startAngle,disk.endAngle,dim,inside);
  }

  @Override
  protected int[] findEntitiesInRegion(CoordinateRegion region,GeomObject g,
                                       int dim,boolean inside,int[] inputEntities,int minRenderLevel)
  {
    DiskRegion disk = (DiskRegion) region;
    return g.findEntitiesInDisk(minRenderLevel,disk.center,
                                disk.outerRadius,disk.innerRadius,
                                disk.startAngle,disk.endAngle,
                                dim,inside,inputEntities);
  }

  @Override
  protected boolean hasVerticesInRegion(CoordinateRegion region,GeomObject g,boolean allVertices)
  {
    DiskRegion disk = (DiskRegion) region;
    double[][] v = g.getVertexCoord();
    // The vertex test receives the squared radii together with the angular span.
    double diskOuterRadius2 = disk.outerRadius*disk.outerRadius;
    double diskInnerRadius2 = disk.innerRadius*disk.innerRadius;
    double angle = Math.abs(disk.endAngle-disk.startAngle);
    // Unit directions of the two sector edges, measured from the x axis; e.g. a start angle of π/2
    // gives (0, 1).
    double[] v1 = new double[] { Math.cos(disk.startAngle),Math.sin(disk.startAngle) };
    double[] v2 = new double[] { Math.cos(disk.endAngle),Math.sin(disk.endAngle) };
    // Only the first two coordinate rows are read, so vertices are treated as planar points. The
    // loop stops at the first vertex that settles the result; with no vertices the result is true
    // for allVertices and false otherwise.
    for (int i = 0;i < v[0].length;++i)
    {
      double[] vertex = new double[] { v[0][i],v[1][i] };
      boolean inside = GeomSequenceUtil.isVertexInsideDisk(vertex,disk.center,
                                                           diskOuterRadius2,diskInnerRadius2,angle,v1,v2);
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
    DiskRegion disk = (DiskRegion) region;
    return GeomSequenceUtil.findVerticesInDisk(g,disk.center,disk.outerRadius,disk.innerRadius,
                                               disk.startAngle,disk.endAngle);
  }

  @Override
  protected CoordinateRegion createRegion(double epsilon)
  {
    DiskRegion region = new DiskRegion();
    double px = feature.getDouble("posx");
    double py = feature.getDouble("posy");
    // The center is built from the separate posx and posy values.
    region.center = new double[] { px,py };
    // The outer radius grows and the inner radius shrinks by epsilon, with the inner one kept at 0
    // or above, and the two must still be ordered; e.g. r = 1 and rin = 2 raise an error.
    region.outerRadius = feature.getDouble("r") + epsilon;
    region.innerRadius = feature.getDouble("rin") - epsilon;
    if (region.innerRadius < 0)
      region.innerRadius = 0;
    if (region.outerRadius < region.innerRadius)
      throw new FlException("Inner radius must be smaller than or equal to outer radius.");
    region.startAngle = geomSequence.getRadians(feature.getDouble("angle1"));
    region.endAngle = geomSequence.getRadians(feature.getDouble("angle2"));
    // epsilon now serves as a fixed angle tolerance in radians. endAngle moves up by whole turns
    // until it is at least startAngle, then down while it exceeds startAngle by more than 2π, so 0
    // to 3π ends as 0 to π.
    epsilon = 1e-12;
    while (region.startAngle > region.endAngle)
      region.endAngle += 2*Math.PI;
    while (region.endAngle > region.startAngle + 2*Math.PI + epsilon)
      region.endAngle -= 2*Math.PI;

    return region;
  }
}
