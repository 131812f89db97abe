/*
 * Fills holes in a mesh through the import-operation base. The property set chooses between an
 * automatic and a manual maximum hole perimeter. propagateProblems replaces that perimeter with an
 * estimate when automatic is chosen, and addOptions passes the perimeter and the join flag to the
 * native build options. Because addOptions reads the stored feature value, the automatic estimate
 * reaches the options only if propagateProblems has run first.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Fill Holes mesh operation.
 */

@SuppressWarnings("serial")
public class MeshFillHoles extends MeshImportOperation {

	public MeshFillHoles(MeshOperationID.ID id) {
		super(id, "Fill_holes", new SelectionSpec(new int[] {3}, new int[] {2}, false));
	}

	@Override
	public boolean hasSelection() {
		return true;
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet ps = new PropSet("meshfillholesprop", "Mesh_fill_holes_properties");
		ChoiceProp tol = new ChoiceProp("fillholestol", "Fill_holes_tolerance",
				"auto", new String[] { "auto",
						"manual" }, new String[] { "Automatic", "Manual" });
		CheckList checks = new CheckList();
		checks.add(new NonNegativeCheck(0.0));
		checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), u, p));
		// The perimeter is a sub-property of the manual choice only, and its checks reject values
		// below zero and require a length unit.
		tol.registerProp("manual", new DoubleProp(
				"maxholeperimeter", "Maximum_hole_perimeter", 0.01, checks));
		BooleanProp join = new BooleanProp("join", "Join_with_selected_boundaries", true);
		ps.registerProp(tol);
		ps.registerProp(join);
		return ps;
	}

	@Override
	public double getWorkEstimate() {
		return 5;
	}

	@Override
	protected void propagateProblems(MeshBuildData data, boolean isMaster) {
		super.propagateProblems(data, isMaster);
		// In automatic mode the stored perimeter is overwritten with ten times the size estimate
		// of all the operation's entities, so an estimate of 0.002 gives 0.02; manual mode keeps
		// the user's value.
		if ("auto".equals(feature.getString("fillholestol"))) {
			double d = data.mesh.getSizeEstimate(getAllEntities());
			feature.set("maxholeperimeter", d * 10);
		}
	}

	@Override
	protected void addOptions(GeomBuildOptions g) {
		g.setDoubleOption("maxholeperimeter", feature.getDouble("maxholeperimeter"));
		// The boolean is sent as a 1 or 0 flag.
		g.setFlagOption("join", feature.getBoolean("join") ? 1 : 0);
	}
}
