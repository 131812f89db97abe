/*
 * Creates mesh vertices at coordinates given as x, y and, in 3D, z vectors. createPropSet
 * registers one vector property per space dimension and a relative snapping tolerance. addOptions
 * later reads those values back from the feature and writes them into the build options, together
 * with an "edim" value of 1. Before writing, a scalar coordinate is broadcast to the length of the
 * other vectors, so every array passed on has the same length.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

public class MeshCreateVertices
  extends MeshImportOperation
{
  public MeshCreateVertices(MeshOperationID.ID opid)
  {
    super(opid, "Create_vertices", new MeshOperation.SelectionSpec(new int[] { 2, 3 }, null, false));
  }
  
  public boolean hasSelection()
  {
    // Reports no selection, although the constructor still passes a selection spec to the
    // superclass.
    return false;
  }
  
  public PropSet createPropSet(MeshFeature feature, IUnitConverter unitConv, int sDim_)
  {
    PropSet ps = new PropSet("meshcreateverticessprop", "Mesh create vertices properties");
    ps.setUnitConverter(unitConv);
    
    // One check chain is shared by every coordinate property: non-negative values, the length
    // dimension of the feature, and a RangeCheck from 1 to Integer.MAX_VALUE.
    CheckChain dblchk = new CheckChain();
    dblchk.add(new NonNegativeCheck());
    dblchk.add(new com.zentaria.core.check.DimensionCheck(feature, PhysicalQuantityID.LENGTH.dimension()));
    dblchk.add(new RangeCheck(1, Integer.MAX_VALUE));
    
    String[] coord = { "x", "y", "z" };
    // coord holds three names, so the loop covers x and y in 2D and x, y and z in 3D; an sDim_
    // above 3 would index past the array.
    for (int i = 0; i < sDim_; i++)
    {
      Property prop = new VectorProp(coord[i], coord[i], new double[] { 0.0D }, dblchk);
      // Property i is tied to coordinate index i of the selection, so x maps to 0, y to 1 and z to
      // 2.
      prop.annotate().setSelectionInfo(new com.zentaria.core.selection.CoordinateSelectionInfo(i, feature, ""));
      ps.registerProp(prop);
    }
    // The default tolerance is 0.001, kept between 0 and 1 by the range check.
    ps.registerProp(new DoubleProp("relsnaptol", "Relative_snapping_tolerance", 0.001D, new InclusiveRangeCheck(0.0D, true, 1.0D, false)));
    
    return ps;
  }
  
  public double getWorkEstimate()
  {
    return 3.0D;
  }
  
  protected void addOptions(GeomBuildOptions opt)
  {
    opt.setInt("edim", 1);
    opt.setDouble("relsnaptol", this.feature.getDouble("relsnaptol"));
    double[] xin = this.feature.getDoubleArray("x");
    double[] yin = this.feature.getDoubleArray("y");
    // size holds the common vector length and starts as the length of x.
    int size = xin.length;
    // A scalar coordinate is expanded to the length of the other coordinate vector
    if (xin.length != yin.length) {
      // Differing lengths are allowed only when one side has length 1; for example, x of length 3
      // and y of length 2 throws.
      if ((xin.length != 1) && (yin.length != 1)) {
        throw new FlException("Coordinate_vectors_must_have_the_same_length_or_be_scalar");
      }
      // x is a vector and y a scalar, so y is repeated: x=[0,1,2] and y=[5] give y=[5,5,5].
      if ((xin.length != 1) && (yin.length == 1))
      {
        double val = yin[0];
        yin = new double[size];
        for (int i = 0; i < size; i++) {
          yin[i] = val;
        }
      }
      else
      {
        // Here x is the scalar, so size switches to the length of y and x is repeated.
        size = yin.length;
        double val = xin[0];
        xin = new double[size];
        for (int i = 0; i < size; i++) {
          xin[i] = val;
        }
      }
    }
    if (this.sDim == 3)
    {
      double[] zin = this.feature.getDoubleArray("z");
      if (size != zin.length) {
        // z is compared with the common x/y length computed above, not with either original array.
        if ((size != 1) && (zin.length != 1)) {
          throw new FlException("Coordinate_vectors_must_have_the_same_length_or_be_scalar");
        }
        if ((size != 1) && (zin.length == 1))
        {
          double val = zin[0];
          zin = new double[size];
          for (int i = 0; i < size; i++) {
            zin[i] = val;
          }
        }
        else
        {
          // z is the vector and x and y both have length 1: x=[1], y=[2], z=[0,4] give x=[1,1] and
          // y=[2,2].
          size = zin.length;
          double valx = xin[0];
          double valy = yin[0];
          xin = new double[size];
          yin = new double[size];
          for (int i = 0; i < size; i++)
          {
            xin[i] = valx;
            yin[i] = valy;
          }
        }
      }
      opt.setDoubleArray("z", zin);
    }
    opt.setDoubleArray("x", xin);
    opt.setDoubleArray("y", yin);
  }
}
