/*
 * Provides an interactive editor for the edges and vertices of a single selected geometry object,
 * working on an editable imported copy held by the feature. Properties choose an edge and a vertex
 * and hold the chosen edge's control points, degree and end vertices. applyAction takes action
 * names that match those property names or button actions, changes the feature's edit geometry,
 * and then reloads the shown values through refreshEdgeCurve or refreshVertexCoords. While a
 * reload runs, the updating flag makes event handling and applyAction do nothing. On execution,
 * doExecute makes sure an imported copy exists, checks the weights and gives every open edge end a
 * vertex, builds the edit object, and returns one copied geometry.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ActionButtonsProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.IntArrayProp;
import com.zentaria.nativeutil.properties.IntProp;
import com.zentaria.nativeutil.properties.MinValueCheck2;
import com.zentaria.nativeutil.properties.NoCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringOrIntProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares state with its helpers only through the feature, the property set and the updating flag.
 * The two refresh methods set that flag and clear it in a finally block.
 */
public class GeomEditObject extends GeometryOperation {

    // Set while properties are refreshed from the geometry, so that their events are ignored.
    boolean updating;
    /**
     * Used as the only choice of new selector properties and as the text given to the coordinate
     * descriptions.
     */
    private final String emptyString = "";

    /**
     * The updating flag starts false, so events and actions are handled from the start.
     */
    public GeomEditObject(String name) {
        super(name);
        this.updating = false;
    }

    @Override
    public void reInitializeThis(PropFeature f) {
        // Restores the limits of the degree check from the stored values. If knots are stored,
        // only the stored degree is allowed. Otherwise a stored degree above 3 is added to 1 to 3;
        // for example, degree 5 with no knots allows {1, 2, 3, 5}.
        int degValue = f.getInt("degree");
        double[] knotsVal = f.getDoubleArray("knots");
        DegreeCheck check = (DegreeCheck) this.propSet.getCheck("degree");
        boolean hasKnots = knotsVal.length > 0;
        check.knotDegree = hasKnots ? degValue : -1;
        check.extraDegree = degValue > 3 ? degValue : -1;
    }

    @Override
    public void postLoadInitializeThis() {
    }

    /**
     * Builds a selector that holds either a string choice, which starts with only the empty
     * string, or an integer of at least 1, shown as an editable combo box. setSelectionIndex
     * writes the empty string to mean that nothing is selected.
     */
    private Property createLabeledProp(final String name, final String desc) {
        StringOrIntProp prop = new StringOrIntProp(new StringProp(name, desc, emptyString, new PropChoices(new String[]{emptyString}, new String[]{emptyString})));
        prop.setIntAlternative(new IntProp(name, desc, 1, new MinValueCheck2(1)));
        prop.annotate().setWidgetType(IAnnotation.WidgetType.EDITABLE_COMBO);
        return prop;
    }

