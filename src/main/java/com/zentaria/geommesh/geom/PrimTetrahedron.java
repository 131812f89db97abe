/*
 * Defines a tetrahedron from a 3-by-4 matrix whose columns are its four vertices, built as a solid
 * or a surface according to "type". The built shape is then placed with the transform of the
 * chosen work plane.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CoordMatrixCheck;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;

public class PrimTetrahedron extends GeomBasePrimFeature
{
  public PrimTetrahedron(String featureID)
  {
    super(featureID);
  }

  @Override
  public PropSet createPropSet(IGeomOperation.SequenceInfo info)
  {
    PropSet props = super.createPropSet(info);

    // The checks run in order: shape and coordinate names of the matrix, then non-negativity, then
    // a length unit.
    CheckChain cl = new CheckChain(new PropCheck[] {
        new CoordMatrixCheck(3, 4, new String[] { "1", "2", "3", "4", "x", "y", "z" }, getDynamicCoordNames(), new int[] { 4, 5, 6 }),
        new NonNegativeCheck(),
        new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature) });

    // Rows are x, y, z and columns are vertices, so the default is (0,0,0), (0,1,0), (1,0,0) and
    // (0,0,1).
    double[][] def = { { 0.0D, 0.0D, 1.0D, 0.0D }, { 0.0D, 1.0D, 0.0D, 0.0D }, { 0.0D, 0.0D, 0.0D, 1.0D } };

    Property prop = new DoubleMatrixProp("p", "Vertices", def, cl);

    // The allowed values of "p" depend on "workplanesrc" and "workplane", so changing either
    // affects what the check accepts.
    prop.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });

    prop.annotate().buildParam();
    props.registerProp(prop);

    PropChoices pc = new PropChoices(GeomPrimFeature.TYPE.getTypeNames(info.sdim), GeomPrimFeature.TYPE.getTypeDescriptions(info.sdim));

    // The feature id "tetrahedron2" defaults to a surface; every other id defaults to a solid.
    GeomPrimFeature.TYPE def2 = this.getID().equals("tetrahedron2") ? GeomPrimFeature.TYPE.Surface : GeomPrimFeature.TYPE.Solid;
    prop = new StringProp("type", "Type", def2.toString(), pc);
    prop.annotate().buildParam();
    props.registerProp(prop);

    return props;
  }

  @Override
  public Geom doExecutePrimitive()
  {
    GeomBuildOptions opts = new GeomBuildOptions();
    opts.set("p", this.feature.getDoubleMatrix("p"));
    opts.set("coordsys", getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));

    String type = this.feature.getString("type");
    int dim = GeomPrimFeature.TYPE.getDimensionForName(type, this.geomSequence.getSDim());

    Geom3 res = Geom3.createTetrahedron(dim, opts);
    // A zero shift and a zero angle about the z axis are passed, so the coordsys matrix is the
    // only transform given.
    res.transform(new double[] { 0.0D, 0.0D, 0.0D }, new double[] { 0.0D, 0.0D, 1.0D }, 0.0D, opts.getMatrix("coordsys"));

    return res;
  }
}
