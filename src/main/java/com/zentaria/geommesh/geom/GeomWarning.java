/*
 * Records a geometry warning or information message as a feature that produces no geometry,
 * optionally with selected bad objects or entities and a table of problem coordinates.
 * createPropSet chooses which properties to register from the operation ID. Selecting entity 1
 * looks up a row of coordlist through ent1tocrdidx and writes it into coord. Coordinates are
 * formatted with the output precision preference; addEventHandlers subscribes to changes of that
 * preference and disposeThis unsubscribes. getErrorCoordinates turns each coordlist row into a
 * DimensionSpec whose radius is estimated once, from mesh results or from the bounding boxes of
 * nearby features.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.geommesh.mesh.DimensionSpec;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.preferences.PreferenceChangeListener;
import com.zentaria.nativeutil.preferences.PreferenceChangeManager;
import com.zentaria.nativeutil.preferences.Preferences;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.ButtonItem;
import com.zentaria.nativeutil.properties.ButtonProp;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.LabeledButton;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subscribes to the output precision preference only between addEventHandlers and disposeThis, so
 * the listener is removed before the feature is disposed.
 */
public class GeomWarning extends GeometryOperation implements PreferenceChangeListener {
	/**
	 * Shared manager used both to add and to remove this instance as a listener for
	 * "general.precision.output".
	 */
	private final PreferenceChangeManager preferenceChangeManager = Preferences.getInstance().getPreferenceChangeManager();
	
	/**
	 * Property key of a matrix with one row per problem point and one column per space dimension.
	 */
	public static final String COORDLIST = "coordlist";

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
		// Adds the NOREMOVE, NODEACTIVATE and NORETAG flags to the feature when one exists.
		PropSet ps = super.createPropSet(info);

		if (feature != null) {
			feature.addFlag(ModelEntity.Flags.NOREMOVE);
			feature.addFlag(ModelEntity.Flags.NODEACTIVATE);

			feature.addFlag(ModelEntity.Flags.NORETAG);
		}

		Property msgProp = new StringProp("message", "Error_message", "");
		msgProp.annotate().widgetType(IAnnotation.WidgetType.TEXT_AREA).readOnly().hideLabel().widgetSize(IAnnotation.WidgetSize.LARGE).fillWidth();
		ps.registerProp(msgProp);

		// Only "warning" and "information" are offered, with "warning" as the default; the value
		// is excluded from export.
		Property severityProp = new StringProp("severity", "#Severity", "warning",
				new PropChoices(new String[] { "warning", "information" }, new String[] { "warning", "information" }));
		severityProp.annotate().noExport();
		ps.registerProp(severityProp);

		int selLevel = 0; // 0 - no selection; 1 - one entity; 2 - two entities
		if (getID().equals("GeomWarningSel"))
			selLevel = 1;
		else if (getID().equals("GeomWarningSel2"))
			selLevel = 2;

		// For example, "GeomWarningSel2" gives selLevel 2, no object selection and the coordinate
		// properties, while "GeomWarningObjSel" gives only the object selection.
		boolean prop_osel = getID().equals("GeomWarningCrd") || getID().equals("GeomWarningObjSel");
		boolean prop_coord = selLevel > 0 || getID().equals("GeomWarningCrd");

		String allowedFeatureTag = null;
		if (feature != null) {
			PrimitiveModelEntity cont = feature.getContainer();
			// Climbs the container chain to the nearest GeomFeature that is not itself a
			// GeomProblemFeature. Its tag limits every selection filter below to that feature, and
			// the tag stays null when no such container exists.
			while (cont != null && !(cont instanceof GeomFeature && !(cont instanceof GeomProblemFeature)))
				cont = cont.getContainer();
			if (cont != null)
				allowedFeatureTag = cont.getTag();
		}

		if (prop_osel) {
			GeomObjectSelectionFilter objsel = new GeomObjectSelectionFilter(geomSequence, new int[] {}, true);
			objsel.setAllowedFeature(allowedFeatureTag);
			ps.registerProp(new com.zentaria.model.operations.SelectionProperty("objsel", "Bad_object", objsel));
		}