    /**
     * Vertex numbers are 1-based: vertex 3 is read from column 2 of row 0 (x) and row 1 (y). The
     * number must be within getNVertices and within the coordinate array, and a vertex whose x or
     * y is NaN counts as invalid.
     */
    boolean isValidVertex(GeomObject geomObject, int vtx) {
        if (vtx > 0 && vtx <= geomObject.getNVertices()) {
            double[][] coords = geomObject.getVertexCoord();
            if (vtx - 1 >= coords[0].length) {
                return false;
            } else {
                return !Double.isNaN(coords[0][vtx - 1]) && !Double.isNaN(coords[1][vtx - 1]);
            }
        } else {
            return false;
        }
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        // Properties are registered in the order built here. The two control point tables are not
        // registered directly; they are attached to the ctrltype choice, one for each choice
        // value.
        final PropSet props = super.createPropSet(seqInfo);

        // One reset object is shared by every property whose change alters the edit data.
        GeomEditObjectDataReset dataReset = new GeomEditObjectDataReset(this);
        Property p = new StringProp("filename", "Filename", "");
        p.annotate().setHidden();
        p.addSideEffect(dataReset);
        props.registerProp(p);

        p = new IntArrayProp("checksum", "checksum", new int[2]);
        p.annotate().setHidden();
        p.annotate().setIndented();
        props.registerProp(p);

        GeomObjectSelectionFilter filter = new GeomObjectSelectionFilter(this.geomSequence, this.feature);
        filter.setSingleSelection(true);
        // The filter allows a single selection, so exactly one object can be edited at a time.
        p = new SelectionProperty("input", "Input_object", filter, new NoCheck());
        p.annotate().setSelectionInput();
        p.getCheck().setAllowedValuesDependProps(new String[]{"input"});
        p.annotate().setDisabledCondition(new GeomEditObjectInputDisabled(this));
        p.annotate().setInteractive();
        props.registerProp(p);

        // bindToInput keeps the edge selector disabled until imported geometry exists for the
        // current feature.
        p = createLabeledProp("edge", "Edge");
        p.addSideEffect(dataReset);
        p.annotate().setInteractive();
        this.bindToInput(p);
        props.registerProp(p);

        SideEffect showEdgeAction = new GeomEditObjectNewEdgeAction(this);
        SideEffect hideEdgeAction = new GeomEditObjectDeleteEdgeAction(this);
        // Holds the new-edge and delete-edge buttons; their disabled state is rechecked when input
        // or edge changes.
        p = new ActionButtonsProp("edgeactions", new NoCheck(), new SideEffect[]{showEdgeAction, hideEdgeAction});
        p.annotate().setInteractive();
        p.annotate().setIndented();
        p.getCheck().setAllowedValuesDependProps(new String[]{"input", "edge"});
        p.annotate().setDisabledCondition(new GeomEditObjectEdgeActionsDisabled(this));
        props.registerProp(p);

        // A single length unit check is shared by x, y, xvertex and yvertex.
        UnitCheck lc = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, this.feature);
        // The hidden vectors x, y, weights and knots hold the selected edge's control points
        // column by column. The visible tables map their columns onto these vectors.
        p = new VectorProp("x", "x", new String[0], "0", lc);
        p.annotate().setHidden();
        p.annotate().setInteractive();
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        p = new VectorProp("y", "y", new String[0], "0", lc);
        p.annotate().setHidden();
        p.annotate().setInteractive();
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        CheckList weightsCheckList = new CheckList();
        // Weights from 0 to infinity pass this check, but setupEdgeVertices throws on any weight
        // of 0 or less when the operation executes.
        weightsCheckList.add(new InclusiveRangeCheck(0.0, true, Double.POSITIVE_INFINITY, true));
        weightsCheckList.add(new UnitCheck(seqInfo.uConv, this.geomSequence));
        p = new VectorProp("weights", "weights", new String[0], "0", weightsCheckList);
        p.annotate().setHidden();
        p.annotate().setInteractive();
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        p = new VectorProp("knots", "knots", new String[0], "0", new NoCheck());
        p.annotate().setHidden();
        p.annotate().setInteractive();
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        // The Bezier table starts as 4 rows by 3 columns, and its columns map to x, y and weights.
        p = new DoubleMatrixProp("ctrlbezier", "Control_points", new double[4][3], new NoCheck());
        String[] cnames = new String[]{"x", "y", "Weights"};
        PropAnnotationInfo.TableInfo ti = new PropAnnotationInfo.TableInfo(cnames);
        boolean[] isUnit = new boolean[]{true, true, false};
        boolean[] isCoord = new boolean[]{true, true, false};
        ti.setHeaderProvider(new TableHeaders(cnames, isUnit, isCoord));
        ti.mapProp("x", new int[]{0});
        ti.mapProp("y", new int[]{1});
        ti.mapProp("weights", new int[]{2});
        ti.setWidth(110);
        ti.setEditable(new boolean[]{true, true, true});
        p.annotate().setTableInfo(ti);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        DoubleMatrixProp bezierCP = (DoubleMatrixProp) p;

        // The spline table adds a fourth column that maps to knots.
        p = new DoubleMatrixProp("ctrlspline", "Control_points", new double[4][4], new NoCheck());
        String[] cnames2 = new String[]{"x", "y", "Weights", "Knots"};
        PropAnnotationInfo.TableInfo ti2 = new PropAnnotationInfo.TableInfo(cnames2);
        boolean[] isUnit2 = new boolean[]{true, true, false, false};
        boolean[] isCoord2 = new boolean[]{true, true, false, false};
        ti2.setHeaderProvider(new TableHeaders(cnames2, isUnit2, isCoord2));
        ti2.mapProp("x", new int[]{0});
        ti2.mapProp("y", new int[]{1});
        ti2.mapProp("weights", new int[]{2});
        ti2.mapProp("knots", new int[]{3});
        ti2.setWidth(110);
        ti2.setEditable(new boolean[]{true, true, true, true});
        p.annotate().setTableInfo(ti2);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        DoubleMatrixProp splineCP = (DoubleMatrixProp) p;

        // Chooses which of the two attached tables is shown. refreshEdgeCurve sets this choice
        // from the number of columns in the edge's control points.
        p = new ChoiceProp("ctrltype", "Control point type", "bezier", new String[]{"bezier", "spline"}, new String[]{"Bezier", "Spline[curve]"});
        p.annotate().setWidgetType(IAnnotation.WidgetType.RADIO_BUTTONS);
        p.annotate().setInteractive();
        props.registerProp(p);
        ChoiceProp ctrlType = (ChoiceProp) p;
        ctrlType.registerProp("bezier", bezierCP);
        ctrlType.registerProp("spline", splineCP);

