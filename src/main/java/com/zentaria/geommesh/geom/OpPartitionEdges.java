/*
 * Partitions selected edges of geometry objects, either at relative arc length parameters or where
 * selected vertices project onto the edges. The position choice property sets the mode.
 * isProjectionMode drives the selection dimensions, input property names and descriptions, so
 * projection mode adds a vertex selection after the edge selection. doExecute builds one output
 * geometry per object holding selected edges, calling partitionEdges on Geom2 or Geom3 according
 * to the spatial dimension. createOutputAssoc then records the output associativity in the
 * sequence's current geometry manager and in each preceding feature list's manager.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OpPartitionEdges extends GeomOpFeature {

	private static final String EDGE_PROP = "edge";
	private static final String EDGES_LABEL = "Edges_to_partition";

	private static final String POSITION_PROP = "position";

	private static final String ARCLENGTH_PROP = "arclength";
	private static final String PROJECTION_PROP = "projection";

	private static final String PARAM_PROP = "param";

	private static final String VERTEX_PROJ_PROP = "vertexproj";
	private static final String VERTICES_LABEL = "Vertices_to_project";

	public OpPartitionEdges(String featureTag)
	{
		super(featureTag);
	}

	@Override
	public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo)
	{
		PropSet propSet = super.createPropSet(sequenceInfo);

		// Arc length mode is the default. Its parameters default to "0.5", and each one must lie
		// in the inclusive range 0 to 1 with unit checking. The vertex selection is registered
		// only under the projection choice.
		ChoiceProp choiceProp = new ChoiceProp(POSITION_PROP, "Type_of_specification", ARCLENGTH_PROP,
				new String[] { ARCLENGTH_PROP, PROJECTION_PROP },
				new String[] { "Arc_length", "Vertex_projection" });

		CheckList paramCheckList = new CheckList();
		paramCheckList.add(new InclusiveRangeCheck(0., true, 1., true));
		paramCheckList.add(new UnitCheck(sequenceInfo.uConv, geomSequence));
		VectorProp param = new VectorProp(PARAM_PROP, "Relative_arc_length_parameters", "0.5", paramCheckList);
		PropAnnotationInfo.TableInfo info = new PropAnnotationInfo.TableInfo(new String[] { "Relative_arc_length_parameters" });
		info.setCompact();
		info.setHeight(100).setColumnWidths(new int[] { 130 });
		info.setSortable(false);
		param.annotate().setTableInfo(info).asTable().setDescription("");
		choiceProp.registerProp(ARCLENGTH_PROP, param);

		GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(geomSequence, feature, new int[1]);
		SelectionProperty projection = new SelectionProperty(VERTEX_PROJ_PROP, VERTICES_LABEL, filter);
		projection.annotate().setActiveSelection();
		choiceProp.registerProp(PROJECTION_PROP, projection);

		propSet.registerProp(choiceProp);

		return propSet;
	}

	private boolean isProjectionMode()
	{
		// Before the property set exists, arc length mode is assumed, so the single edge selection
		// layout is used.
		if (propSet == null)
			return false;
		ChoiceProp type = (ChoiceProp) propSet.getProperty(POSITION_PROP);
		if (type == null)
			return false;
		return type.getString().equals(PROJECTION_PROP);
	}

	@Override
	public int[][] getAllowedSelectionEdims()
	{
		// One row per input, in the same order as getInputPropNames and getSelectionDescriptions:
		// edges (dimension 1), then vertices (dimension 0) in projection mode.
		if (isProjectionMode())
			return new int[][] { { 1 }, { 0 } };
		else
			return new int[][] { { 1 } };
	}

	@Override
	public String[] getInputPropNames()
	{
		if (isProjectionMode())
			return new String[] { EDGE_PROP, VERTEX_PROJ_PROP };
		else
			return new String[] { EDGE_PROP };
	}

	@Override
	public String[] getRemovableInputPropNames()
	{
		// Only the edge selection is listed as removable, in both modes.
		return new String[] { EDGE_PROP };
	}

	@Override
	public String[] getSelectionDescriptions()
	{
		if (isProjectionMode())
			return new String[] { EDGES_LABEL, VERTICES_LABEL };
		else
			return new String[] { EDGES_LABEL };
	}

	@Override
	protected int getPrimarySelectionIndex()
	{
		return 0;
	}
	
	@Override
	protected GeomObjectSelectionFilter.Type[] getSelectionTypes()
	{
		// Two entries are returned in both modes, matching the longer input list of projection
		// mode.
		return new GeomObjectSelectionFilter.Type[]
				{GeomObjectSelectionFilter.Type.ENTITIESONLY,
						GeomObjectSelectionFilter.Type.ENTITIESONLY};
	}

	@Override
	public GeometryOperation.KeepType getKeepInputObjectsType()
	{
		// Input objects are not kept; each partitioned object is returned in their place.
		return GeometryOperation.KeepType.NO;
	}

	@Override
	public Geom[] doExecute(Geom[] inputGeom, ArrayList<String> inputGeomTag, ArrayList<Integer> inputGeomFrame,
			ArrayList<String> outputGeomTag)
	{
		// Compute total number of edges to partition
		GeomObjectSelection gobjsel = feature.selection(EDGE_PROP);
		List<GeomObject> gobjs = gobjsel.getGeomObjects();
		int gobjsl = gobjs.size();
		// Edges are counted first so that inedges can be sized exactly. Selection entity indices
		// are one-based and are stored minus one.
		int nedges = 0;
		for (int iobj = 0; iobj < gobjsl; iobj++) {
			nedges += gobjsel.entities(gobjs.get(iobj).getTag(), 1).length;
		}
		// Column p holds an object index and a zero-based edge index. For example, object 0 with
		// edges 3 and 5 plus object 1 with edge 2 gives {{0,0,1},{2,4,1}}. Only projection mode
		// reads this matrix.
		int[][] inedges = new int[2][nedges];
		int p = 0;
		// Prepare assoc[][] vect for 1D feature
		for (int iobj = 0; iobj < gobjsl; iobj++) {
			int[] ientvec = gobjsel.entities(gobjs.get(iobj).getTag(), 1);
			for (int ientv = 0; ientv < ientvec.length; ientv++) {
				inedges[0][p] = iobj;
				inedges[1][p] = ientvec[ientv] - 1;
				p++;
			}
		}

		// The array type follows the spatial dimension, and an empty edge selection returns an
		// empty array.
		Geom[] outGeoms = (spatialDim == 2) ? new Geom2[gobjsl] : new Geom3[gobjsl];

		if (gobjsl == 0) {
			return outGeoms;
		}

		// In arc length mode, every object receives the same parameter vector for all of its
		// selected edges.
		if (feature.getString(POSITION_PROP).equals(ARCLENGTH_PROP)) {
			for (int ig = 0; ig < gobjsl; ig++) {
				GeomObject gobj = gobjs.get(ig);
				// Zero-based edge indices for the 1D feature
				int[] ents = ArrayUtil.add(gobjsel.entities(gobj.getTag(), 1), -1);
				double[] param = feature.getDoubleArray(PARAM_PROP);
				GeomBuildOptions options = new GeomBuildOptions();
				options.set("arclenparam", param);
				if (this.spatialDim == 2) {
					outGeoms[ig] = ((Geom2) gobj.getGeom()).partitionEdges(ents, options);
				}
				else {
					outGeoms[ig] = ((Geom3) gobj.getGeom()).partitionEdges(ents, options);
				}
			}
		}
		else {
			// Each source geometry gets an index. Edge objects take 0 to gobjsl-1 in selection
			// order, and vertex objects not already present are appended. A vertex on an edge
			// object therefore reuses that object's index, and geoms lists edge objects first.
			HashMap<GeomObject, Integer> allGeoms = new HashMap<GeomObject, Integer>();

			int nAllGeoms = 0;
			for (int iobj = 0; iobj < gobjsl; iobj++) {
				allGeoms.put(gobjs.get(iobj), nAllGeoms++);
			}

			// Process the vertex projection list
			// This allows to add objects to the list of sources only if this list is non-empty
			GeomObjectSelection gobjvselsel = feature.selection(VERTEX_PROJ_PROP);
			List<GeomObject> gobjvsels = gobjvselsel.getGeomObjects();
			for (GeomObject gobjv : gobjvsels) {
				if (!allGeoms.containsKey(gobjv)) {
					allGeoms.put(gobjv, nAllGeoms++);
				}
			}

			Geom[] geoms = new Geom[nAllGeoms];
			for (int iobj = 0; iobj < gobjsl; iobj++) {
				geoms[iobj] = gobjs.get(iobj).getGeom();
			}

			for (GeomObject gobjv : gobjvsels) {
				int im = allGeoms.get(gobjv).intValue();
				if (im >= gobjsl) {
					geoms[im] = gobjv.getGeom();
				}
			}

			// Prepare the projection list
			int nproj = 0;
			// nproj counts all selected vertices. Each column of proj then holds a geometry index
			// from allGeoms and a zero-based vertex index.
			for (GeomObject gobjv : gobjvsels) {
				int[] iverts = gobjvselsel.entities(gobjv.getTag(), 0);
				nproj += iverts.length;
			}
			int[][] proj = new int[2][nproj];
			// Fill the projection list
			int iv = 0;
			int nobjs = gobjvsels.size();
			for (int iobj = 0; iobj < nobjs; iobj++) {
				GeomObject gobjv = gobjvsels.get(iobj);
				int[] iverts = gobjvselsel.entities(gobjv.getTag(), 0);
				for (int ivert = 0; ivert < iverts.length; ivert++) {
					proj[0][iv] = allGeoms.get(gobjv);
					proj[1][iv] = iverts[ivert] - 1;
					iv++;
				}
			}

			GeomBuildOptions ioptions = new GeomBuildOptions();
			// Results come back through ioptions. The edges, param and coord matrices are read by
			// row ig for each edge object, so each needs at least gobjsl rows.
			Geom.projectVerticesOnEdges(geoms, proj, inedges, ioptions);
			int[][] aedges = ioptions.getIntMatrix("edges");
			double[][] aparam = ioptions.getDoubleMatrix("param");
			double[][] aproj = ioptions.getDoubleMatrix("coord");
			for (int ig = 0; ig < gobjsl; ig++) {
				GeomObject gobj = gobjs.get(ig);
				int enums[];
				// A repeated leading edge index is reduced to a single edge
				if (aedges[ig].length > 1 && aedges[ig][0] == aedges[ig][1]) {
					// For example, a row {4,4,7} becomes {4}, and entries after the repeated pair
					// are dropped.
					enums = new int[1];
					enums[0] = aedges[ig][0];
				}
				else {
					enums = aedges[ig];
				}
				// When projection yields arc length parameters, edges are split at those with an
				// empty coordinate list; otherwise the projected coordinates themselves are
				// passed.
				if (aparam[ig].length > 0) {
					GeomBuildOptions options = new GeomBuildOptions();
					options.set("arclenparam", aparam[ig]);
					options.set("vtxcoordproj", new double[0]);
					if (spatialDim == 2) {
						outGeoms[ig] = ((Geom2) gobj.getGeom()).partitionEdges(enums, options);
					}
					else {
						outGeoms[ig] = ((Geom3) gobj.getGeom()).partitionEdges(enums, options);
					}
				}
				else {
					GeomBuildOptions options = new GeomBuildOptions();
					options.set("vtxcoordproj", aproj[ig]);
					if (spatialDim == 2) {
						outGeoms[ig] = ((Geom2) gobj.getGeom()).partitionEdges(enums, options);
					}
					else {
						outGeoms[ig] = ((Geom3) gobj.getGeom()).partitionEdges(enums, options);
					}
				}
			}
		}

		return outGeoms;
	}

	@Override
	protected FeatureGroupInfo getSnapshotForFeature()
	{
		return new FeatureGroupInfo("Edge_selection", true, true, new String[] { EDGE_PROP });
	}

	@Override
	public List<FeatureGroupInfo> getGUIGroupInfoList()
	{
		List<FeatureGroupInfo> fInfo = new ArrayList<FeatureGroupInfo>();
		fInfo.add(getSnapshotForFeature());
		// Two GUI groups are shown: the edge selection snapshot, and the position choice that
		// getChangeableFeatureGroupPropName also names.
		fInfo.add(new FeatureGroupInfo("Positions", true, true, new String[] { POSITION_PROP }));
		return fInfo;
	}

	@Override
	public final IGeomOperation.InsertionType getInsertionType()
	{
		return IGeomOperation.InsertionType.General;
	}

	@Override
	protected void finalizeGeoms(Geom[] outGeoms)
	{
	}

	@Override
	public int[][] createOutputAssoc(Geom[] ueOutGeoms, int[][] assoc, List<GeomFeatureList> preGeomFeatureLists)
	{
		// The ids are built once and then assigned in the default manager and in every preceding
		// feature list manager, so all of them hold the same ids.
		int[][] outAssoc = buildOutputAssocIds(ueOutGeoms);
		GeomManager defGeomManager = geomSequence.geomManagerNative().getGeomManagerNewVersion();
		assignOutputAssoc(ueOutGeoms, outAssoc, assoc, defGeomManager);
		for (GeomFeatureList feat : preGeomFeatureLists) {
			assignOutputAssoc(ueOutGeoms, outAssoc, assoc, feat.getGeomManager());
		}
		return outAssoc;
	}

	private void assignOutputAssoc(Geom[] ueOutGeoms, int[][] outAssoc, int[][] assoc, GeomManager geomManager)
	{
		// Each output geometry is registered alone with its own id row and assoc row, so assoc
		// needs a row for every output geometry.
		for (int i = 0; i < ueOutGeoms.length; i++) {
			geomManager.setAssoc(new Geom[] { ueOutGeoms[i] }, new int[][] { outAssoc[i] }, new int[][] { assoc[i] },
					0);
		}
	}

	@Override
	public String getChangeableFeatureGroupPropName()
	{
		return POSITION_PROP;
	}

	@Override
	public String getFocusSelection(String curGroupPropName)
	{
		// Projection mode moves focus to the vertex selection; arc length mode returns null.
		return this.isProjectionMode() ? VERTEX_PROJ_PROP : null;
	}

	@Override
	protected void onAssocRegistered(Geom[] inputGeoms, Geom[] outputGeoms, GeomManager geomManager, int[][] inputAssoc,
			int[][] outputAssoc)
	{
		// The render cache is assembled from the same geometries and associativity that were just
		// registered.
		assembleRenderCache(inputGeoms, outputGeoms, geomManager, inputAssoc, outputAssoc);
	}

}
