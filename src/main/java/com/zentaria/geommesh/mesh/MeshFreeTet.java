/*
 * Generates tetrahedral meshes. createPropSet adds a 3D method, a layer count and
 * quality-optimization settings to the shared free properties. doBuild turns these into native
 * options, runs MeshLibRunner, and reports changed domains, errors and overwritten sizes. For
 * import sequences, each child feature is first told the geometry changed, sizing is rebuilt from
 * the current entity counts, and no geometry is passed to the runner.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.mesh.MeshLibOperation;
import com.zentaria.nativemph.mesh.MeshLibRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.Arrays;

@SuppressWarnings("serial")
public class MeshFreeTet extends MeshFreeOperation {

	public MeshFreeTet(MeshOperationID.ID id) {
		super(id);
	}

	static final SelectionSpec operationInfo = new SelectionSpec(new int[] {3}, 3);

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		PropSet props = super.createPropSet(p, u, dim);

		props.registerProp(MeshPropertyFactory.createOptionProperty(
				"method(3d)", u, p));

		// The choices are max followed by the numeric strings from ArrayUtil.takeFirst(1, 1, 20),
		// and the display names reuse those numbers.
		String[] numLayer = FlStringUtil.valueOf(ArrayUtil.takeFirst(1, 1, 20));
		PropChoices numLayerChoices = new PropChoices(FlStringUtil.merge(new String[]{"max"}, numLayer), 
				FlStringUtil.merge(new String[]{"Maximum"}, numLayer));
		
		StringProp numLayers = new StringProp("numlayer", "Number_of_layers",
				"max", numLayerChoices);
		numLayers.annotate().setAdvanced();
		props.registerProp(numLayers);

		props.registerProp(MeshPropertyFactory.createOptionProperty(
				"optlevel", u, p));
		props.registerProp(MeshPropertyFactory.createOptionProperty(
				"optcurved", u, p));
		props.registerProp(MeshPropertyFactory.createOptionProperty(
				"optlarge", u, p));
		props.registerProp(MeshPropertyFactory.createOptionProperty(
				"optsmall", u, p));

		return props;
	}

	@Override
	public String getDescription() {
		return "Free_tetrahedral"; 
	}

	@Override
	public Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {

		Mesh initialMesh = data.mesh;

		int[][] nEntities = getMeshEntityCounts(initialMesh);

		// Import sequences discard the incoming sizing and build a fresh one from the current
		// entity counts, after every child feature has been notified of the geometry change.
		if (sequence.isImportSequence()) {
			for (PropFeature pfeature : feature.getFeature()) {
				MeshOperation op = ((MeshOperation) pfeature.getOperation());
				op.notifyGeometryChanged(sequence, (MeshFeature) pfeature);
			}
			int[] nentities = sequence.infoCurrent().getNEntities();
			sizing = new MeshSizing(nentities);
		}

		sizing = getLocalProperties(sizing, isMaster);

		MeshSizing initialSizing = new MeshSizing(sizing);
		boolean[][] initialRestrictedSizing = sizing.findCustomSizes();

		GeomBuildOptions g = sizing.buildMeshProperties(sequence, data, null);

		// special treatment for certain properties
		this.propSet.toProp(g, Arrays.asList("numlayer", "optlevel", "optcurved", "optlarge",
				"optsmall"));

		// Automatic face meshing method
		g.setOption("methodfac", "auto");

		// method keeps the user's choice for the delaunayversion decision below, while method2 is
		// what the native side receives: dellegacy52 is sent as del, del is sent as exactdel, and
		// other values pass through unchanged.
		String method = propSet.getString("method");
		String method2 = method;

		if ("dellegacy52".equals(method2)) {
			method2 = "del";
		} else if ("del".equals(method2)) {
			method2 = "exactdel";
		}

		g.setOption("free3dmethod", method2);

		String numLayer = feature.getString("numlayer");
		int numLayerInt = 0; // 0 means maximum
		// max maps to 0; the other choices are numeric strings and are parsed as they stand.
		if (!numLayer.equals("max")) {
			numLayerInt = Integer.parseInt(numLayer);
		}
		g.setIntOption("af3dlayer", numLayerInt);

		String optLevel = feature.getString("optlevel");
		// Levels map to 1, 2 or 3 by their position in LEVEL_VALUES, and anything else maps to 0.
		// The flags then set higher bits, so level 2 with curved and small gives 2 | 32 | 128 =
		// 162.
		int optLevelInt = 0;
		if (MeshPropertyFactory.LEVEL_VALUES[0].equals(optLevel)) {
			optLevelInt = 1;
		} else if (MeshPropertyFactory.LEVEL_VALUES[1].equals(optLevel)) {
			optLevelInt = 2;
		} else if (MeshPropertyFactory.LEVEL_VALUES[2].equals(optLevel)) {
			optLevelInt = 3;
		}
		if (feature.getBoolean("optcurved")) {
			optLevelInt |= OPT_CURVED;
		}
		if (feature.getBoolean("optlarge")) {
			optLevelInt |= OPT_LARGE;
		}
		if (feature.getBoolean("optsmall")) {
			optLevelInt |= OPT_SMALL;
		}
		g.setIntOption("qualoptimlevel", optLevelInt);

		// Set selection.

		saveSelection(g, initialMesh);

		checkEntitiesMeshed(initialMesh, 3);

		// Optional Delaunay version from a system property
		String delaunayversion = System
				.getProperty("cs.meshdelaunayversion");
		// A system property overrides the default. Otherwise auto, or a method2 of exactdel, uses
		// version 3 and everything else uses version 2, so dellegacy52, sent as del, gets version
		// 2.
		if (delaunayversion != null) {
			g.addIntOption("delaunayversion", Integer
					.parseInt(delaunayversion));
		} else {
			if (method.equals("auto")
					|| method2.equals("exactdel")) {
				g.addIntOption("delaunayversion", 3);
			} else {
				g.addIntOption("delaunayversion", 2);
			}
		}
				
		// Sanity check for automatic sequences
		if (sequence.isAutomatic()) {
			g.setOption("sanitycheck", "on");
		}

		MeshLog errlog = new MeshLog();

		// Import sequences mesh from the existing mesh alone, so the runner receives a null
		// geometry.
		Geom meshingGeom = sequence.isImportSequence() ? null : data.geom.getGeom();

		MeshLibRunner runner =  new MeshLibRunner(initialMesh, meshingGeom, g, 
					errlog, MeshLibOperation.DEFAULT);

		runner.run();

		Mesh generatedMesh = runner.getResultMesh();

		allocateChangedDomains(errlog.getValue("mesheddom"));
		restoreMeshErrorLog(data, errlog, isMaster, sizing);

		int[] cn = generatedMesh.getNumEntities();
		// The warning is added only when no tetrahedra were created and the geometry also has no
		// domains.
		if (cn[3] == 0 && data.geom.getNDomains() == 0) {
			addWarning(feature, "nodomain",
					"No_tetrahedra_were_created_since_there_are_no_domains_in_the_geometry");
		}

		warnOverwrittenSizes(initialSizing, sizing, nEntities, initialRestrictedSizing);

		return generatedMesh;
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	/**
	 * Bit flags ORed into qualoptimlevel above the level value, which uses only the low bits; each
	 * flag is a distinct bit, so they combine freely.
	 */
	private static final int OPT_CURVED = 32;

	private static final int OPT_LARGE = 64;

	private static final int OPT_SMALL = 128;
}
