/*
 * Defines a hexahedron primitive. createPropSet declares a type choice and a matrix of eight
 * vertex coordinates. doExecutePrimitive reads those stored values back and builds the hexahedron
 * in the dimension derived from the type. It reports any builder warning on the feature, then maps
 * the result through the work plane transformation.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.geommesh.geom.GeomPrimFeature.TYPE;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VertexCoordCheck;

public class PrimHexahedron extends GeomBasePrimFeature {
	public PrimHexahedron(String fid) {
		super(fid);
	}

	public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
		PropSet ps = super.createPropSet(sequenceInfo);
		ps.setCurrentGroupDescription("Object_type");

		final int sdim = sequenceInfo.sdim;

		PropChoices o_type_options = new PropChoices(TYPE.getTypeNames(sdim), TYPE.getTypeDescriptions(sdim));

		// The feature ID "hexahedron2" defaults to a surface, and every other ID defaults to a
		// solid.
		TYPE f_default = (this.getID().equals("hexahedron2")) ? TYPE.Surface : TYPE.Solid;
		Property fo_type = new StringProp("type", "Type", f_default.toString(), o_type_options);
		fo_type.annotate().markBuildDependent();
		ps.registerProp(fo_type);

		ps.setCurrentGroupDescription("Vertices");

		// Rows hold x, y and z, and columns hold the eight vertices, so the default is the unit
		// cube: vertices 1 to 4 lie at z = 0 and vertices 5 to 8 at z = 1.
		double[][] f_defv = new double[][] { { 0, 0, 1, 1, 0, 0, 1, 1 }, { 0, 1, 1, 0, 0, 1, 1, 0 }, { 0, 0, 0, 0, 1, 1, 1, 1 } };
		Property fo_vertices = new DoubleMatrixProp("p", "Vertices", f_defv,
			new CheckChain(
				new PropCheck[] { new VertexCoordCheck(3, 8, new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "x", "y", "z" }, getDynamicCoordNames(), new int[] { 8, 9, 10 }),
					new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, this.feature) }));
		// Ties the allowed vertex values to the work plane source and work plane properties.
		fo_vertices.getCheck().setAllowedValuesDependProps(new String[] { "workplanesrc", "workplane" });
		fo_vertices.annotate().markBuildDependent();
		ps.registerProp(fo_vertices);

		return ps;
	}

	public Geom doExecutePrimitive() {
		GeomBuildOptions options = new GeomBuildOptions();
		options.set("p", this.feature.getDoubleMatrix("p"));

		options.set("coordsys", getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
		String type = this.feature.getString("type");
		// The stored type name is turned into a geometric dimension relative to the sequence's
		// space dimension.
		final int dim = TYPE.getDimensionForName(type, this.geomSequence.getSDim());
		// A one-element array serves as an out parameter for the builder's warning text, and an
		// empty string means there was no warning.
		String[] warnings = { "" };
		Geom3 res = Geom3.createHexahedron(dim, options, warnings);

		if (!warnings[0].isEmpty()) {
			this.feature.problem().create("warning1", "GeomWarning").set("message", warnings[0]);
		}

		// Applies the work plane coordinate system held in options, with a zero rotation angle
		// about the z axis.
		res.transform(new double[] { 0, 0, 0 }, new double[] { 0, 0, 1 }, 0, options.get("coordsys"));
		return res;
	}
}
