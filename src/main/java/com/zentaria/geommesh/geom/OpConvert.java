/*
 * Converts the selected geometry objects into points, curves, surfaces or solids by mapping the
 * operation's ID and the sequence's space dimension to a target build dimension, then running the
 * native conversion inside a geometry task. The property set adds a repair tolerance and an
 * advanced representation choice. Execution passes that representation to the build options only
 * when no input comes from a CAD-import conversion feature. Output association ids are built from
 * the task results, and the render cache is assembled once associations are registered.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class OpConvert extends GeomOpFeature {

	public OpConvert(String getID) {
		super(getID);
	}

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
		PropSet res = super.createPropSet(seqInfo);
		res.registerProp(createRepairTolProp(seqInfo));
    	// The first array holds the stored values and the second their display labels, in matching
    	// order; the default value comes from seqInfo.geomRep.
    	PropChoices geomrepChoices =
    			new PropChoices(
    					new String[] {
    							"zentaria",
    							"cadps",
    					},
    					new String[] {
    							"ZENTARIA geometry",
    							"CAD Import Module geometry",
    					});
        Property geomrep = new StringProp("geomrep",
        						          "#Representation",
        						          seqInfo.geomRep,
        						          geomrepChoices);
    	geomrep.annotate().setAdvanced();
    	res.registerProp(geomrep);
		return res;
	}

	@Override
	public Geom[] doExecute(final Geom[] inGeoms, ArrayList<String> inputTags,
							ArrayList<Integer> inputBounds, ArrayList<String> outputTags) {
		GeomBuildOptions moptions = new GeomBuildOptions();
		writeRepairTolerance(moptions);
		// If any input object was produced by a CadOpConvertToZENTARIA feature, the loop stops
		// early and "geomrep" is left unset in the build options.
		boolean hasCADInput=false;
		for (String name:inputTags) {
			GeomFeature gf = geomSequence.getFeatureOfObject(name);
			if (gf.getOperation() instanceof CadOpConvertToZENTARIA) {
				hasCADInput = true;
				break;
			}
		}
		if(!hasCADInput){
			moptions.set("geomrep", feature.getString("geomrep"));
		}
		// The target dimension depends on both the space dimension and the ID. A "solid" is
		// full-dimensional, so with sdim 2 CONVERT_TO_SOLID gives newBuildDim 2, and with sdim 1
		// it gives 1. CONVERT_TO_SURFACE is accepted only in 3D, and CONVERT_TO_CURVE only in 2D
		// or 3D. Any other combination, or an sdim outside 1 to 3, throws.
		final int cDim = geomSequence.getSDim();
		final int newBuildDim;
		switch (cDim) {
		case 3: {
			switch ((GeomOperationID.ID) GeomOperationID.ID.fromId(getID())) {
			case CONVERT_TO_POINT:
				newBuildDim = 0;
				break;
			case CONVERT_TO_CURVE:
				newBuildDim = 1;
				break;
			case CONVERT_TO_SURFACE:
				newBuildDim = 2;
				break;
			case CONVERT_TO_SOLID:
				newBuildDim = 3;
				break;
			default:
				throw new RuntimeException("Internal error in geometry.");
			}
			break;
		}
		case 2: {
			switch ((GeomOperationID.ID) GeomOperationID.ID.fromId(getID())) {
			case CONVERT_TO_POINT:
				newBuildDim = 0;
				break;
			case CONVERT_TO_CURVE:
				newBuildDim = 1;
				break;
			case CONVERT_TO_SOLID:
				newBuildDim = 2;
				break;
			default:
				throw new RuntimeException("Internal error in geometry.");
			}
			break;
		}
		case 1: {
			switch ((GeomOperationID.ID) GeomOperationID.ID.fromId(getID())) {
			case CONVERT_TO_POINT:
				newBuildDim = 0;
				break;
			case CONVERT_TO_SOLID:
				newBuildDim = 1;
				break;
			default:
				throw new RuntimeException("Internal error in geometry.");
			}
			break;
		}
		default:
			throw new RuntimeException("Internal error in geometry.");
		}
		// doRun reads the geoms, dimension and options passed to this constructor, and stores the
		// converted object in geom and the index mapping in results.
		GeometryOperation.GeomTask<Geom> task = new GeometryOperation.GeomTask<Geom>(inGeoms, cDim, moptions) {
			@Override
			protected void doRun() throws FlException {
				geom = Geom.convert(geoms, dimension, newBuildDim, options,
						results, this);
			}
		};
		// run must come first, because the warnings, the geometry result and the results used for
		// association ids are all filled in by doRun.
		task.run();
		task.addWarnings(feature);
		Geom outp = task.getGeomResult();
		buildOutputAssocIds(task.getResults());
		return new Geom[] { outp };
	}

	@Override
	public GeometryOperation.KeepType getKeepInputObjectsType() {
		return GeometryOperation.KeepType.KEEP_PROP;
	}

	@Override
	public List<FeatureGroupInfo> getGUIGroupInfoList() {
		FeatureGroupInfo fgi = getSnapshotForFeature();
		// The repair tolerance type is shown in the same single group as the feature's snapshot
		// items.
		fgi.addItemName("repairtoltype");
		List<FeatureGroupInfo> guiGroupInfoList = new ArrayList<FeatureGroupInfo>();
		guiGroupInfoList.add(fgi);
		return guiGroupInfoList;
	}

	@Override
	public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seqInfo) {
		// The selectable entity dimension is the target dimension. CONVERT_TO_SOLID falls to the
		// default, so in 3D inputs up to dimension 3 may be selected.
		switch ((GeomOperationID.ID) GeomOperationID.ID.fromId(getID())) {
		case CONVERT_TO_POINT:
			return 0;
		case CONVERT_TO_CURVE:
			return 1;
		case CONVERT_TO_SURFACE:
			return 2;
		default:
			return seqInfo.sdim;
		}
	}

	@Override
	// Builds automatically as soon as input objects are selected.
	public boolean autoBuild() {
		return feature.selection("input").objects().length > 0;
	}

	@Override
	// Overrides the message used when the output object is empty.
	protected String getEmptyObjectMessage() {
		// Only 3D solid and surface conversions get specific messages, since lower-dimensional
		// inputs cannot produce them; every other case uses the inherited message.
		if (geomSequence.getSDim() == 3) {
			switch ((GeomOperationID.ID) GeomOperationID.ID.fromId(getID())) {
			case CONVERT_TO_SOLID:
				return "Output_object_is_empty_It_is_not_possible_to_create_a_3D_solid_from_a_set_of_curves_or_points";
			case CONVERT_TO_SURFACE:
				return "Output_object_is_empty_It_is_not_possible_to_create_a_3D_surface_from_a_set_of_curves_or_points";
			}
		}
		return super.getEmptyObjectMessage();
	}

	@Override
	protected void onAssocRegistered(final Geom[] inputObjects,
			final Geom[] outObjects, GeomManager manager, int[][] indUsed,
			int[][] indMapped) {
		assembleRenderCache(inputObjects, outObjects, manager, indUsed, indMapped);
	}

}
