/*
 * Runs free meshing on the selected entities. doBuild takes a snapshot of the entity counts and
 * sizing, merges local sizing properties, and turns sizing and properties into GeomBuildOptions.
 * It then hands the mesh and geometry to MeshLibRunner and afterwards records the changed domains,
 * the error log and warnings about sizes the run replaced. The trimethod property, added on top of
 * the shared free-meshing properties, chooses the face method through setMethodOption.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class MeshFree extends MeshFreeOperation {

	@Override
	public String getDescription() {
		return "Free"; 
	}

	static final SelectionSpec operationInfo = new SelectionSpec(new int[] {0, 1, 2, 3}, true);

	public MeshFree(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = super.createPropSet(p, u, dim);
		props
				.registerProp(MeshPropertyFactory.createOptionProperty(
						"trimethod", u, p));
		return props;
	}

	@Override
	public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {
		Mesh initialMesh = data.mesh;
		
		// Counts and custom-size flags are captured before anything changes, so
		// warnOverwrittenSizes can compare them with the sizing left after the run.
		int[][] nEntities = getMeshEntityCounts(initialMesh);
		
		sizing = getLocalProperties(sizing, isMaster);
		
		// The copy keeps the sizing state from before the build, whatever the run later does to
		// sizing.
		MeshSizing initialSizing = new MeshSizing(sizing);
		boolean[][] initialRestrictedSizing = sizing.findCustomSizes();

		GeomBuildOptions g = sizing.buildMeshProperties(sequence, data, null);

		// add a specific treatment for the trimethod property
		ArrayList<String> optionPropnames = new ArrayList<String>();
		optionPropnames.add("trimethod");
		// trimethod gets separate handling: it is passed to toProp by an explicit name list, and
		// setMethodOption then maps its value onto the native method option.
		this.propSet.toProp(g, optionPropnames);
		
		setMethodOption(g, "trimethod");

		// Set selection.
		saveSelection(g, initialMesh);
		checkEntitiesMeshed(initialMesh, sDim);

		// Optional Delaunay version from a system property
		String delaunayversion = System
				.getProperty("cs.meshdelaunayversion");
		if (delaunayversion != null) {
			// A non-numeric system property value makes parseInt throw NumberFormatException,
			// which propagates out of doBuild.
			g.addIntOption("delaunayversion", Integer
					.parseInt(delaunayversion));
		}

		// Sanity check for automatic sequences
		if (sequence.isAutomatic()) {
			g.setOption("sanitycheck", "on");
		}

		MeshLog errlog = new MeshLog();

		MeshLibRunner runner = new MeshLibRunner(initialMesh, data.geom.getGeom(), g, 
				errlog, MeshLibOperation.DEFAULT);
		
		runner.run();
		Mesh generatedMesh = runner.getResultMesh();

		// The domains the native log reports as meshed are handed to allocateChangedDomains before
		// the log is turned into feature messages.
		allocateChangedDomains(errlog.getValue("mesheddom"));
		restoreMeshErrorLog(data, errlog, isMaster, sizing);
		
		warnOverwrittenSizes(initialSizing, sizing, nEntities, initialRestrictedSizing);
		
		return generatedMesh;
	}

}