        // The allowed degrees change with refreshEdgeCurve and reInitializeThis, so the check is
        // re-evaluated when input or ctrltype changes.
        DegreeCheck degCheck = new DegreeCheck();
        p = new IntProp("degree", "Degree", "1", degCheck);
        p.addSideEffect(dataReset);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        degCheck.setAllowedValuesDependProps(new String[]{"input", "ctrltype"});
        props.registerProp(p);
        // Shows the selected edge's start vertex. When changed, applyAction connects the edge to
        // the chosen vertex.
        p = createLabeledProp("start", "Start_vertex");
        p.addSideEffect(dataReset);
        p.annotate().setSectionTitle("Start_vertex");
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        props.registerProp(p);

        SideEffect disconnectStartSelCPaction = new GeomEditObjectDisconnectStartAction(this);
        p = new ActionButtonsProp("disconnectstart", new NoCheck(), new SideEffect[]{disconnectStartSelCPaction});
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        props.registerProp(p);

        // Shows the selected edge's end vertex. It is handled like the start vertex, but on the
        // end side of the edge.
        p = createLabeledProp("end", "End_vertex");
        p.addSideEffect(dataReset);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        p.annotate().setSectionTitle("End_vertex");
        this.bindToInput(p);
        props.registerProp(p);

        SideEffect disconnectEndAction = new GeomEditObjectDisconnectEndAction(this);
        p = new ActionButtonsProp("disconnectend", new NoCheck(), new SideEffect[]{disconnectEndAction});
        p.annotate().setInteractive();
        p.annotate().setIndented();
        this.bindToInput(p);
        props.registerProp(p);

        // Selects the vertex whose coordinates are shown in xvertex and yvertex.
        p = createLabeledProp("vertex", "Vertex");
        p.addSideEffect(dataReset);
        p.annotate().setInteractive();
        this.bindToInput(p);
        props.registerProp(p);

        SideEffect newVertexAction = new GeomEditObjectNewVertexAction(this);
        SideEffect deleteVertexAction = new GeomEditObjectDeleteVertexAction(this);
        SideEffect snapToClosestAction = new GeomEditObjectSnapToClosestAction(this);
        // Holds three buttons: new vertex, delete vertex and snap to closest.
        p = new ActionButtonsProp("vtxactions", new NoCheck(), new SideEffect[]{newVertexAction, deleteVertexAction, snapToClosestAction});
        p.annotate().setInteractive();
        p.annotate().setIndented();
        p.getCheck().setAllowedValuesDependProps(new String[]{"input", "start", "end", "vertex", "disconnectstart", "disconnectend"});
        p.annotate().setDisabledCondition(new GeomEditObjectVertexActionsDisabled(this));
        props.registerProp(p);

        // The range check allows values up to plus or minus infinity; the combined list also
        // applies the length unit check.
        InclusiveRangeCheck rangeCheck = new InclusiveRangeCheck(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true);
        CheckList cl = new CheckList();
        cl.add(rangeCheck);
        cl.add(lc);
        p = new DoubleProp("xvertex", "x", 0.0, cl);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        p.annotate().setSectionTitle("Coordinates");
        // The argument 0 means the x coordinate here, and 1 means y in the next property.
        p.annotate().setDescriptionProp(new CoordDescriptionProp(0, this.feature, this.emptyString));
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        p = new DoubleProp("yvertex", "y", 0.0, cl);
        p.annotate().setInteractive();
        p.annotate().setIndented();
        p.annotate().setDescriptionProp(new CoordDescriptionProp(1, this.feature, this.emptyString));
        p.addSideEffect(dataReset);
        this.bindToInput(p);
        props.registerProp(p);