		if (selLevel >= 1) {
			// property to store map of entity ids to coordinate indices
			Property ent1tocrdidx = new IntArrayProp("ent1tocrdidx", "ent1tocrdidx", new int[] {});
			ent1tocrdidx.annotate().noExport(); // do not export
			ps.registerProp(ent1tocrdidx);

			// Entity selection accepts dimensions 0 through 3.
			GeomObjectSelectionFilter entity1 = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1, 2, 3 }, false);
			entity1.setAllowedFeature(allowedFeatureTag);
			String entLabel = "Bad_entities";
			if (selLevel == 2)
				entLabel = "Bad_entities_1";
			Property entityprop = new com.zentaria.model.operations.SelectionProperty("entity1", entLabel, entity1);
			// update coordinates when entity 1 changes
			entityprop.annotate().selection().addListener(new PropAnnotationInfo.SelectionInfo.Listener() {
				@Override
				public void selectionChanged(Object wtype, PropAnnotationInfo.SelectionInfo.Output selOutput) {
					updateCoordFromSelection(selOutput);
				}
			});
			ps.registerProp(entityprop);
		}

		if (selLevel >= 2) {
			GeomObjectSelectionFilter entity2 = new GeomObjectSelectionFilter(this.geomSequence, new int[] { 0, 1, 2, 3 }, false);
			entity2.setAllowedFeature(allowedFeatureTag);
			ps.registerProp(new com.zentaria.model.operations.SelectionProperty("entity2", "Bad_entities_2", entity2));
		}

		if (prop_coord) {
			Property vecProp = new VectorProp("coord", "Coordinates", "");
			vecProp.annotate().widgetType(IAnnotation.WidgetType.VECTOR);

			ps.registerProp(vecProp);

			// Starts with zero rows and info.sdim columns.
			final DoubleMatrixProp coordListProp = new DoubleMatrixProp(COORDLIST, "Coordinates", new double[0][info.sdim]);
			if (feature != null) {
				// Create the table and tell the framework what tags to use for the
				// columns
				PropAnnotationInfo.TableInfo table = new PropAnnotationInfo.TableInfo(getDynamicCoordNames());
				// Editable flags are set only for 2D and 3D, and every column is read-only in both
				// cases.
				if (info.sdim == 3)
					table.editableColumns(new boolean[] { false, false, false });
				else if (info.sdim == 2)
					table.editableColumns(new boolean[] { false, false });

				coordListProp.annotate().table(table);

				// Show the coordinates with the preferred output precision
				coordListProp.annotate().displayValues(new PropAnnotationInfo.DisplayValues() {
					@Override
					public String[][] getStringMatrix(PropValueContext ctx) {
						int sigDigits = Preferences.getInstance().getIntegerPreference("general.precision.output");

						double[][] d = coordListProp.getDoubleMatrix();
						String[][] sm = coordListProp.getStringMatrix();

						for (int r = 0; r < d.length; r++) {
							for (int c = 0; c < d[r].length; c++) {
								sm[r][c] = FlNumberUtil.format(d[r][c], sigDigits);
							}
						}
						return sm;
					}

					@Override
					public String[] getStringArray(PropValueContext context) {
						return null;
					}

					@Override
					public int[] translateIndex(int row, int column) {
						// Table cells map one-to-one to matrix cells.
						return new int[] { row, column };
					}

				});
			}

			ps.registerProp(coordListProp);

			ButtonProp prop = new ButtonProp("zoomto", new ButtonItem[] { new LabeledButton("Center_at_coordinates") });
			prop.annotate().icon("mesh_zoom_to_error");
			ps.registerProp(prop);

			// The button stays disabled unless there is a first coordinate with exactly three
			// components. For example, a 2D coordlist whose rows have length 2 disables it, and so
			// does an empty list, for which getErrorCoordinates returns null.
			prop.annotate().disabledWhen(new PropAnnotationInfo.DisabledCheck() {
				@Override
				public boolean isDisabled() {
					DimensionSpec[] coord = getErrorCoordinates();
					if (coord != null && coord[0].values.length == 3)
						return false;
					return true;
				}

			});
		}

		return ps;
	}
	
	/**
	 * Uses only the first entity of the first selection key. ent1tocrdidx maps entity ids to
	 * coordlist rows. For example, selId 2 with ent1tocrdidx {0, 0, 1} gives row 1. An id or row
	 * index out of range leaves all three strings empty, which clears coord.
	 */
	private void updateCoordFromSelection(PropAnnotationInfo.SelectionInfo.Output selOutput) {
		String[] newCoord = { "", "", "" };
		String selKeys[] = selOutput.names();
		if (selKeys.length > 0) {
			int selIds[] = selOutput.entities(selKeys[0]);

			if (selIds.length > 0) {
				int selId = selIds[0];
				int[] ent1tocrdidx = feature.getIntArray("ent1tocrdidx");
				int crdIdx = -1;
				if (selId >= 0 && selId < ent1tocrdidx.length)
					crdIdx = ent1tocrdidx[selId];
				double[][] coordlist = feature.getDoubleMatrix(COORDLIST);
				int sigDigits = Preferences.getInstance().getIntegerPreference("general.precision.output");
				if (crdIdx >= 0 && crdIdx < coordlist.length) {
					// Copies at most three components, so 2D rows leave the third string empty.
					for (int i = 0; i < 3 && i < coordlist[crdIdx].length; i++)
						newCoord[i] = FlNumberUtil.format(coordlist[crdIdx][i], sigDigits);
				}
			}
		}

		// History is switched off so this derived update is not recorded, and the finally block
		// switches it back on even if set throws.
		try {
			feature.getModel().hist().disable();
			if (newCoord[0].length() > 0)
				this.propSet.set("coord", newCoord);
			else
				this.propSet.set("coord", "");
		} finally {
			feature.getModel().hist().enable();
		}

	}
	
	@Override
	public void preferenceChanged(String preferenceName, String valueJustArrived) {
		// Returns early for features that are not in the model.
		GeomProblemFeature feat = (GeomProblemFeature) feature;
		if (!feature.isInModel())
			return;
		String type = feat.getType();
		if (type.equals("GeomWarningSel") || type.equals("GeomWarningSel2") || type.equals("GeomWarningSelCrd")) {
			try {
				feat.getModel().hist().disable();
				// Writes the matrix back unchanged, with history disabled, so the property is set
				// again after the precision changes.
				feat.set("coordlist", feat.getDoubleMatrix("coordlist"));
			} finally {
				feat.getModel().hist().enable();
			}
		}
	}
	
	public GeomWarning(String id) {
		super(id);
	}

	/**
	 * Creates no geometry: input collection, execution and output association all return null.
	 */
	@Override
	protected Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> inputDims, ArrayList<int[]> inputEntities) throws FlException {
		return null;
	}

	@Override
	protected Geom[] doExecute(Geom[] geoms, ArrayList<String> inputTags, ArrayList<Integer> inputDims,
			ArrayList<String> outputTags) {
		return null;
	}

	@Override
	public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
		return null;
	}

	@Override
	public void addEventHandlers(EventManagerWrapper em) {
		// Registration here pairs with the removal in disposeThis.
		preferenceChangeManager.addListener("general.precision.output", this);
	}

	@Override
	public void disposeThis() {
		// Removes the listener before the superclass disposal.
		preferenceChangeManager.removeListener("general.precision.output", this);
		super.disposeThis();
	}

	@Override
	public boolean isWarning() {
		return true;
	}

	@Override
	public Object getWarningInfo() {
		// Only the plain "GeomWarning" ID reports warning info, as a tag, message and severity
		// triple; the selection variants return null.
		if (!getID().equals("GeomWarning"))
			return null;
		String tag = feature.tag();
		String message = feature.getString("message");
		String severity = feature.getString("severity");
		return new String[] { tag, message, severity };
	}

	@Override
	public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seqInfo) {
		return -1; // No limit
	}

	@Override
	protected boolean shouldWarnEmptyObjects() {
		return false;
	}

	@Override
	public KeepType getKeepInputObjectsType() {
		return KeepType.YES;
	}

	@Override
	public boolean neverHasOutputObjects() {
		return true;
	}

	@Override
	public boolean isBuiltVariant() {
		return true;
	}

	@Override
	public boolean allowDuplicating() {
		return false;
	}

	@Override
	public DimensionSpec[] getErrorCoordinates() {
		// A radius of 0 means it has not been computed yet. Every branch of the estimate returns a
		// nonzero value, so it is computed at most once per instance.
		if (feature.hasProperty(COORDLIST)) {
			if (problemBallRadius == 0)
				problemBallRadius = estimateProblemBallRadius(feature);
			
			double[][] coord = feature.getDoubleMatrix(COORDLIST);
			List<DimensionSpec> cc = new ArrayList<DimensionSpec>();

			for (int i = 0; i < coord.length; i++)
				cc.add(new DimensionSpec(coord[i], problemBallRadius));
			// An empty coordinate table yields null rather than an empty array.
			if (cc.size() > 0)
				return cc.toArray(new DimensionSpec[cc.size()]);
		}
		return null;
	}
	
	/**
	 * Cached ball radius shared by all DimensionSpecs from getErrorCoordinates.
	 */
	private double problemBallRadius = 0;

	/**
	 * Returns pairs of min and max per axis. Axes start at positive and negative infinity, so a
	 * feature with no objects gives a negative-infinite extent. Objects whose bounding box throws
	 * FlException are skipped.
	 */
	private static double[] getFeatureBoundingBox(GeomFeature g) {
		double[] bb = new double[g.getSequence().getSDim() * 2];
		for (int i = 0; i < bb.length; i += 2) {
			bb[i + 0] = Double.POSITIVE_INFINITY;
			bb[i + 1] = Double.NEGATIVE_INFINITY;
		}

		Iterator<GeomObject> it = g.getGeom().iterator();
		while (it.hasNext()) {
			GeomObject o = it.next();
			try {
				double[] bb2 = o.getBoundingBox();
				for (int i = 0; i < bb2.length; i += 2) {
					bb[i + 0] = Math.min(bb2[i + 0], bb[i + 0]);
					bb[i + 1] = Math.max(bb2[i + 1], bb[i + 1]);
				}
			} catch (FlException e) {
			}
		}
		return bb;
	}
	
	public static double estimateProblemBallRadius(GeomFeature feature) {

		// If the problem geometry feature has mesh results, the problem size is
		// estimated using mesh results
		if (feature instanceof GeomProblemFeature) {
			// With mesh results shown, the radius is 1% of the largest extent computed here.
			MeshSequence seq = ((GeomProblemFeature) feature).getShowMeshContext();
			if (seq != null) {
				double maxExtent = 0;
				double[] bb = seq.info().getBoundingBox();
				for (int i = 0; i < bb.length; i += 1)
					maxExtent = Math.max(maxExtent, bb[1] - bb[0]);
				if (maxExtent > 0)
					return maxExtent * 0.01;
			}
		}

		// Find the "previous" feature
		GeomFeature previous_feature = feature;
		// Each step moves two container levels up until it reaches a feature that is not a problem
		// feature, or null when there is no container.
		while (previous_feature instanceof GeomProblemFeature) {
			if (previous_feature.getContainer() != null)
				previous_feature = (GeomFeature) previous_feature.getContainer().getContainer();
			else
				previous_feature = null;
		}

		// The problem size is estimated using the "previous" geometry feature
		// before the problem feature. If there is no previous feature, then we
		// default to 0.1
		if (previous_feature != null) {
			
			double maxExtent = 0;

			// Find a reasonably sized feature bounding box to base an estimate on
			List<GeomFeature> featuresToRetrieveBoundingBoxFrom = new ArrayList<GeomFeature>();
			featuresToRetrieveBoundingBoxFrom.add(previous_feature);
			LinearGeomFeatureList fl = previous_feature.getSequence().getFeatureLinear();
			int idx = fl.index(previous_feature.tag());
			for (int i = 1; i < fl.size(); i++) {
				if (idx - i >= 0)
					featuresToRetrieveBoundingBoxFrom.add(fl.get(idx - i));
				if (idx + i < fl.size())
					featuresToRetrieveBoundingBoxFrom.add(fl.get(idx + i));
			}

			for (GeomFeature g : featuresToRetrieveBoundingBoxFrom) {
				// Find feature bounding box
				double[] bb = getFeatureBoundingBox(g);
				// The first candidate that gives a positive extent decides the radius as 2% of the
				// largest axis extent; for example, an extent of 50 gives 1.
				for (int i = 0; i + 1 < bb.length; i += 2)
					maxExtent = Math.max(maxExtent, bb[i + 1] - bb[i]);
				if (maxExtent > 0)
					return maxExtent * 0.02;
			}
		}
		// Fallback when there is no previous feature and no candidate gives a positive extent.
		return 0.1;
	}
}
