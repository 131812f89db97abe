/*
 * Adds no mesh of its own: a build hands the sequence and feature to the mesh sizing as a corner
 * refinement and returns the input mesh unchanged. Its property set holds boundary, minimum angle
 * and refinement properties. All three are made with the same factory method and the unit
 * converter that is also set on the property set.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Operation that registers a refinement of the elements at sharp corners between
 * the selected boundaries with the mesh sizing.
 */

public class MeshCornerRefinement extends MeshOperation {

	@Override
	public String getDescription() {
		return "Corner_refinement";
	}

	static final SelectionSpec operationInfo = new SelectionSpec(new int[] {2, 3}, null, new int[] {0}, true, false);

	public MeshCornerRefinement(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = new PropSet("cornerrefprop", "Corner_refinement_properties");
		props.setUnitConverter(u);
		props.registerProp(MeshPropertyFactory.createBoundaryProperty(
						"boundary", p, u, dim));
		props.registerProp(MeshPropertyFactory.createBoundaryProperty(
						"minangle", p, u, dim));
		props.registerProp(MeshPropertyFactory.createBoundaryProperty(
						"refinement", p, u, dim));
		return props;
	}

	@Override
	public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {
		// Only the sizing is changed here; the returned mesh is the same object that came in.
		sizing.addCornerRefinement(this.sequence, this.feature);
		return data.mesh;
	}

	@Override
	public boolean isAttributeOperation() {
		return true;
	}
}