        return props;
    }

    /**
     * Makes the property's allowed values depend on input. The property is disabled unless the
     * feature is in the state usesImportedCache requires and has a non-empty imported geometry
     * list.
     */
    private void bindToInput(Property prop) {
        prop.getCheck().setAllowedValuesDependProps(new String[]{"input"});
        prop.annotate().setDisabledCondition(new PropAnnotationInfo.DisabledCondition() {
            public boolean isDisabled() {
                if (!GeomEditObject.this.usesImportedCache()) {
                    return true;
                } else {
                    List<GeomObject> importedGeomList = GeomEditObject.this.feature.getImportedGeom();
                    return importedGeomList == null || importedGeomList.isEmpty();
                }
            }
        });
    }

    final boolean usesImportedCache() {
        return isInCorrectState(this.feature);
    }

    /**
     * True only when the feature is the sequence's current feature, compared by tag, and it is
     * either active or has at least one active object.
     */
    public static boolean isInCorrectState(GeomFeature feature) {
        GeomFeature currentFeature = feature.getSequence().getCurrent();
        return currentFeature != null && currentFeature.tag().equals(feature.tag()) && (feature.isActive() || feature.getNActiveObjects() > 0);
    }

    @Override
    public boolean hasInputSelections() {
        return true;
    }

    @Override
    public double getWorkEstimate() {
        // Returns a fixed work estimate of 2.0.
        return 2.0;
    }

    @Override
    public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssoc, List<GeomFeatureList> redirectFeatures) {
        // The operation always produces exactly one output geometry.
        assert outputGeoms.length == 1;

        // The input association comes from the feature's own active output if it has one;
        // otherwise inputAssoc is used as given.
        int[][] outputAssocId = this.buildOutputAssocIds(outputGeoms);
        this.geomSequence.geomManagerNative().getGeomManagerNewVersion().setOutputAssoc(outputGeoms, outputAssocId, this.resolveAssoc(this.feature, inputAssoc), 0);

        // For each redirect list, the matching feature's association is used. If there is no
        // active match, an empty association is used.
        for (GeomFeatureList modFlst : redirectFeatures) {
            GeomFeature mapped = modFlst.getCorrespondingFeature(this.feature);
            modFlst.getGeomManager().setRedirectAssoc(outputGeoms, outputAssocId, this.resolveAssoc(mapped, new int[0][]));
        }

        return outputAssocId;
    }

    /**
     * Returns the association ID of the feature's first output object, but only if that object is
     * active. A null feature, an empty list or an inactive object returns defaultAssoc.
     */
    private int[][] resolveAssoc(GeomFeature feature, int[][] defaultAssoc) {
        if (feature != null) {
            GeomObjectList geomList = feature.getGeom();
            if (geomList.size() > 0) {
                GeomObject geo = (GeomObject) geomList.get(0);
                if (geo.isActiveFlag()) {
                    return new int[][]{geo.getAssocID()};
                }
            }
        }

        return defaultAssoc;
    }

    @Override
    protected final Geom[] collectInputGeoms(ArrayList<String> inTagList, ArrayList<Integer> inputObjCounts, ArrayList<int[]> assocIdList) throws FlException {
        // Old problems are cleared first, so that only warnings from this run remain.
        this.feature.resetProblems();
        List<GeomObject> curGeomObjList = this.feature.selection("input").getGeomObjects();
        // An empty selection only adds a warning; execution goes on with no input geometry.
        if (curGeomObjList.size() == 0) {
            this.feature.problem().create("warning", "GeomWarning").set("message", "Empty_selection");
        }

        Geom[] geoms = new Geom[curGeomObjList.size()];
        int i = 0;

        // Each object that has geometry adds one entry to geoms, inTagList and assocIdList, kept
        // in the same order.
        for (GeomObject g : curGeomObjList) {
            if (g.getGeom() != null) {
                geoms[i++] = g.getGeom();
                inTagList.add(g.tag());
                assocIdList.add(g.getAssocID());
            } else {
                assert false;
            }
        }

        // Exactly one count is added for the whole selection. The array is cut to that count when
        // some objects had no geometry.
        inputObjCounts.add(i);
        if (i == geoms.length) {
            return geoms;
        } else {
            return (Geom[]) ArrayUtil.subArray(geoms, 0, i);
        }
    }

    @Override
    protected CacheType getCacheType() {
        return CacheType.SELF_IMPGEOM;
    }

    @Override
    protected Geom[] doExecute(Geom[] geoms, ArrayList<String> inTags, ArrayList<Integer> objCounts, ArrayList<String> errTags) {
        // If no imported copy exists yet, one is prepared here without a file, and the list is
        // read again.
        List<GeomObject> objs = this.feature.getImportedGeom();
        if (objs.isEmpty()) {
            this.feature.prepareEdit(false, false, null);
            objs = this.feature.getImportedGeom();
        }

        GeomObjectList outputGeoms = this.feature.getGeom();
        int[] nEntities;
        // The entity counts are taken from the current output if it is active, otherwise from the
        // first input, otherwise a zero array of length 3.
        if (outputGeoms.size() > 0 && ((GeomObject) outputGeoms.get(0)).isActiveFlag()) {
            nEntities = ((GeomObject) outputGeoms.get(0)).getNEntities();
        } else if (geoms.length > 0) {
            nEntities = geoms[0].getNEntities();
        } else {
            nEntities = new int[3];
        }

        // Only the first imported object is edited.
        Geom2 geom = (Geom2) ((GeomObject) objs.get(0)).getGeom();
        this.setupEdgeVertices(geom);
        // setupEdgeVertices runs before the edit object is built, so every live edge already has
        // both end vertices.
        this.feature.buildEditObject(nEntities);
        // Both selections are cleared, because edge and vertex numbers from before may no longer
        // match the rebuilt object.
        this.setSelectionIndex("edge", -1);
        this.setSelectionIndex("vertex", -1);
        return new Geom[]{geom.copy()};
    }

    @Override
    protected void clearImportedGeomState() {
    }

    /**
     * Edge numbers are 1-based, and edges reported as deleted are skipped. The first loop checks
     * every weight before the second loop changes the feature, so a bad weight throws before any
     * vertex is added.
     */
    private void setupEdgeVertices(Geom2 geom) {
        int nEdges = geom.getNEdges();

        int edgeIdx;
        GeomBuildOptions retOpt;
        for (edgeIdx = 1; edgeIdx <= nEdges; ++edgeIdx) {
            GeomBuildOptions opt = new GeomBuildOptions();
            opt.setString("action", "getedgedata");
            opt.setInt("edge", edgeIdx);
            retOpt = new GeomBuildOptions();
            geom.queryData(opt, retOpt);
            if (retOpt.getInt("deleted") == 0) {
                double[][] ctrlPnts = retOpt.getDoubleMatrix("ctrlpoints");

                for (int i = 0; i < ctrlPnts.length; ++i) {
                    // Column 2 of each control point row is its weight; for example, the row {1.0,
                    // 2.0, 0.0} throws.
                    if (ctrlPnts[i][2] <= 0.0) {
                        throw new FlException("Curve_control_point_weight_must_be_positive");
                    }
                }
            }
        }

        // Edges without a start or end vertex get a new vertex at their first or last control point.
        for (edgeIdx = 1; edgeIdx <= nEdges; ++edgeIdx) {
            GeomBuildOptions opt = new GeomBuildOptions();
            opt.setString("action", "getedgedata");
            opt.setInt("edge", edgeIdx);
            retOpt = new GeomBuildOptions();
            geom.queryData(opt, retOpt);
            if (retOpt.getInt("deleted") == 0) {
                double[][] ctrlPnts = retOpt.getDoubleMatrix("ctrlpoints");
                int start;
                int ctrlPnt;
                // A start vertex of 0 or less means the edge has none. The new vertex takes the x
                // and y of control point 0, and false marks the start side.
                if (retOpt.getInt("start") <= 0) {
                    start = this.feature.vertexNew();
                    ctrlPnt = 0;
                    final double vx = ctrlPnts[ctrlPnt][0];
                    final double vy = ctrlPnts[ctrlPnt][1];
                    this.feature.setVtxCoord(start, vx, vy);
                    this.feature.setEdgeVertex(edgeIdx, false, start);
                }

                if (retOpt.getInt("end") <= 0) {
                    start = this.feature.vertexNew();
                    // The end vertex uses the last control point row, and true marks the end side.
                    ctrlPnt = ctrlPnts.length - 1;
                    final double vx = ctrlPnts[ctrlPnt][0];
                    final double vy = ctrlPnts[ctrlPnt][1];
                    this.feature.setVtxCoord(start, vx, vy);
                    this.feature.setEdgeVertex(edgeIdx, true, start);
                }
            }
        }

    }

    @Override
    public KeepType getKeepInputObjectsType() {
        return KeepType.NO;
    }

    @Override
    public String[] getRemovableInputPropNames() {
        return new String[]{"input"};
    }

    @Override
    public void handlePropertyEvent(EventWrapper event, Object newValue, Object oldValue) {
        // super is called for every event, even while updating; only the editing reaction below is
        // skipped.
        super.handlePropertyEvent(event, newValue, oldValue);
        if (!this.updating) {
            if (event.getPropName().equals("input")) {
                if (newValue == null) {
                    return;
                }

                // When the selection changes during a create-reset, nothing is done here, because
                // createResetPre has already prepared the edit.
                boolean fromLoad = this.feature.getModel().isCreateReset();
                if (fromLoad) {
                    return;
                }

                this.prepareEditIfNoFilename();
                this.setSelectionIndex("edge", -1);
                this.setSelectionIndex("vertex", -1);
                // After the first real input is chosen, the input selection is locked so the
                // object being edited cannot be swapped.
                this.feature.selection("input").setLocked(true);
            }
        }
    }

    /**
     * Dispatches on the action name. Nothing is done while updating, so the property writes made
     * by the refresh methods do not feed back into edits. Actions that need a selected edge or
     * vertex throw FlException when readIntOrNeg gives 0 or less.
     */
    void applyAction(String action) {
        if (!this.updating) {
            if (action.equals("newedge")) {
                int edgeIdx = this.feature.edgeNew();
                this.setSelectionIndex("edge", edgeIdx);
            } else {
                int edgeIdx;
                int vertex;
                if (action.equals("deleteedge")) {
                    // The edge number is read before its selection is cleared. After clearing, the
                    // property holds an empty string, and readIntOrNeg would give -1.
                    edgeIdx = this.readIntOrNeg("edge");
                    this.setSelectionIndex("edge", -1);
                    this.feature.edgeDelete(edgeIdx);
                    // Deleting an edge can leave the selected vertex invalid. In that case the
                    // selection is cleared, and 0,0 is shown.
                    vertex = this.readIntOrNeg("vertex");
                    if (vertex > 0) {
                        List<GeomObject> objs = this.feature.getImportedGeom();
                        if (!objs.isEmpty() && !this.isValidVertex((GeomObject) objs.get(0), vertex)) {
                            vertex = -1;
                            this.setSelectionIndex("vertex", vertex);
                        }
                    }

                    this.refreshVertexCoords(vertex);
                } else {
                    int start;
                    // Edits to x, y, weights or knots fall to the last branch, which writes all
                    // control points of the selected edge back at once.
                    if (!action.equals("x") && !action.equals("y") && !action.equals("weights") && !action.equals("knots")) {
                        if (action.equals("degree")) {
                            edgeIdx = this.readIntOrNeg("edge");
                            if (edgeIdx <= 0) {
                                throw new FlException("No_edge_selected");
                            }

                            // The degree is read from the property after the degree check has
                            // accepted it.
                            start = this.feature.getInt("degree");
                            this.feature.setEdgeMfdDegree(edgeIdx, start);
                            this.refreshEdgeCurve(edgeIdx);
                        } else if (action.equals("disconnectstart")) {
                            edgeIdx = this.readIntOrNeg("edge");
                            if (edgeIdx <= 0) {
                                throw new FlException("No_edge_selected");
                            }

                            this.feature.startVertexDisconnect(edgeIdx);
                            this.refreshEdgeCurve(edgeIdx);
                        } else if (action.equals("disconnectend")) {
                            edgeIdx = this.readIntOrNeg("edge");
                            if (edgeIdx <= 0) {
                                throw new FlException("No_edge_selected");
                            }

                            this.feature.endVertexDisconnect(edgeIdx);
                            this.refreshEdgeCurve(edgeIdx);
                        } else if (action.equals("newvtx")) {
                            vertex = this.feature.vertexNew();
                            this.setSelectionIndex("vertex", vertex);
                        } else if (action.equals("deletevtx")) {
                            vertex = this.readIntOrNeg("vertex");
                            if (vertex <= 0) {
                                throw new FlException("Invalid_vertex_number");
                            }

                            this.setSelectionIndex("vertex", -1);
                            this.feature.vertexDelete(vertex);
                        } else if (action.equals("snaptoclosest")) {
                            vertex = this.readIntOrNeg("vertex");
                            if (vertex <= 0) {
                                throw new FlException("Invalid_vertex_number");
                            }

                            this.setSelectionIndex("vertex", -1);
                            this.feature.vertexSnap(vertex);
                        } else if (action.equals("xvertex") || action.equals("yvertex")) {
                            // Both coordinates are written together, whichever of the two changed.
                            // The selected edge's curve is then reloaded.
                            vertex = this.readIntOrNeg("vertex");
                            if (vertex > 0) {
                                double x = this.feature.getDouble("xvertex");
                                double y = this.feature.getDouble("yvertex");
                                this.feature.setVtxCoord(vertex, x, y);
                                this.refreshEdgeCurve(this.readIntOrNeg("edge"));
                            }
                        } else if (action.equals("filename")) {
                            // A file name is loaded only while there is no imported copy. Names
                            // that start with $FILENAME$_ are the names made by createResetPre,
                            // and they are not loaded.
                            List<GeomObject> importedGeomList = this.feature.getImportedGeom();
                            if (importedGeomList.isEmpty()) {
                                String fileName = this.feature.getString("filename");
                                if (!fileName.startsWith("$FILENAME$_")) {
                                    this.feature.prepareEdit(true, true, fileName);
                                }
                            }
                        } else if (action.equals("edge")) {
                            this.refreshEdgeCurve(this.readIntOrNeg("edge"));
                        } else if (action.equals("start")) {
                            // The edge and the new start vertex must both be positive before
                            // anything changes.
                            edgeIdx = this.readIntOrNeg("edge");
                            if (edgeIdx > 0) {
                                start = this.readIntOrNeg("start");
                                if (start > 0) {
                                    this.feature.setEdgeVertex(edgeIdx, false, start);
                                    this.refreshEdgeCurve(edgeIdx);
                                }
                            }
                        } else if (action.equals("end")) {
                            edgeIdx = this.readIntOrNeg("edge");
                            if (edgeIdx > 0) {
                                start = this.readIntOrNeg("end");
                                if (start > 0) {
                                    this.feature.setEdgeVertex(edgeIdx, true, start);
                                    this.refreshEdgeCurve(edgeIdx);
                                }
                            }
                        } else if (action.equals("vertex")) {
                            this.refreshVertexCoords(this.readIntOrNeg("vertex"));
                        }
                    } else {
                        // x, y, weights and knots describe one edge, so an edge must be selected.
                        edgeIdx = this.readIntOrNeg("edge");
                        if (edgeIdx <= 0) {
                            throw new FlException("No_edge_selected");
                        }

                        this.writeEdgeCurve(edgeIdx);
                    }
                }
            }
        }
    }

    /**
     * A file name that is already set means the edit data came from that file, so no new edit is
     * prepared.
     */
    private void prepareEditIfNoFilename() {
        String fileName = this.feature.getString("filename");
        if (fileName.length() == 0) {
            this.feature.prepareEdit(true, false, null);
        }
    }

    /**
     * Any exception or error from getInt gives -1, so callers treat the result as "no selection"
     * and test it against 0.
     */
    int readIntOrNeg(String propName) {
        int v = -1;

        try {
            v = this.feature.getInt(propName);
        } catch (Throwable ignored) {
        }

        return v;
    }

    /**
     * A positive index is stored as an int; 0 or a negative index stores an empty string, which
     * clears the selector.
     */
    private void setSelectionIndex(String selProp, int idx) {
        if (idx > 0) {
            this.feature.set(selProp, idx);
        } else {
            this.feature.set(selProp, "");
        }

    }

    /**
     * Shows 0,0 when the index is 0 or less, beyond the coordinate array, or NaN. For example,
     * index 2 reads coords[0][1] and coords[1][1]. The updating flag stops the two set calls from
     * reaching applyAction, and finally clears the flag even if a set throws.
     */
    private void refreshVertexCoords(int vtxIdx) {
        try {
            this.updating = true;
            double x = 0.0;
            double y = 0.0;
            List<GeomObject> importedGeomList = this.feature.getImportedGeom();
            if (vtxIdx > 0 && importedGeomList != null && !importedGeomList.isEmpty()) {
                GeomObject importedgeom = (GeomObject) importedGeomList.get(0);
                double[][] coords = importedgeom.getVertexCoord();
                if (vtxIdx - 1 < coords[0].length) {
                    x = coords[0][vtxIdx - 1];
                    y = coords[1][vtxIdx - 1];
                    if (Double.isNaN(x) || Double.isNaN(y)) {
                        x = 0.0;
                        y = 0.0;
                    }
                }
            }

            this.feature.set("xvertex", x);
            this.feature.set("yvertex", y);
        } finally {
            this.updating = false;
        }

    }

    /**
     * Loads one edge into the properties. With an invalid edge or no imported copy, the defaults
     * remain: degree 1, Bezier, no start or end vertex, and empty vectors.
     */
    private void refreshEdgeCurve(int edgeIdx) {
        try {
            this.updating = true;
            int degree = 1;
            boolean isBSpline = false;
            int start = -1;
            int end = -1;
            double[] x = new double[0];
            double[] y = new double[0];
            double[] weights = new double[0];
            double[] knots = new double[0];
            List<GeomObject> importedGeomList = this.feature.getImportedGeom();
            int dim;
            if (edgeIdx > 0 && importedGeomList != null && !importedGeomList.isEmpty()) {
                GeomObject importedgeom = (GeomObject) importedGeomList.get(0);

                // Row 0 holds start vertices and row 1 holds end vertices, with one column per
                // edge at index edgeIdx-1.
                int[][] startEndArray = importedgeom.getStartEnd();
                if (edgeIdx - 1 < startEndArray[0].length) {
                    start = startEndArray[0][edgeIdx - 1];
                    end = startEndArray[1][edgeIdx - 1];
                    double[][] ctrl = importedgeom.getEdgeMfdCtrl(edgeIdx);
                    degree = importedgeom.getEdgeMfdDeg(edgeIdx);
                    // A negative degree is shown as 1.
                    if (degree < 0) {
                        degree = 1;
                    }

                    dim = ctrl.length;
                    x = new double[dim];
                    y = new double[dim];
                    weights = new double[dim];
                    // Four or more columns mark a spline, whose column 3 holds the knots. For
                    // example, a 5x4 matrix gives 5 knots, while a 5x3 matrix gives none.
                    isBSpline = dim > 0 && ctrl[0].length >= 4;
                    if (isBSpline) {
                        knots = new double[dim];
                    }

                    for (int j = 0; j < dim; ++j) {
                        x[j] = ctrl[j][0];
                        y[j] = ctrl[j][1];
                        weights[j] = ctrl[j][2];
                        if (isBSpline) {
                            knots[j] = ctrl[j][3];
                        }
                    }
                }
            }

            this.feature.set("x", x);
            this.feature.set("y", y);
            this.feature.set("weights", weights);
            this.feature.set("knots", knots);
            // The check's limits are changed before the degree is written, so that the degree
            // written next is among the allowed values.
            DegreeCheck degCheck = (DegreeCheck) this.propSet.getCheck("degree");
            degCheck.knotDegree = isBSpline ? degree : -1;
            degCheck.extraDegree = degree > 3 ? degree : -1;
            this.feature.set("degree", degree);
            this.feature.set("ctrltype", isBSpline ? "spline" : "bezier");
            // A start or end of -1 clears the matching selector.
            this.setSelectionIndex("start", start);
            this.setSelectionIndex("end", end);
        } finally {
            this.updating = false;
        }

    }

    /**
     * Builds one row per x value, reading y, weights and knots at the same index. Rows have 4
     * columns if any knots exist, or 3 otherwise; for example, three points and no knots give a
     * 3x3 matrix. The shown vertex coordinates are then read again.
     */
    private void writeEdgeCurve(int edgeIdx) {
        double[] x = this.feature.getDoubleArray("x");
        double[] y = this.feature.getDoubleArray("y");
        double[] weights = this.feature.getDoubleArray("weights");
        double[] knots = this.feature.getDoubleArray("knots");
        boolean isSpline = knots.length > 0;
        double[][] ctrlpnts = new double[x.length][isSpline ? 4 : 3];

        for (int j = 0; j < x.length; ++j) {
            ctrlpnts[j][0] = x[j];
            ctrlpnts[j][1] = y[j];
            ctrlpnts[j][2] = weights[j];
            if (isSpline) {
                ctrlpnts[j][3] = knots[j];
            }
        }

        int degree = this.feature.getInt("degree");
        this.feature.setEdgeMfdCtrl(edgeIdx, degree, ctrlpnts);
        this.refreshVertexCoords(this.readIntOrNeg("vertex"));
    }

    @Override
    public void createResetPre(GeomFeature oldFeat) {
        // Only if an imported copy exists is a placeholder name set: "$FILENAME$_" followed by the
        // sequence tag, "_", the old feature tag and ".mphbin". It is written to both the old and
        // the new feature, and applyAction skips loading names with this prefix.
        if (this.feature.getImportedGeom().size() >= 1) {
            GeomSequence geomSeq = oldFeat.getSequence();
            this.feature.prepareEdit(false, true, null);
            String fileName = new StringBuilder("$FILENAME$_").append(geomSeq.getTag()).append("_").append(oldFeat.getTag()).append(".mphbin").toString();
            oldFeat.set("filename", fileName);
            this.feature.set("filename", fileName);
        }

    }

    // Allowed edge degrees: only the spline's own degree, or 1-3 plus a higher current degree.
    private static class DegreeCheck extends PropCheck {
        /**
         * When this is 0 or more, it is the only allowed degree; it is set while a spline edge is
         * shown.
         */
        int knotDegree = -1;
        /**
         * When this is above 3, it is offered along with 1 to 3, so that a higher current degree
         * stays valid.
         */
        int extraDegree = -1;
        /**
         * Indexed by degree minus 1.
         */
        private final String[] labels = new String[]{"Linear", "Quadratic", "Cubic"};

        DegreeCheck() {
        }

        public boolean isValid(int val) {
            return ArrayUtil.containsInt(this.getAllowedInts(), val);
        }

        public boolean isValid(String val) {
            return ArrayUtil.containsString(this.getAllowedValues(), val);
        }

        @Override
        public String[] getAllowedValues() {
            int[] a = this.getAllowedInts();
            String[] sa = new String[a.length];

            for (int i = 0; i < a.length; ++i) {
                sa[i] = Integer.toString(a[i]);
            }

            return sa;
        }

        @Override
        public int[] getAllowedInts() {
            // For example, knotDegree 2 allows {2}; with no knot degree and extraDegree 5, the
            // result is {1, 2, 3, 5}.
            if (this.knotDegree >= 0) {
                return new int[]{this.knotDegree};
            } else {
                return this.extraDegree > 3 ? new int[]{1, 2, 3, this.extraDegree} : new int[]{1, 2, 3};
            }
        }

        /**
         * Degrees 1 to 3 are shown by name, and higher ones as numbers; {1, 2, 3, 5} gives Linear,
         * Quadratic, Cubic and "5".
         */
        public String[] getDescriptions() {
            int[] a = this.getAllowedInts();
            String[] sa = new String[a.length];

            for (int i = 0; i < a.length; ++i) {
                int deg = a[i];
                sa[i] = deg <= 3 ? this.labels[deg - 1] : Integer.toString(deg);
            }

            return sa;
        }

        public String[] describeValid() {
            // Returns one string, "#" followed by a comma-separated list, such as "#1,2,3".
            return new String[]{"#" + FlStringUtil.delimitedString(this.getAllowedValues(), ",")};
        }
    }

    /**
     * The three arrays are read by the same column index and must be the same length.
     */
    private class TableHeaders implements PropAnnotationInfo.TableInfo.HeaderProvider {
        String[] headers;
        boolean[] withUnits;
        boolean[] coordFlags;

        TableHeaders(String[] headers, boolean[] withUnits, boolean[] coordFlags) {
            this.headers = headers;
            this.withUnits = withUnits;
            this.coordFlags = coordFlags;
        }

        /**
         * Without a sequence, the plain names are returned. Otherwise the coordinate columns take
         * their names from getCoordNames at the same index, and the length unit in parentheses is
         * added to unit columns only when unit systems are in use.
         */
        public String[] getHeaders() {
            if (GeomEditObject.this.geomSequence == null) {
                return this.headers;
            } else {
                String unitSuffix = "";
                if (GeomEditObject.this.geomSequence.getUnitConverter().useUnitSystems()) {
                    unitSuffix = new StringBuilder(" (").append(GeomEditObject.this.geomSequence.getLengthUnit()).append(")").toString();
                }

                String[] xyNames = GeomEditObject.this.getCoordNames();
                String[] cleaned = new String[this.headers.length];

                for (int i = 0; i < cleaned.length; ++i) {
                    cleaned[i] = this.coordFlags[i] ? xyNames[i] : this.headers[i];
                    if (this.withUnits[i]) {
                        String header = cleaned[i];
                        cleaned[i] = header + unitSuffix;
                    }
                }

                return cleaned;
            }
        }
    }
}
