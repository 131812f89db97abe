/*
 * Geometry-sequence operation that produces named object selections instead of new geometry:
 * doExecute and createOutputAssoc return empty results, and collectInputGeoms reads the objects of
 * the first output selection. Subclasses supply property blocks, a snapshot routine, the output
 * dimension and whether per-dimension selections are filled with objects. updateSelections
 * rebuilds the output selections, propagates them and notifies any cumulative selection; it runs
 * after creation, after a move, after input selection updates and on property changes not coming
 * from setProps. Event handlers keep "visible"+property listeners on referenced selections and
 * notify cumulative selections when references change.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.LocalGeomObjectSelection;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SEL_TYPES;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.IPropBlock;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.SelectionModelUtil;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class GeomSequenceSelection extends GeometryOperation {

	public GeomSequenceSelection(String name) {
		super(name);
	}

	/**
	 * Built by createPropSet; null until it has run, so getBuildingBlocks returns null before
	 * then.
	 */
	protected PropBlock[] propBlocks;

	/**
	 * Stays -1 until createPropSet copies the sequence's spatial dimension from the info.
	 */
	protected int spatialDim = -1;

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
		PropSet props = super.createPropSet(info);
		if (feature != null) {
			feature.addFlag(ModelEntity.Flags.NODEACTIVATE);
		}
		spatialDim = info.sdim;
		setupPropSet(props,info.sdim);
		List<PropBlock> allBlocks = new ArrayList<PropBlock>();
		// Subclass blocks come first; the color block is added only for 2D and higher sequences,
		// so a 1D sequence offers no color properties.
		allBlocks.addAll(Arrays.asList(usesImportedCache()));
		if (spatialDim >= 2) {
			allBlocks.add(new GeomSelectionBuilder.GeomColorBlock());
		}
		propBlocks = allBlocks.toArray(new PropBlock[allBlocks.size()]);
		for (PropBlock propBlock : propBlocks) {
			// Each block's properties are grouped under its title, and the anonymous
			// IOperationInformation lets the block reach this operation.
			props.setCurrentGroupDescription(propBlock.getTitle());
			propBlock.collectProps(
				props,
				feature,
				new IPropBlock.IOperationInformation() {
					@Override
					public IOperation getOperation() {
						return GeomSequenceSelection.this;
					}
				},
				info);
		}
		return props;
	}
	
	/**
	 * Hook run before the blocks collect their properties, with the same spatial dimension.
	 */
	protected void setupPropSet(PropSet props, int sdim){
		//no action
	}

	/**
	 * Property blocks contributed by the subclass.
	 */
	protected abstract PropBlock[] usesImportedCache();

	/**
	 * Returns the first output selection, creating it if there is none.
	 */
	protected GeomObjectSelectionFeature getOrCreateOutputSelection() {
		GeomObjectSelectionFeature output;
		// With no outputs, a selection tagged with the feature tag is created and inserted at
		// index 0, so later calls return that same selection.
		if (feature.getOutputSelection().isEmpty()) {
			output = feature.getCreateObjectSelection(feature.tag());
			List<GeomObjectSelectionFeature> toAdd = new ArrayList<>(1);
			toAdd.add(output);
			feature.addOutputSelections(0, toAdd);
		} else {
			output = feature
				.getOutputSelection()
				.get(0);
		}
		return output;
	}

	/**
	 * Cleans up the output selections and returns the one matching the output dimension.
	 */
	protected GeomObjectSelectionFeature getTargetSelection() {
		GeomObjectSelectionFeature target = null;
		// A non-negative output dimension keeps the output with that dimension (the last match in
		// list order) and deletes outputs of other dimensions, renaming the kept one to the
		// feature tag. Example: dimension 2 with outputs of dimensions -1 and 2 deletes the -1 one
		// and retags the other.
		int outputDimension = this.getOutputDimension();
		if (outputDimension >= 0) {
			Set<GeomObjectSelectionFeature> toRemove = new HashSet<>();
			for (GeomObjectSelectionFeature output : (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
				if (output.getDim() == outputDimension) {
					target = output;
				} else {
					toRemove.add(output);
				}
			}
			if (target != null) {
				if (!toRemove.isEmpty()) {
					feature.deleteOutputSelection(toRemove);
					feature.retagOutputSelection(target, feature.tag());
				}
			} else {
				// No output has the wanted dimension, so the first output (or a new one) is
				// reinitialized to it; it is unlocked only for the init call.
				target = getOrCreateOutputSelection();
				target.setLocked(false);
				target.init(outputDimension);
				target.setLocked(true);
			}
		} else {
			// A negative output dimension wants a dimensionless selection under the feature tag.
			List<GeomObjectSelectionFeature> outputSelectionFeatures = (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection();
			if (!outputSelectionFeatures.isEmpty()) {
				target = outputSelectionFeatures.get(0);
				// A first output that still has a concrete dimension is renamed to the tag plus
				// the dimension's suffix, and a fresh dimensionless selection is put in front of
				// it.
				if (target.getDim() != -1) {
					String newName = feature.tag() + "." + getSelectionSuffix(target.getDim());
					feature.retagOutputSelection(target, newName);
					target = feature.getCreateObjectSelection(feature.tag());
					target.init();
					List<GeomObjectSelectionFeature> toAdd = new ArrayList<>(1);
					toAdd.add(target);
					feature.addOutputSelections(0, toAdd);
				}
			} else {
				// With no outputs at all, a new dimensionless selection is created and locked.
				target = getOrCreateOutputSelection();
				target.init();
				target.setLocked(true);
			}
		}
		return target;
	}

	public abstract int getOutputDimension();

	@Override
	public boolean hasInputSelections() {
		return true;
	}

	@Override
	public void postCreateInit() {
		// The snapshot is taken before the selections are rebuilt, and both happen before the
		// superclass finishes creation.
		getSnapshotForFeature();
		updateSelections();
		super.postCreateInit();
	}

	@Override
	public void reInitializeThis(PropFeature newFeature) {
		super.reInitializeThis(newFeature);
		getSnapshotForFeature();
	}

	protected abstract void getSnapshotForFeature();

	@Override
	public void handleEntityEvent(EventWrapper event) {
		super.handleEntityEvent(event);
		// On removal, work is done only while the sequence is still in the model: output
		// selections are deleted and every referenced cumulative selection still in the model is
		// told its references changed.
		if (event.getEventType() == NODE_EVENT_TYPES.REMOVE) {
			if (geomSequence != null && geomSequence.isInModel()) {
				feature.deleteOutputSelection(null);
				for (String input : getSelectionInputProperties()) {
					for (ModelEntity referenced : (List<ModelEntity>) (List) feature.getReferenceArray(input)) {
						if (referenced instanceof CumulativeSelection && referenced.isInModel()) {
							CumulativeSelection cumul = (CumulativeSelection) referenced;
							cumul.notifyReferenceChanged();
						}
					}
				}
			}
		} else {
			// Other events arrive from the "visible"+property listeners set in
			// handlePropertyEvent; substring(7) strips the 7-letter "visible" prefix, so
			// "visibleinput" validates property "input".
			String tag = event.getTag();
			if (tag.startsWith("visible")) {
				validateSelectionProperty(tag.substring(7));
			}
		}
	}

	@Override
	protected Geom[] doExecute(
		Geom[] baseObjects,
		ArrayList<String> keepIds,
		ArrayList<Integer> indices,
		ArrayList<String> objTypes) {
		// Selection operations build no geometry; neverHasOutputObjects also returns true.
		return new Geom[0];
	}

	@Override
	public int[][] createOutputAssoc(Geom[] source, int[][] linked, List<GeomFeatureList> sourceLists) {
		return new int[0][];
	}

	/**
	 * SELKEEP drives selection visibility in updateVisibleFlag; SELSHOW is the show property named
	 * for every selection.
	 */
	public static final String SELKEEP = "selkeep";
	public static final String SELSHOW = "selshow";

	@Override
	public String getSelShowProperty(GeomObjectSelectionFeature selection) {
		return SELSHOW;
	}

	@Override
	public void updateVisibleFlag(GeomObjectSelectionFeature sel) {
		sel.setVisible(this.feature.getBoolean(SELKEEP));
	}

	@Override
	public void handlePropertyEvent(EventWrapper event, Object oldValue, Object newValue) {
		super.handlePropertyEvent(event, oldValue, newValue);
		String propertyName = event.getPropName();
		// The subclass hook runs for every property before the selection-specific handling below.
		onInputPropertyChanged(propertyName);
		if (ArrayUtil.contains(getSelectionInputProperties(), propertyName)) {
			// For a selection input property the old and new values are selection lists; listeners
			// move from the old selections to the new ones, so a visibility change on a referenced
			// selection comes back as a "visible"+property event.
			List<GeomObjectSelectionFeature> newSelections = (List<GeomObjectSelectionFeature>) newValue;
			List<GeomObjectSelectionFeature> oldSelections = (List<GeomObjectSelectionFeature>) oldValue;
			notifyChangedSelections(newSelections, oldSelections);
			EventManagerWrapper manager = new EventManagerWrapper(feature);
			for (GeomObjectSelectionFeature old : oldSelections) {
				manager.removeAttributeEventHandler(old, "visible" + propertyName, feature, "visible", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
			}
			for (GeomObjectSelectionFeature newSelection : newSelections) {
				manager.addAttributeEventHandler(newSelection, "visible" + propertyName, feature, "visible", MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
			}
		} else if ("contributeto".equals(propertyName)) {
			// A change of contributeto clears the used-dimension cache so getUsedDim recomputes.
			setUsedSelectionDimCache(null);
		}
	}

	/**
	 * Drops stored values that the property's check no longer allows and writes only when
	 * something was dropped. Example: values [a, b] with allowed [a] become [a].
	 */
	private void validateSelectionProperty(String property) {
		String[] allowed = propSet.getFromAllProperty(property).getCheck().getAllowedValues();
		String[] values = feature.getStringArray(property);
		String[] result = ArrayUtil.intersection(values, allowed);
		if (result.length != values.length) {
			feature.set(property, result);
		}
	}

	private void notifyChangedSelections(List<GeomObjectSelectionFeature> newFeatures, List<GeomObjectSelectionFeature> oldFeatures) {
		GeomObjectSelectionFeature[] newArray = newFeatures.toArray(new GeomObjectSelectionFeature[newFeatures.size()]);
		GeomObjectSelectionFeature[] oldArray = oldFeatures.toArray(new GeomObjectSelectionFeature[oldFeatures.size()]);
		// Added means new minus old and removed means old minus new, so selections in both lists
		// are not notified. Example: new [A, B] and old [B, C] notify A and C.
		GeomObjectSelectionFeature[] addedSelections = ArrayUtil.difference(newArray, oldArray);
		GeomObjectSelectionFeature[] removedSelections = ArrayUtil.difference(oldArray, newArray);
		for (GeomObjectSelectionFeature added : addedSelections) {
			if (added instanceof CumulativeSelection) {
				CumulativeSelection cumul = (CumulativeSelection) added;
				cumul.notifyReferenceChanged();
			}
		}
		for (GeomObjectSelectionFeature removed : removedSelections) {
			if (removed instanceof CumulativeSelection) {
				CumulativeSelection cumul = (CumulativeSelection) removed;
				cumul.notifyReferenceChanged();
			}
		}
	}

	protected abstract void onInputPropertyChanged(String propertyName);

	protected final void normalizeSelShow() {
		SelectionValueProp check = (SelectionValueProp) getPropSet().getFromAllProperty(SELSHOW).getCheck();
		// The stored value is resolved against the four given candidates, and only a non-null
		// result is written back.
		String resolved = check.resolveValue(feature.getString(SELSHOW), new String[]{"dom", "bnd", "edg", "pnt"});
		if (resolved != null) {
			feature.set(SELSHOW, resolved);
		}
	}


	@Override
	public void handleMove() {
		// After a move, sets no longer valid under the feature tag are dropped before the
		// selections are rebuilt.
		getSelection().removeInvalidSets(feature.tag());
		updateSelections();
	}


	@Override
	protected final Geom[] collectInputGeoms(ArrayList<String> finalTags, ArrayList<Integer> finalInds, ArrayList<int[]> allAssocIds) throws FlException {
		// Requires at least one output selection; List.get(0) throws on an empty list.
		GeomObjectSelectionFeature output = feature.getOutputSelection().get(0);
		List<GeomObject> geomObjects = output.getGeomObjects();
		if (geomObjects.size() == 0) {
			// On an empty selection the hook runs, then an empty array is returned and 0 is added
			// to finalInds.
			onEmptySelection();
		}
		Geom[] result = new Geom[geomObjects.size()];
		int count = 0;
		for (GeomObject obj : geomObjects) {
			result[count++] = obj.getGeom();
			assert obj.getGeom() != null;
			finalTags.add(obj.tag());
			allAssocIds.add(obj.getAssocID());
		}
		// A single count entry covers all collected objects.
		finalInds.add(geomObjects.size());
		return result;
	}

	@Override
	public GeometryOperation.KeepType getKeepInputObjectsType() {
		return GeometryOperation.KeepType.YES;
	}


	@Override
	public boolean neverHasOutputObjects() {
		return true;
	}

	@Override
	protected boolean shouldWarnEmptyObjects() {
		return false;
	}

	// hook for subclasses, called when the output selection has no objects
	protected void onEmptySelection() {
	}

	@Override
	public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo info) {
		return -1;
	}

	@Override
	public boolean isFullCumulativeContribution() {
		GeomObjectSelection source = getSelection();
		// Full contribution when there is no selection or it is an object-type selection.
		return source == null || source.getSelType() == SEL_TYPES.OBJECT;
	}

	@Override
	public boolean comesFromFullSelection(GeomObjectSelectionFeature sel) {
		return isFullCumulativeContribution();
	}

	public final int[] getAllowedDimensions(boolean edimAllowed) {
		CumulativeSelection source = getCumulativeSelection();
		// -2 stands for an unknown dimension. Example: a cumulative selection locked to dimension
		// 2 with edimAllowed, and assuming the combination stays 2, yields [-1, 2]; a locked -1
		// skips the combination and yields [-1].
		int selectionDimension = -2;
		if (source != null) {
			selectionDimension = source.getLockedDim(feature);
		}
		if (selectionDimension != -1) {
			selectionDimension = GeomSequenceUtil.combineDim(selectionDimension, getUsedDim());
		}
		if (selectionDimension == -2) {
			return null;
		} else if (selectionDimension >= 0 && edimAllowed) {
			return new int[]{-1, selectionDimension};
		} else {
			return new int[]{selectionDimension};
		}
	}

	@Override
	public final int getUsedDim() {
		//cached result, reset through setUsedSelectionDimCache(null)
		Integer cache = getUsedSelectionDimCache();
		if (cache != null) {
			return cache;
		}
		// Starts from -2 and combines the dimensions of used named selections behind the outputs;
		// a combined -1 returns at once without scanning later features.
		int dim = -2;
		for (GeomObjectSelectionFeature output : (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
			SelectionFeature ds = output.getSelectionFeature();
			if (ds != null) {
				if (SelectionModelUtil.isUsedNamedSelection(ds)) {
					dim = GeomSequenceUtil.combineDim(dim, ds.getDim());
				}
			}
		}
		if (dim == -1) {
			return dim;
		}
		GeomFeatureList list = geomSequence.feature();
		int index = list.index(feature.tag());
		// Only features after this one in the sequence can reference its selections.
		for (int i = index + 1; i < list.size(); i++) {
			GeomFeature downhillFeature = (GeomFeature) list.get(i);
			if (downhillFeature.equals(feature)) {
				continue;
			}
			// Downstream selection operations are checked through their selection input
			// properties; other operations through local selections whose named selection belongs
			// to this feature.
			if (((GeometryOperation) downhillFeature.getOperation()).isGeomSelection()) {
				for (String selName : ((GeomSequenceSelection) downhillFeature.getOperation()).getSelectionInputProperties()) {
					for (Object input : downhillFeature.getReferenceArray(selName)) {
						if (((GeomObjectSelectionFeature) input).getOwner() == feature) {
							dim = GeomSequenceUtil.combineDim(dim, ((GeomObjectSelectionFeature) input).getDim());
						}
					}
				}
			} else {
				PropSet ps = getPropSet();
				if (ps != null) {
					for (String propName : ((GeometryOperation) downhillFeature.getOperation()).getInputPropNames()) {
						GeomObjectSelection source = downhillFeature.selection(propName);
						if (source.isLocalSelection()) {
							GeomObjectSelectionFeature ds = ((LocalGeomObjectSelection) source).getNamedSelection();
							if (ds != null && ds.getOwner() == feature) {
								dim = GeomSequenceUtil.combineDim(dim, ds.getDim());
							}
						}
					}
				}
			}
		}
		return dim;
	}

	/**
	 * Unlike getUsedDim, only downstream selection operations are collected, not other operations
	 * that reference this feature.
	 */
	public final Set<GeomFeature> getUsedBy() {
		Set<GeomFeature> usedBy = new HashSet<>();
		GeomFeatureList list = geomSequence.feature();
		int index = list.index(feature.tag());
		for (int i = index + 1; i < list.size(); i++) {
			GeomFeature downhillFeature = (GeomFeature) list.get(i);
			if (downhillFeature.equals(feature)) {
				continue;
			}
			if (((GeometryOperation) downhillFeature.getOperation()).isGeomSelection()) {
				for (String selName : ((GeomSequenceSelection) downhillFeature.getOperation()).getSelectionInputProperties()) {
					for (GeomObjectSelection input : ((List<GeomObjectSelection>) (List) downhillFeature.getReferenceArray(selName))) {
						if (input.getOwner() == feature) {
							usedBy.add(downhillFeature);
						}
					}
				}
			}
		}
		return usedBy;
	}

	public final PropBlock[] getBuildingBlocks() {
		return propBlocks;
	}

	@Override
	public void notifyPropertyChanged(boolean fromSetProps, PropValue value) {
		// Changes applied through setProps do not trigger a rebuild here.
		if (!fromSetProps) {
			try {
				updateSelections();
			} catch (FlException e) {
			}
		}
	}

	protected abstract boolean getOutputSelAssocIds();

	protected final void updateSelections() {
		// Outputs are rebuilt first so propagation and the cumulative notification see the current
		// set.
		updateSelectionFeatures(getOutputSelAssocIds());
		propagateSelections();
		CumulativeSelection cumul = getCumulativeSelection();
		if (cumul != null) {
			cumul.notifyContributionChanged();
		}
	}

	@Override
	public FlException postUpdateInputSelection() {
		updateSelections();
		return null;
	}

	@Override
	public boolean isGeomSelection() {
		return true;
	}

	@Override
	public final IGeomOperation.InsertionType getInsertionType() {
		return IGeomOperation.InsertionType.General;
	}

	private void updateSelectionFeatures(boolean produceAssoc) {
		List<GeomObjectSelectionFeature> toAdd = new ArrayList<>();
		// The primary selection is always first in the list passed to updateOutputSelections.
		GeomObjectSelectionFeature prime = getOrCreateOutputSelection();
		toAdd.add(prime);
		if (isFullCumulativeContribution()) {
			GeomObjectSelection source = getSelection();
			int sdim = geomSequence.getSDim();
			List<GeomObject> objs = source.getGeomObjects();
			// For a full contribution one selection per dimension 0..sdim is added. Example: sdim
			// 3 gives four extra selections, five in total.
			for (int i = 0; i <= sdim; i++) {
				String tag = getSelectionSuffix(i);
				GeomObjectSelectionFeature selectionFeature = feature.getCreateObjectSelection(feature.getTag(), tag);
				toAdd.add(selectionFeature);
				// With produceAssoc each per-dimension selection is reinitialized and filled with
				// every source object tag; otherwise it is reinitialized only when its dimension
				// differs.
				if (produceAssoc) {
					selectionFeature.setLocked(false);
					selectionFeature.init(i);
					String[] tags = new String[objs.size()];
					int count = 0;
					for (GeomObject obj : objs) {
						tags[count++] = obj.getTag();
					}
					try {
						selectionFeature.all(tags);
					} catch (FlException e) {
					}
					selectionFeature.setLocked(true);
				} else if (selectionFeature.getDim() != i) {
					selectionFeature.setLocked(false);
					selectionFeature.init(i);
					selectionFeature.setLocked(true);
				}
			}
		}
		feature.updateOutputSelections(toAdd);
	}

	/**
	 * Returns the input selection, or the first output selection if there is
	 * no selection property.
	 */
	protected GeomObjectSelection getSelection() {
		GeomObjectSelection selection;
		// A "selection" property on the property set takes precedence over the outputs.
		if (propSet.getProperty("selection") != null) {
			selection
				= feature.selection("selection");
		} else {
			List outputs = feature.getOutputSelection();
			selection = outputs.size() > 0 ? (GeomObjectSelection) outputs.get(0) : null;
		}
		return selection;
	}

	/**
	 * Null means no cached used dimension; getUsedDim then computes it.
	 */
	private Integer usedSelectionDimCache;

	@Override
	public void setUsedSelectionDimCache(Integer value) {
		usedSelectionDimCache = value;
	}

	@Override
	public Integer getUsedSelectionDimCache() {
		return usedSelectionDimCache;
	}

	@Override
	public FEATURE_STATUS getDisplayStatus() {
		FEATURE_STATUS zentariaStatus = feature.getStatus();
		// A valid feature that is neither in error nor in warning is shown as BUILT; otherwise its
		// own status is shown.
		return GeomSequenceUtil.isInValidState(feature)
			&& zentariaStatus != FEATURE_STATUS.ERROR && zentariaStatus != FEATURE_STATUS.WARNING
			? FEATURE_STATUS.BUILT
			: zentariaStatus;
	}


	@Override
	public boolean hasCGHData() {
		return false;
	}

	@Override
	public boolean supportsColor(boolean condition) {
		// Without a color property there is no color support at all.
		if (!feature.hasProperty("color")) {
			return false;
		}
		if (condition) {
			int dim = this.getOutputDimension();
			// When condition is set, output dimensions 0 and 1 are rejected, while -1 and 2 or
			// more are accepted.
			if (dim < 2 && dim != -1) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isColorAllSelections() {
		// Every output dimension except -1 colors all selections.
		if (this.getOutputDimension() != -1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean affectsColoring(String selName) {
		return true;
	}
}
