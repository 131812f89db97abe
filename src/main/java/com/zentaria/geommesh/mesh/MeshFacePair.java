/*
 * Registers a face pair with the shared MeshSizing instead of changing the mesh. doBuild hands the
 * operation itself to the sizing object and returns the incoming mesh unchanged. createPropSet
 * defines the source and destination properties that describe the pair.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Operation that registers a source/destination face pair with the mesh sizing.
 */

@SuppressWarnings("serial")
public class MeshFacePair extends MeshOperation {

	@Override
	public String getDescription() {
		return "#Face Pair"; 
	}

	static final SelectionSpec operationInfo = new SelectionSpec(new int[] {3}, false);

	public MeshFacePair(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = new PropSet("meshpairprop", "Copy_pair_properties");
		props.registerProp(MeshPropertyFactory.createSourceTargetProperty(
						"source", p, dim, 2));
		props.registerProp(MeshPropertyFactory.createSourceTargetProperty(
						"destination", p, dim, 2));
		return props;
	}

	@Override
	public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {
		// Recording the pair on the sizing passed in is the only effect of a build, so later
		// operations that read the same sizing see it, while data.mesh is returned as is.
		sizing.addFacePair(this);
		return data.mesh;
	}

	@Override
	public boolean hasSelection() {
		return false;
	}

	@Override
	boolean isSelectionDependent() {
		return false;
	}
}
