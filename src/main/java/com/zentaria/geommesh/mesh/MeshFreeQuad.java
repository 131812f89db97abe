/*
 * Generates quadrilateral meshes. createPropSet adds a method choice of automatic or one of three
 * legacy variants. doBuild maps that choice onto the native method option, limits the selection
 * and the meshed-entity check to dimension 2 entities, runs MeshLibRunner, and reports changed
 * domains, errors and overwritten sizes. The work estimate is 10 in 2D and 5 otherwise.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.interfaces.IUnitConverter;

@SuppressWarnings("serial")
public class MeshFreeQuad extends MeshFreeOperation {

	@Override
	public String getDescription() {
		return "Free_quad";
	}

	static final SelectionSpec operationInfo = new SelectionSpec(new int[] {2, 3}, 2);

	public MeshFreeQuad(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = super.createPropSet(p, u, dim);

		// Stored values and display keys are paired by position, so both arrays must keep the same
		// order and length.
		PropChoices choices = new PropChoices(new String[] {
				"auto",
				"legacy52",
				"legacy52a",
				"legacy54" },
				new String[] { "Automatic",
						"Legacy_version_52",
						"Legacy_version_52a",
						"Legacy_version_54" });

		StringProp method = new StringProp("method",
				"Method", "auto", choices);

		props.registerProp(method);

		return props;
	}

	@Override
	public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {
		Mesh initialMesh = data.mesh;

		int[][] nEntities = getMeshEntityCounts(initialMesh);

		sizing = getLocalProperties(sizing, isMaster);

		MeshSizing initialSizing = new MeshSizing(sizing);
		boolean[][] initialRestrictedSizing = sizing.findCustomSizes();

		GeomBuildOptions g = sizing.buildMeshProperties(sequence, data, null);

		this.propSet.toProp(g);

		// 2D sequences set methodsub, and all others set methodfac.
		String methodPropertyName = (sDim == 2) ? "methodsub"
				: "methodfac";

		// auto maps to quad, and each legacy choice maps to quad followed by its own name, so
		// legacy54 gives quadlegacy54; any other value sets nothing here.
		if (propSet.getString("method").equals(
				"auto")) {
			g.setOption(methodPropertyName,
					"quad");
		} else if (propSet.getString("method")
				.equals("legacy52")) {
			g.setOption(methodPropertyName, "quadlegacy52");
		} else if (propSet.getString("method")
				.equals("legacy52a")) {
			g.setOption(methodPropertyName, "quadlegacy52a");
		} else if (propSet.getString("method")
				.equals("legacy54")) {
			g.setOption(methodPropertyName, "quadlegacy54");
		}

		// Set selection.

		saveSelectionDim(g, initialMesh, 2);

		if (sDim == 3) {
			checkFaceLock(initialMesh);
		}

		checkEntitiesMeshed(initialMesh, 2);

		// Optional Delaunay version from a system property
		String delaunayversion = System
				.getProperty("cs.meshdelaunayversion");
		if (delaunayversion != null) {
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

		allocateChangedDomains(errlog.getValue("mesheddom"));
		restoreMeshErrorLog(data, errlog, isMaster, sizing);

		// A 2D geometry without domains yields no quadrilaterals, and the feature gets a warning
		// explaining the empty result.
		if ((sDim == 2) && data.geom.getNDomains() == 0) {
			addWarning(feature, "nodomain",
					"No_quadrilaterals_were_created_since_there_are_no_domains_in_the_geometry");
		}

		// This comparison uses the counts and sizing captured before the run.
		warnOverwrittenSizes(initialSizing, sizing, nEntities, initialRestrictedSizing);

		return generatedMesh;
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	@Override
	public double getWorkEstimate() {
		if (sDim == 2) {
			return 10;
		} else {
			return 5;
		}
	}
}
