package com.zentaria.geommesh.mesh;

import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.MESH_TYPES;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.operations.MeshBuildData;
import com.zentaria.nativemph.mesh.Mesh;
import com.zentaria.nativemph.util.MeshSummary;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finalize mesh operation.
 */

@SuppressWarnings("serial")
public class MeshFinalize extends MeshOperation {

	public MeshFinalize(MeshOperationID.ID id) {
		super(id);
	}

	@Override
	public String getDescription() {
		return "Finalize"; 
	}

	static final SelectionSpec operationInfo = new SelectionSpec();

	@Override
	public PropSet createPropSet(MeshFeature p, IUnitConverter u, int dim) {
		return new PropSet("finalize", "Mesh_partitioning_finalize");
	}

	// The cache is not used for this operation.
	@Override
	protected boolean usesCache() {
		return false;
	}

	@Override
	SelectionSpec getSelectionSpec() {
		return operationInfo;
	}

	@Override
	public boolean hasSelection() {
		return false;
	}

	@Override
	protected Mesh doBuild(MeshBuildData data, MeshSizing sizing, boolean isMaster) {
		// This mesh is the final mesh for the sequence containing this feature.
		data.isFinalMesh = true;

		MeshSequence finalSequence = sequence.getMasterSequence();

		// Only sequences that are not mesh parts prepare the mesh. This happens before the branch,
		// so both paths see the prepared mesh.
		if (!sequence.isMeshPart()) {
			data.mesh.prepareForFinalize();
		}

		// The master sequence finalizes its own mesh; other sequences build the master first.
		if (finalSequence == sequence) {
			// The incoming mesh is kept as the source. A fresh mesh of the space dimension
			// replaces it in data, so later steps see only the finalized result.
			Mesh sourceMesh = data.mesh;

			// The new mesh is assigned the fields of the previous mesh.
			data.mesh = new Mesh(sDim);
			sourceMesh.copyFieldsTo(data.mesh);

			double[] bbox = sourceMesh.getBoundingBox(true);

			double s = 0;
			for (int i = 0; i < bbox.length; i += 2) {
				s = Math.max(s, bbox[i + 1] - bbox[i]);
			}

			data.mesh.setFeatureId(feature.getId());

			// Vertices and elements are added.
			if (false && sDim == 3) {
				data.mesh.importMesh((Mesh) null, (GeomBuildOptions) new GeomBuildOptions().addIntOption("faceparam", 0), (GeomRunnable) null);
				feature.setCacheTagImported(data.mesh.getCacheTag());
			} else {
				// This is read before finalizeMesh, so it reflects the state before finalization.
				// Renumbering is skipped when the warning was already present.
				boolean warnedBadDomain = data.mesh.hasBadDomainWarning();

				data.mesh.finalizeMesh(sequence.getDisplayString(), null, null);

				// Renumbering only happens when the system setting reports version 1.
				if (SystemUtil.getMeshRenumberElemVersion() == 1 && !warnedBadDomain) {
					data.mesh.renumberElements(sequence.getImportAssoc().getAssoc().getElementOrder());
				}
			}

			Model model = sequence.getModel();
			GeomSequence sg = sequence.getGeom();

			// Adapted meshes on the same geometry whose entity counts differ are removed; other
			// meshes on the same geometry are marked for rebuild.

			ArrayList<String> rebuildList = new ArrayList<String>();
			// Entity counts of the finalized mesh are compared with each adapted mesh on the same
			// geometry. Any mismatch queues that sequence for removal.
			int[] nEntities = data.mesh.getNumEntities();

			for (MeshSequence ms : model.mesh()) {

				if ((ms != sequence) && (ms.getGeom() == sg)) {
					if (ms.getType() == MESH_TYPES.ADAPTED) {
						int[] nEntitiesOther = ms.info().getNEntities();
						if (!Arrays.equals(nEntities, nEntitiesOther)) {
							rebuildList.add(ms.tag());
						}
					} else {
						FEATURE_STATUS status = finalSequence.getFinalizeFeature().getStatus();
						// The rebuild is propagated while the master finalize feature is not built.
						if (status != FEATURE_STATUS.BUILT) {
							ms.getFinalizeFeature().setBuildStatus(FEATURE_STATUS.NEEDS_REBUILD);
						}
					}
				}
			}

			// Removal happens after the loop, so the model's mesh collection is not changed while
			// it is being iterated.
			for (String tag : rebuildList) {
				model.mesh().remove(tag);
			}
		} else {
			// Builds the reference mesh sequence.
			try {
				// The master must be built before its mesh can serve as reference. A failure is
				// rethrown naming the master sequence, with the original exception as cause.
				finalSequence.run();
			} catch (FlException ex) {
				throw new FlException("Required_build_of_meshing_sequence_X_failed#" + finalSequence.getDisplayString(), ex);
			}

			Mesh sourceMesh = data.mesh;

			// The new mesh is assigned the fields of the previous mesh.
			data.mesh = new Mesh(sDim);
			sourceMesh.copyFieldsTo(data.mesh);
			data.mesh.setFeatureId(feature.getId());

			Mesh refmesh = finalSequence.getMesh();
			data.mesh.finalizeMesh(sequence.getDisplayString(), finalSequence.getDisplayString(), refmesh);

			// Unlike the master branch, this branch has no bad-domain check before renumbering.
			if (SystemUtil.getMeshRenumberElemVersion() == 1) {
				data.mesh.renumberElements(sequence.getImportAssoc().getAssoc().getElementOrder());
			}
		}

		// Displays log and statistics.
		String[] messages = MeshSummary.summarize("Finalized_mesh_", data.mesh, true, true);
		feature.setMessages(messages);

		return data.mesh;
	}

	@Override
	public double getWorkEstimate() {
		return 7;
	}
}
