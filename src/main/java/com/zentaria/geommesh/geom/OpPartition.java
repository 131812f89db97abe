/*
 * Base for partition operations that, in 3D sequences, can partition with a work plane feature. On
 * creation it picks a default work plane. It resolves the selected work plane feature for
 * rendering and execution, and it clears a work plane name that is no longer allowed after a move.
 * It also treats the work plane settings as extra input: calcExtraInputKey computes a key,
 * saveExtraInputKey stores it in the feature as a string, and extraInputHasChanged compares the
 * stored key with a fresh one. Outside 3D, most of these methods return null, false or zero.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

public abstract class OpPartition extends GeomOpFeature {
	protected static final String INPUT_PROP = "input";

	protected static final String PARTITION_WITH_PROP = "partitionwith";
	protected static final String PARTITION_WITH_LABEL = "Partition_with";

	protected static final String WORKPLANE_PROP3 = "workplane";
	protected static final String WORKPLANE_LABEL = "Work_plane";

	protected static final String REPAIR_TOL_TYPE_PROP = "repairtoltype";
	protected static final String GEOM_REP_PROP = "geomrep";
	protected static final String REPRESENTATION_TAG = "#Representation";

	protected static final String WORKPLANE_KEY = "workplane";
	protected static final String WORKPLANE_NAME = "Work_plane";

	protected static final String CADPS_SOURCE = "cadps";
	protected static final String CAD_IMPORT_GEOMETRY_LABEL = "CAD Import Module geometry";

	protected static final String ZENTARIA_SOURCE = "zentaria";
	protected static final String ZENTARIA_GEOMETRY_LABEL = "ZENTARIA geometry";

	public OpPartition(String operationId)
	{
		super(operationId);
	}

	@Override
	public void postCreateInit()
	{
		// Work plane partitioning exists only in 3D sequences, so other dimensions go straight to
		// the base initialization.
		if (geomSequence.getSDim() == 3) {
			// Make sure a work plane is selected for the default parition with operation
			Property propWithChoice = propSet.getProperty(PARTITION_WITH_PROP);

			String origPartitionWith = propWithChoice.getString();

			// Temporarily switch to work plane mode to read the allowed work planes
			boolean restoreValue = false;
			// The allowed work plane list is read while the choice holds the work plane value, so
			// the choice is switched first and restored afterwards, leaving the user's original
			// choice unchanged.
			if (!origPartitionWith.equals(WORKPLANE_PROP3)) {
				propWithChoice.set(WORKPLANE_PROP3);
				restoreValue = true;
			}

			CheckList chkAllowedWorkPlanes = (CheckList) propWithChoice.getPropSet().getCheck(WORKPLANE_PROP3);
			String[] allowedWorkPlanes = chkAllowedWorkPlanes.getAllowedValues();
			int nplanes = allowedWorkPlanes.length;
			// With no allowed work planes, the feature keeps whatever work plane value it already
			// had.
			if (nplanes > 0) {
				String firstWorkPlane = nplanes == 1 ? allowedWorkPlanes[0] : allowedWorkPlanes[nplanes - 2];
				feature.set(WORKPLANE_PROP3, firstWorkPlane);
			}

			if (restoreValue)
				propWithChoice.set(origPartitionWith);

			geomSequence.geomManagerNative().getNewID();
		}

		super.postCreateInit();
	}

	@Override
	protected int getPrimarySelectionIndex()
	{
		return 0;
	}

	// Checks that all coordinates of gObj lie inside box, enlarged by tol times the
	// largest extent of the box
	boolean isInsideBox(Geom gObj, double[] box, double tol)
	{
		// The box holds min/max pairs per dimension, and the largest extent scales the tolerance.
		// For example, box {0,2,0,4,0,1} with tol 0.01 gives diam 4 and atol 0.04.
		double diam = 0.;
		for (int i = 0; i + 1 < box.length; i = i + 2) {
			double idiam = Math.abs(box[i] - box[i + 1]);
			if (idiam > diam)
				diam = idiam;
		}

		double atol = diam * tol;

		double[][] n = gObj.getCoordinates();

		boolean inside = true;
		// Row i of the coordinate matrix is checked against the i-th min/max pair, and the loops
		// stop at the first value lying outside by more than atol. An object with no coordinates
		// counts as inside.
		for (int i = 0; inside && i < n.length; i++) {
			for (int j = 0; inside && j < n[i].length; j++) {
				inside = n[i][j] + atol >= box[2 * i];
				if (!inside)
					break;

				inside = n[i][j] <= atol + box[2 * i + 1];
			}
		}

		return inside;
	}

	static Geom makeBoxGeom(Geom objGeom, double[][] box)
	{
		// The bounding box arrives as min/max pairs and is reshaped into one row per dimension
		// holding the minimum and the extent. For example, pair {1,3} becomes {1,2}. Three
		// dimensions are assumed, and box is passed on unchanged.
		double[] overallBox = objGeom.getBoundingBox(false);
		int domainDim = 3;
		double[][] domainBox = new double[domainDim][2];

		for (int i = 0; i < domainDim; i++) {
			domainBox[i][0] = overallBox[2 * i]; // min
			domainBox[i][1] = overallBox[2 * i + 1] - overallBox[2 * i]; // delta
		}

		return Geom3.createBox(domainBox, box);
	}

	@Override
	public String[] getPropsAffectingRenderWorkPlane()
	{
		// Both the partition mode and the chosen work plane decide which plane is rendered, so
		// either property changing affects it.
		if (geomSequence.getSDim() == 3) {
			String[] PROPS_AFFECTING_RENDER_WORK_PLANE = { PARTITION_WITH_PROP, WORKPLANE_PROP3 };
			return PROPS_AFFECTING_RENDER_WORK_PLANE;
		}
		return null;
	}

	// This returns the render work plane if this node has a supporting
	// workplane 3d feature in the model. Otherwise null is returned.
	@Override
	public RenderWorkPlane getRenderWorkPlane()
	{
		WorkPlaneFeature f = getWorkPlaneFeature();
		// A work plane feature that exists but is not in the model gives no render work plane.
		if (f != null && f.isInModel()) {
			return f.getOperation().getRenderWorkPlane();
		}
		return null;
	}

	@Override
	public WorkPlaneFeature getWorkPlaneFeature()
	{
		// A feature is returned only for a 3D sequence partitioning with a work plane; a null or
		// "none" work plane name also yields null.
		boolean sdim3 = geomSequence.getSDim() == 3;
		if (sdim3) {
			String partitionWith = feature.getString(PARTITION_WITH_PROP);
			sdim3 = partitionWith.equals(WORKPLANE_PROP3);
		}

		if (!sdim3)
			return null;

		String currentWorkPlane = feature.getString(WORKPLANE_KEY);
		if (currentWorkPlane == null || currentWorkPlane.equals("none"))
			return null;

		return (WorkPlaneFeature) geomSequence.feature(currentWorkPlane);
	}

	/**
	 * Unlike getWorkPlaneFeature, this ignores the partition mode and throws instead of returning
	 * null: FlException for no selection or an inactive plane, and RuntimeException when the named
	 * feature is missing or not a WorkPlane operation.
	 */
	protected WorkPlaneFeature getActiveWorkPlaneFeature()
	{
		String currentWorkPlane = feature.getString(WORKPLANE_KEY);
		if (currentWorkPlane.equals("none"))
			throw new FlException("No_work_plane_selected");
		WorkPlaneFeature workPlaneFeature = (WorkPlaneFeature) geomSequence.feature(currentWorkPlane);
		if (workPlaneFeature == null || !(workPlaneFeature.getOperation() instanceof WorkPlane)) {
			throw new RuntimeException("Work plane expected");
		}
		else if (!workPlaneFeature.isActive())
			throw new FlException("The_work_plane_is_not_active");
		return workPlaneFeature;
	}

	@Override
	public void handleMove()
	{
		// After a move the allowed work planes can differ, so a current name not among them is
		// replaced by "none".
		if (geomSequence.getSDim() == 3) {
			if (propSet == null)
				return;

			ChoiceProp propWithChoice = (ChoiceProp) propSet.getProperty(PARTITION_WITH_PROP);

			CheckList workplane = (CheckList) propWithChoice.getPropSet(WORKPLANE_PROP3).getCheck(WORKPLANE_PROP3);
			String[] workplaneNames = workplane.getAllowedValues();

			String currentWorkPlane = feature.getString(WORKPLANE_KEY);

			if (!ArrayUtil.contains(workplaneNames, currentWorkPlane))
				feature.set(WORKPLANE_KEY, "none");
		}
	}

	@Override
	public boolean hasExtraInput()
	{
		if (super.hasExtraInput())
			return true;

		// In 3D, extra input is always reported, even when not partitioning with a work plane;
		// calcExtraInputKey then yields zero.
		if (geomSequence.getSDim() == 3)
			return true;

		return false;
	}

	@Override
	public boolean extraInputHasChanged()
	{
		if (geomSequence.getSDim() == 3) {
			// The stored string must parse as a long, otherwise parseLong throws
			// NumberFormatException.
			long changedID = Long.parseLong(feature.getString("extrainputkey"));
			if (changedID != calcExtraInputKey()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void saveExtraInputKey()
	{
		if (geomSequence.getSDim() == 3) {
			feature.set("extrainputkey", String.valueOf(calcExtraInputKey()));
		}
	}

	@Override
	public long calcExtraInputKey()
	{
		// Zero is the key for every case where no work plane settings apply, so switching between
		// such cases is not seen as a change.
		if (geomSequence.getSDim() != 3 || propSet == null) {
			return 0;
		}

		// The extra input refers to the settings of the work plane, collect these data
		// and return them.
		ChoiceProp partitionWith = (ChoiceProp) propSet.getProperty(PARTITION_WITH_PROP);
		if (partitionWith == null || !partitionWith.getString().equals(WORKPLANE_PROP3))
			return 0; // We needn't record the workplane state if we're not partitioning with a
		// work plane.

		String workplaneId = feature.getString(WORKPLANE_KEY);
		if (workplaneId == null || workplaneId.equals("none"))
			return 0;

		WorkPlaneFeature workPlane = (WorkPlaneFeature) geomSequence.feature(workplaneId);
		if (!workPlane.isActive()) {
			return 0;
		}
		else {
			WorkPlane wp = (WorkPlane) workPlane.getOperation();
			// For an active plane, the key is the WorkPlane operation's own cache key, so its
			// settings changes show up here.
			return wp.computeCacheKey(true);
		}
	}

	@Override
	protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeoms, GeomManager geomManager, int[][] assoc, int[][] outputAssoc)
	{
		assembleRenderCache(inputGeoms, outputGeoms, geomManager, assoc, outputAssoc);
	}
}
