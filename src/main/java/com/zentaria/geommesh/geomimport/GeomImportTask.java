/*
 * Reads an ECAD file as a native task. Optional per-layer heights, elevations and names override
 * the file's values, and the geometry is built scaled to the sequence's length unit. The layer,
 * group and net selection lists are filled into the shared Output object. execute fixes the order
 * of these steps: read, overrides (which need the layer table), component collection, geometry
 * building (which also captures the warnings), then selections. Selection entries refer to
 * components by their index in the component list. Callers read the results through the getters
 * after the task has run.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.ecad.CoordinateWarning;
import com.zentaria.ecad.ECADFile;
import com.zentaria.ecad.ECADGeomBuilder;
import com.zentaria.ecad.ECADGeomBuilder.Component;
import com.zentaria.ecad.ECADGeometry;
import com.zentaria.ecad.ECADNetFile;
import com.zentaria.ecad.ECADTable;
import com.zentaria.ecad.common.CommonNetFile;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.NativeObject;
import com.zentaria.nativeutil.runnable.NativeTask;
import com.zentaria.nativeutil.runnable.TaskResource;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class GeomImportTask extends NativeTask
{
	private ECADFile ecadFile = null;
	ECADFile.ECADProperties props;
	GeomSequence gs;
	double[] height;
	double[] elevation;
	Geom[] geoms;
	/**
	 * Filled from the file's warning strings in buildGeoms, and importGeometry posts them as
	 * feature warnings.
	 */
	String[] layerNames;
	CoordinateWarning[] coordWarnings;
	private final String[] layername;
	private final GeomImport.Output out;
	private final static String suffix = "_N";
	
	public GeomImportTask(final ECADFile file, final GeomSequence gs, final double[] height, final double[] elevation, final String[] layername, final GeomImport.Output out) {
		// The file is handed to the superclass as the task's resource.
		super(new TaskResource[] { file });
		this.ecadFile = file;
		this.gs = gs;
		this.props = file.getProperties();
		this.height = height;
		this.elevation = elevation;
		this.layername = layername;
		this.out = out;
	}
	
	@Override
	protected void execute() {
		this.ecadFile.setTask(this);
		this.setProgressMessage("Reading_geometry");
		this.ecadFile.read();
		// Every override step below dereferences the table, so a file without one fails here.
		if (this.ecadFile.getTable() == null) {
			throw new FlException("No_layer_information_in_file");
		}
		this.applyHeights();
		this.applyElevations();
		this.applyLayerNames();
		// Only the combined path in collectComponents fills this list, and in the per-component
		// path it stays empty.
		final ArrayList<ECADTable.Layer> layers = new ArrayList<ECADTable.Layer>();
		final List<Component> ecadcomps = this.collectComponents(layers);
		this.geoms = this.buildGeoms(ecadcomps);
		this.setProgressMessage("Creating_selections");
		this.createSelections(ecadcomps, layers);
		Thread.yield();
	}
	
	/**
	 * A null array leaves the file's heights unchanged. Otherwise the array must have one value
	 * per layer id, in getLayerIds order, and each value is multiplied by lengthUnitValue: with a
	 * value of 0.001, a height of 2 is stored as 0.002.
	 */
	private void applyHeights() {
		if (this.height == null) {
			return;
		}
		final ECADTable table = this.ecadFile.getTable();
		final int[] layerIds = table.getLayerIds();
		final int n = layerIds.length;
		if (n != this.height.length) {
			throw new FlException("Property_X_must_be_a_real_array_of_length_Y#height#" + n);
		}
		final double lengthUnit = this.gs.lengthUnitValue();
		for (int i = 0; i < layerIds.length; ++i) {
			final int layerId = layerIds[i];
			table.setHeight(layerId, lengthUnit * this.height[i]);
		}
	}
	
	/**
	 * Same contract as applyHeights, but for elevations.
	 */
	private void applyElevations() {
		if (this.elevation == null) {
			return;
		}
		final ECADTable table = this.ecadFile.getTable();
		final int[] layerIds = table.getLayerIds();
		final int n = layerIds.length;
		if (n != this.elevation.length) {
			throw new FlException("Property_X_must_be_a_real_array_of_length_Y#elevation#" + n);
		}
		final double lengthUnit = this.gs.lengthUnitValue();
		for (int i = 0; i < layerIds.length; ++i) {
			final int layerId = layerIds[i];
			table.setElevation(layerId, lengthUnit * this.elevation[i]);
		}
	}
	
	/**
	 * A null array keeps the file's layer names, and otherwise the i-th name is given to the i-th
	 * layer id.
	 */
	private void applyLayerNames() {
		if (this.layername == null) {
			return;
		}
		final ECADTable table = this.ecadFile.getTable();
		final int[] layerIds = table.getLayerIds();
		final int n = layerIds.length;
		if (n != this.layername.length) {
			throw new FlException("Property_X_must_be_a_real_array_of_length_Y#layername#" + n);
		}
		for (int i = 0; i < layerIds.length; ++i) {
			final int layerId = layerIds[i];
			final ECADTable.Layer layer = table.getLayer(layerId);
			layer.setName(this.layername[i]);
		}
	}
	
	private void createSelections(final List<Component> ecadcomps, final List<ECADTable.Layer> layers) {
		// Any grouping other than ALL yields multiple objects. mapSelectionKeys always runs first,
		// because makeNamesUnique inside collectNamedGroups reads the out.layerNames it sets.
		this.out.multipleObjects = (this.props.getGrouping() != ECADFile.ECADProperties.Grouping.ALL);
		this.mapSelectionKeys(ecadcomps, layers);
		if (this.out.groupSelections) {
			this.collectLayerGroups(ecadcomps);
		}
		if (this.out.netSelections) {
			this.collectNamedGroups(ecadcomps);
		}
	}
	
	private Geom[] buildGeoms(final List<Component> ecadcomps) {
		final Geom[] bgeoms = ECADGeometry.toGeoms(ecadcomps);
		// This undoes the multiplication in the apply steps: a lengthUnitValue of 0.001 gives a
		// factor of 1000, so 0.002 becomes 2.
		final double[] scaling = ArrayUtil.filled(this.gs.getSDim(), 1.0 / this.gs.lengthUnitValue());
		final double[] offset = ArrayUtil.filled(this.gs.getSDim(), 0.0);
		for (int i = 0; i < bgeoms.length; ++i) {
			bgeoms[i].transform(scaling, offset);
		}
		this.layerNames = this.ecadFile.getWarnings();
		this.coordWarnings = this.ecadFile.getCoordinateWarnings();
		for (final CoordinateWarning crdw : this.coordWarnings) {
			// Warning coordinates get the same transform so they line up with the scaled geometry.
			crdw.transform(scaling, offset);
		}
		return bgeoms;
	}
	
	private List<Component> collectComponents(final List<ECADTable.Layer> layers) {
		List<Component> ecadcomps = null;
		// Only ALL grouping in 3D builds one combined component, which also fills layers; a null
		// result leaves the list empty. In every other case the components are built separately,
		// with a flag for 3D.
		if (this.props.getGrouping() == ECADFile.ECADProperties.Grouping.ALL && this.gs.getSDim() == 3) {
			ecadcomps = new ArrayList<Component>(1);
			final ECADGeometry g = ECADGeomBuilder.buildCombined(this.ecadFile, this.props, layers, this);
			if (g != null) {
				ecadcomps.add(new Component(g, null, null));
			}
		}
		else {
			ecadcomps = ECADGeomBuilder.buildComponents(this.ecadFile, this.props, this.gs.getSDim() == 3, this);
		}
		return ecadcomps;
	}
	
	/**
	 * Selection indices are assigned first to each listed layer, keyed by (id, -1), with drill
	 * layers skipped under ALL grouping. Each component layer key not yet seen gets the next
	 * index, named "first.second" when there is a second layer. For example, layers with ids 3 and
	 * 5 get indices 0 and 1, and a component on 3 with second layer 5 gets index 2, named
	 * "L3name.L5name".
	 */
	private void mapSelectionKeys(final List<Component> ecadcomps, final List<ECADTable.Layer> layers) {
		final Map<NamedPrimitive, Integer> geomlayerMap = new HashMap<NamedPrimitive, Integer>();
		final ArrayList<String> layerNames = new ArrayList<String>();
		final ArrayList<ArrayList<Integer>> layerPairs = new ArrayList<ArrayList<Integer>>();
		int itr = 0;
		for (final ECADTable.Layer layer : layers) {
			if (this.props.getGrouping() == ECADFile.ECADProperties.Grouping.ALL && layer.getType().equals(ECADTable.LayerType.DRILL)) {
				continue;
			}
			layerNames.add(layer.getName());
			geomlayerMap.put(new NamedPrimitive(layer.getId(), -1), itr);
			++itr;
		}
		for (final Component comp : ecadcomps) {
			final ECADTable.Layer layer = comp.getLayer();
			if (layer == null) {
				continue;
			}
			final NamedPrimitive key = comp.getLayerKey();
			if (geomlayerMap.containsKey(key)) {
				continue;
			}
			String name = layer.getName();
			final ECADTable.Layer secondLayer = comp.getSecondLayer();
			if (secondLayer != null) {
				name = name + "." + secondLayer.getName();
			}
			layerNames.add(name);
			geomlayerMap.put(key, itr);
			++itr;
		}
		final ArrayList<ArrayList<ArrayList<Integer>>> layerEntities = new ArrayList<ArrayList<ArrayList<Integer>>>();
		final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> surfSelKeys = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>();
		for (int j = 0; j < ecadcomps.size(); ++j) {
			final Component comp = ecadcomps.get(j);
			final int key = j;
			// Level-0 keys are layer ids as strings, each mapped to entity arrays indexed by
			// dimension.
			comp.getSelectionKeys().forEachKey(0, e -> {
				final String lid = e.getKey();
				final int[][] geoVals = e.getValue();
				final int ln = Integer.parseInt(lid);
				NamedPrimitive pn;
				if (comp.getSecondLayer() != null) {
					pn = new NamedPrimitive(ln, comp.getSecondLayer().getId());
				}
				else {
					pn = new NamedPrimitive(ln, -1);
				}
				final Integer layind = geomlayerMap.get(pn);
				// Keys with no assigned index are skipped.
				if (layind == null) {
					return;
				}
				// The list is padded with empty lists so index layind exists, and a component
				// index is appended once for each matching key entry.
				while (layind >= layerPairs.size()) {
					layerPairs.add(new ArrayList());
				}
				layerPairs.get(layind).add(key);
				// Dimensions below sDim-1 are ignored, so 3D keeps only dimensions 2 and up.
				for (int k = this.gs.getSDim() - 1; k < geoVals.length; ++k) {
					final int[] entities = geoVals[k];
					for (int l = 0; l < entities.length; ++l) {
						this.addEntityIndex(key, entities[l], layind, k, layerEntities, surfSelKeys);
					}
				}
			});
		}
		// Entry i of layerNames matches entry i of layerObjects, layerEntityObjects and
		// layerEntities. The entity lists only grow as far as the highest index that received
		// entities, so they can be shorter than the name list.
		this.out.layerNames = layerNames;
		this.out.layerObjects = layerPairs;
		this.out.layerDims = this.collectDomainLevels(ecadcomps);
		this.out.layerEntityObjects = layerEntities;
		this.out.layerEntities = surfSelKeys;
	}
	
	/**
	 * The four slots cover dimensions 0 to 3. The method returns, in ascending order, the
	 * dimensions from sDim-1 up that any component uses: in 3D, components using 0, 2 and 3 give
	 * [2, 3].
	 */
	private ArrayList<Integer> collectDomainLevels(final List<Component> ecadcomps) {
		final boolean[] domlvls = new boolean[4];
		for (final Component comp : ecadcomps) {
			for (final int d : comp.getSelectionKeys().getDimensions()) {
				domlvls[d] = true;
			}
		}
		final ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = this.gs.getSDim() - 1; i <= 3; ++i) {
			if (domlvls[i]) {
				list.add(i);
			}
		}
		return list;
	}
	
	/**
	 * For each (layind, stdim) pair, LI lists component indices and LS holds, at the same
	 * position, that component's entity numbers. A linear search finds the component's slot or
	 * appends a new one. Entities are stored 1-based, so component 4 with entities 0 and 7 gives
	 * LI [4] and LS [[1, 8]].
	 */
	private void addEntityIndex(final int geoid, final int ent, final int layind, final int stdim, final ArrayList<ArrayList<ArrayList<Integer>>> layerEntities, final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> surfSelKeys) {
		this.ensureGroupLists(layind, stdim, layerEntities, surfSelKeys);
		final ArrayList<Integer> LI = layerEntities.get(layind).get(stdim);
		final ArrayList<ArrayList<Integer>> LS = surfSelKeys.get(layind).get(stdim);
		int i;
		for (i = 0; i < LI.size() && !LI.get(i).equals(geoid); ++i) {}
		if (LI.size() == i) {
			LI.add(geoid);
			LS.add(new ArrayList<Integer>());
		}
		LS.get(i).add(ent + 1);
	}
	
	/**
	 * Both nested lists are padded with empty lists so that get(layerInd).get(stdim) is valid; any
	 * slot that is skipped stays empty.
	 */
	private void ensureGroupLists(final int layerInd, final int stdim, final ArrayList<ArrayList<ArrayList<Integer>>> layerEntities, final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> surfSelKeys) {
		while (layerEntities.size() <= layerInd) {
			layerEntities.add(new ArrayList<ArrayList<Integer>>());
		}
		while (surfSelKeys.size() <= layerInd) {
			surfSelKeys.add(new ArrayList<ArrayList<ArrayList<Integer>>>());
		}
		while (layerEntities.get(layerInd).size() <= stdim) {
			layerEntities.get(layerInd).add(new ArrayList<Integer>());
		}
		while (surfSelKeys.get(layerInd).size() <= stdim) {
			surfSelKeys.get(layerInd).add(new ArrayList<ArrayList<Integer>>());
		}
	}
	
	/**
	 * Level-1 keys are group names, indexed by their first appearance. Only names that also appear
	 * in the file's net-name list are published, in that list's order. Files of other types leave
	 * the group lists empty, while groupDims still lists every dimension used.
	 */
	private void collectLayerGroups(final List<Component> ecadcomps) {
		final Map<String, Integer> geomlayerMap = new HashMap<String, Integer>();
		final ArrayList<String> layerNames = new ArrayList<String>();
		final ArrayList<ArrayList<ArrayList<Integer>>> layerEntities = new ArrayList<ArrayList<ArrayList<Integer>>>();
		final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> surfSelKeys = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>();
		for (int i = 0; i < ecadcomps.size(); ++i) {
			final int key = i;
			final Component comp = ecadcomps.get(i);
			comp.getSelectionKeys().forEachKey(1, geoKeys -> {
				final String lid = geoKeys.getKey();
				final int[][] geoVals = geoKeys.getValue();
				Integer lind = geomlayerMap.get(lid);
				if (lind == null) {
					lind = layerNames.size();
					geomlayerMap.put(lid, lind);
					layerNames.add(lid);
				}
				for (int d = this.gs.getSDim() - 1; d < geoVals.length; ++d) {
					final int[] entities = geoVals[d];
					for (int j = 0; j < entities.length; ++j) {
						this.addEntityIndex(key, entities[j], lind, d, layerEntities, surfSelKeys);
					}
				}
			});
		}
		this.out.groupNames = new ArrayList<String>();
		this.out.groupDims = this.collectDomainLevels(ecadcomps);
		this.out.groupEntityObjects = new ArrayList<ArrayList<ArrayList<Integer>>>();
		this.out.groupEntities = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>();
		if (this.ecadFile instanceof CommonNetFile) {
			final CommonNetFile commonFile = (CommonNetFile)this.ecadFile;
			final String[] specLayers = commonFile.getNetNames();
			for (int j = 0; j < specLayers.length; ++j) {
				final Integer lind = geomlayerMap.get(specLayers[j]);
				if (lind != null) {
					this.out.groupNames.add(layerNames.get(lind));
					this.out.groupEntityObjects.add(layerEntities.get(lind));
					this.out.groupEntities.add(surfSelKeys.get(lind));
				}
			}
		}
		else if (this.ecadFile instanceof ECADNetFile) {
			final ECADNetFile netFile = (ECADNetFile)this.ecadFile;
			final String[] specLayers = netFile.getNetNames();
			for (int j = 0; j < specLayers.length; ++j) {
				final Integer lind = geomlayerMap.get(specLayers[j]);
				if (lind != null) {
					this.out.groupNames.add(layerNames.get(lind));
					this.out.groupEntityObjects.add(layerEntities.get(lind));
					this.out.groupEntities.add(surfSelKeys.get(lind));
				}
			}
		}
	}
	
	/**
	 * Collects level-1 keys as in collectLayerGroups but publishes every name. netDims is fixed at
	 * [2], plus 3 in 3D, whatever dimensions occur. Names are made unique before sorting, so the
	 * sort sees the final names.
	 */
	private void collectNamedGroups(final List<Component> ecadcomps) {
		final Map<String, Integer> geomlayerMap = new HashMap<String, Integer>();
		final ArrayList<String> groupNames = new ArrayList<String>();
		final ArrayList<ArrayList<ArrayList<Integer>>> groupEntities = new ArrayList<ArrayList<ArrayList<Integer>>>();
		final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> surfSelKeys = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>();
		for (int i = 0; i < ecadcomps.size(); ++i) {
			final int key = i;
			final Component comp = ecadcomps.get(i);
			comp.getSelectionKeys().forEachKey(1, geoKeys -> {
				final String lid = geoKeys.getKey();
				final int[][] geoVals = geoKeys.getValue();
				Integer lind = geomlayerMap.get(lid);
				if (lind == null) {
					lind = groupNames.size();
					geomlayerMap.put(lid, lind);
					groupNames.add(lid);
				}
				for (int d = this.gs.getSDim() - 1; d < geoVals.length; ++d) {
					final int[] entities = geoVals[d];
					for (int j = 0; j < entities.length; ++j) {
						this.addEntityIndex(key, entities[j], lind, d, groupEntities, surfSelKeys);
					}
				}
			});
		}
		this.out.netNames = groupNames;
		this.out.netDims = new ArrayList<Integer>();
		this.out.netDims.add(2);
		if (this.gs.getSDim() == 3) {
			this.out.netDims.add(3);
		}
		this.out.netEntityObjects = groupEntities;
		this.out.netEntities = surfSelKeys;
		this.makeNamesUnique(this.out);
		this.sortByName(this.out);
	}
	
	/**
	 * Produces an index permutation that puts "NONET" last and orders the other names with
	 * case-sensitive compareTo: ["b", "NONET", "A"] becomes ["A", "b", "NONET"]. The same
	 * permutation is applied to all three lists so they stay parallel.
	 */
	private void sortByName(final GeomImport.Output out) {
		final Integer[] layerOrder = IntStream.range(0, out.netNames.size()).boxed().toArray(n -> new Integer[n]);
		Arrays.sort(layerOrder, (a, b) -> {
			final String na = out.netNames.get(a);
			final String nb = out.netNames.get(b);
			if ("NONET".equals(na)) {
				if ("NONET".equals(nb)) {
					return 0;
				}
				return 1;
			}
			else {
				if ("NONET".equals(nb)) {
					return -1;
				}
				return na.compareTo(nb);
			}
		});
		final ArrayList<String> namesSorted = new ArrayList<String>(out.netNames.size());
		final ArrayList<ArrayList<ArrayList<Integer>>> entsSorted = new ArrayList<ArrayList<ArrayList<Integer>>>(out.netEntityObjects.size());
		final ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>> selsSorted = new ArrayList<ArrayList<ArrayList<ArrayList<Integer>>>>(out.netEntities.size());
		for (final int index : layerOrder) {
			namesSorted.add(out.netNames.get(index));
			entsSorted.add(out.netEntityObjects.get(index));
			selsSorted.add(out.netEntities.get(index));
		}
		out.netNames = namesSorted;
		out.netEntityObjects = entsSorted;
		out.netEntities = selsSorted;
	}
	
	/**
	 * A net name that matches a layer name gets "_N", then "_N1", "_N2" and so on, until the
	 * result is used by no layer and no net. With layer "GND" and nets "GND" and "GND_N", the net
	 * "GND" becomes "GND_N1".
	 */
	private void makeNamesUnique(final GeomImport.Output out) {
		final HashSet<String> layerNames = new HashSet<String>(out.layerNames);
		final HashSet<String> groupNames = new HashSet<String>(out.netNames);
		for (int i = 0; i < out.netNames.size(); ++i) {
			final String basename = out.netNames.get(i);
			if (layerNames.contains(basename)) {
				String newname = basename + "_N";
				for (int k = 1; groupNames.contains(newname) || layerNames.contains(newname); newname = basename + "_N" + k++) {}
				out.netNames.set(i, newname);
				groupNames.add(newname);
			}
		}
	}
	
	public boolean isLayerSelectionDisabled() {
		return false;
	}
	
	public boolean isGroupingEnabled() {
		return true;
	}
	
	/**
	 * Returns the array built in execute, which is null until the task has run.
	 */
	public NativeObject[] getGeoms() {
		return this.geoms;
	}
	
	/**
	 * Returns the file's warning strings captured in buildGeoms, not the selection layer names.
	 */
	public String[] getLayerNames() {
		return this.layerNames;
	}
	
	public boolean isSplitEnabled() {
		return false;
	}
	
	/**
	 * These coordinates have already been scaled to the sequence's length unit.
	 */
	public CoordinateWarning[] getCoordWarnings() {
		return this.coordWarnings;
	}
}
