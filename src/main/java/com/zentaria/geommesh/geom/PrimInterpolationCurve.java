package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.CompositeCurveComponent;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.model.util.PropertySetUtil;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.ActionSideEffect;
import com.zentaria.nativeutil.properties.ButtonProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.NoArgs;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.ValidCoordCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.classes.AuxEntityCount;
import com.zentaria.util.classes.FlFileTypes;
import com.zentaria.util.classes.IntList;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.classes.UndoType;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlNumberUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Also acts as its own SideEffect: in 2D it is attached to the table property, so that table edits
 * reach activate and refresh the sketch point ids.
 */
public class PrimInterpolationCurve
    extends AbstractCompositeCurveComponent
    implements SideEffect
{
    /**
     * Row cap for anything that must fit in the editable table. It applies to importToTable,
     * canBeAComponent, getInputDataForAnySource and convertToTableIfSmall. doExecute reads
     * spreadsheets with Integer.MAX_VALUE instead, so a file-based build is not capped.
     */
    private final int MAX_TABLE_ROWS = 1000;

    /**
     * Property names and choice values read by doExecute and the sketch methods. createPropSet
     * registers the same names as string literals, so a renamed key must be changed in both
     * places.
     */
    private static final String TYPE_KEY = "type";
    private static final String OPEN_VALUE = "open";
    private static final String CLOSED_VALUE = "closed";
    private static final String SOLID_VALUE = "solid";
    public static final String SOURCE = "source";
    private static final String FILE_VALUE = "file";
    private static final String TABLE_VALUE = "table";
    private static final String VECTORS_VALUE = "vectors";
    private static final String FILENAME_KEY = "filename";
    private static final String STRUCT_KEY = "struct";
    private static final String SPREADSHEET_VALUE = "spreadsheet";
    private static final String SECTIONWISE_VALUE = "sectionwise";
    public static final String TABLE_PROP = "table";
    private static final String RTOL_KEY = "rtol";
    private static final String HAS_END_COND_KEY = "hasendcond";
    public static final String STARTCOND = "startcond";
    public static final String ENDCOND = "endcond";
    public static final String STARTTANG = "starttang";
    public static final String ENDTANG = "endtang";
    public static final String NONE = "none";
    public static final String TANGENT = "tangent";
    public static final String ZEROCURV = "zerocurv";
    public static final String TYPE_DESC = "Object_type";
    public static final String INTERP_DESC = "Interpolation_points";
    public static final String COND_DESC = "End_conditions";
    /**
     * Per-axis names of the vector properties, indexed by dimension 0 to sdim-1 and filled by the
     * static block at the end of the class.
     */
    private static final String[] COORD_NAMES;
    /**
     * Message key for the warning added when the native builder sets invalidcoord to 1 in the
     * build options.
     */
    private static final String INVALID_COORD_MESSAGE = "Interpolation_points_with_NaN_or_Inf_coordinates_are_ignored";

    /**
     * Point-id helper used only in 2D. It registers its own properties, keeps point ids matched to
     * the table rows, and supplies the point pairs for the sketch association.
     */
    private final PointIdProps sketchHelper = new PointIdProps();

    public PrimInterpolationCurve(String name) {
        super(name);
    }

    @Override
    protected GeometryOperation.CacheType getCacheType() {
        return GeometryOperation.CacheType.IMPGEOM;
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seq) {
        PropSet props = super.createPropSet(seq);
        // Recomputes hasendcond whenever type, source, struct or rtol changes. It is true only for
        // an open curve with rtol exactly 0, unless the source is a sectionwise file. Example:
        // open, rtol 0, file, spreadsheet gives true; the same with rtol 0.01, or with type
        // closed, gives false.
        SideEffect hasEndCondSideEffect = new SideEffect() {
            @Override
            public void activate(Property p) {
                PrimInterpolationCurve.this.feature.set(
                    "hasendcond",
                    (PrimInterpolationCurve.this.feature.getString("type").equals(
                        "open"
                      ) && (
                        PrimInterpolationCurve.this.feature.getDouble("rtol")
                        == 0.0
                      ) && (
                        (
                          !PrimInterpolationCurve.this.feature.getString(
                            "source"
                          ).equals(
                            "file"
                          )
                        ) || (
                          !PrimInterpolationCurve.this.feature.getString(
                            "struct"
                          ).equals(
                            "sectionwise"
                          )
                        )
                      )
                    )
                );
            }
        };

        props.setCurrentGroupDescription("Object_type");

        ChoiceProp typeProp;
        // Only 2D offers a solid, which doExecute produces by coercing the closed curve to a 2D
        // domain.
        if (seq.sdim == 2) {
            typeProp = new ChoiceProp(
                "type",
                "Type",
                "open",
                new String[] {
                    "solid",
                    "closed",
                    "open"
                },
                new String[] {
                    "Solid[geometric]",
                    "Closed_curve",
                    "Open_curve"
                }
            );
        } else {
            typeProp = new ChoiceProp(
                "type",
                "Type",
                "open",
                new String[] {
                    "closed",
                    "open"
                },
                new String[] {
                    "Closed_curve",
                    "Open_curve"
                }
            );
        }
        // A type change forces a rebuild, and also updates hasendcond through the shared side
        // effect.
        typeProp.annotate().setRebuildOnChange();
        typeProp.addSideEffect(hasEndCondSideEffect);
        props.registerProp(typeProp);

        props.setCurrentGroupDescription("Interpolation_points");

        // The child properties registered on each choice value are shown only while that value is
        // selected, so the table, filename, struct, vectors and rebuild button each hang under
        // their own source.
        ChoiceProp sourceProp = new ChoiceProp(
            "source",
            "Data_source",
            "table",
            new String[] {
                "file",
                "table",
                "vectors"
            },
            new String[] {
                "File",
                "Table",
                "Vectors"
            },
            null,
            new PropChoices() {
                @Override
                public String[] getAllowedValues() {
                    // Inside a composite curve the only choice offered is table, because the
                    // composite operations (compositeCurves, movePoint, getPointIgnoreCheck) read
                    // and write the table property directly.
                    if (this.isCompositeComponent()) {
                        return new String[] { "table" };
                    }
                    else {
                        return new String[] {
                            "file",
                            "table",
                            "vectors"
                        };
                    }
                }
                @Override
                public String[] getDescriptions() {
                    if (this.isCompositeComponent()) {
                        return new String[] { "Table" };
                    }
                    else {
                        return new String[] {
                            "File",
                            "Table",
                            "Vectors"
                        };
                    }
                }
                // True only once the feature exists and the curve belongs to a composite; before
                // the feature is set, all three sources are allowed.
                private boolean isCompositeComponent() {
                    return PrimInterpolationCurve.this.feature != null
                            && PrimInterpolationCurve.this.getComposite() != null;
                }
            }
        );
        sourceProp.annotate().setRebuildOnChange();
        sourceProp.addSideEffect(hasEndCondSideEffect);

        // One column per space dimension. The default has zero rows, and every cell is checked as
        // a length against the sequence's unit conversion.
        Property tableProp = new DoubleMatrixProp(
            "table",
            "Data_points",
            seq.sdim,
            new String[0][seq.sdim],
            new UnitCheck(
                PhysicalQuantityID.LENGTH.dimension(),
                seq.uConv,
                this.feature
            )
        );
        // Re-validates table values when the work plane source or work plane changes.
        tableProp.getCheck().setAllowedValuesDependProps(
            new String[] {
                "workplanesrc",
                "workplane"
            }
        );
        PropAnnotations.annotateCoordTable(seq.sdim, this, tableProp, sourceProp);
        tableProp.annotate().setRebuildOnChange();
        tableProp.annotate().tableAnnotation().setDefaultValue("");
        // In 2D the table is also registered at top level through an annotated wrapper. Adding
        // this object as a side effect makes table edits call activate, which updates the sketch
        // point ids.
        if (seq.sdim == 2) {
            props.registerProp(PropAnnotations.createAnnotatedProperty(this, tableProp));
            tableProp.addSideEffect(this);
        }
        // The table is registered under the table choice of the source in every dimension, so it
        // is shown only while the source is table.
        sourceProp.registerProp("table", tableProp);

        StringProp filenameProp = new StringProp("filename", "Filename", "");
        FlFileTypes.Type[] filetypes = new FlFileTypes.Type[] {
            FlFileTypes.Type.TXT,
            FlFileTypes.Type.CSV,
            FlFileTypes.Type.DAT,
            FlFileTypes.Type.XLSX
        };
        filenameProp.annotate().setFileBrowser(
            "Interpolation_data",
            PropAnnotationInfo.BrowseOperation.OPEN,
            filetypes
        );
        filenameProp.annotate().setActionButton("Import_to_table");
        // The anonymous actions below call this captured reference, so they act on the feature
        // held when the property set was created, not on any later one.
        GeomFeature geomFeature = this.feature;
        // The Import_to_table button only runs action: activate is empty, and the import happens
        // through importToTable.
        filenameProp.addSideEffect(
            new ActionSideEffect() {
                @Override
                public void activate(Property p) {
                }
                public UndoType getUndoType(PropValueContext con) {
                    return UndoType.DEFAULT;
                }
                public String getActionName(PropValueContext con) {
                    return "Import_to_table";
                }
                public void action(PropValueContext con) {
                    geomFeature.importToTable();
                }
            }
        );
        sourceProp.registerProp("file", filenameProp);

        // Chooses how the file is parsed: spreadsheet rows of coordinates, or a sectionwise file
        // with coordinates and edge lists that is split into chains.
        Property structProp = new ChoiceProp(
            "struct",
            "Data_format",
            "spreadsheet",
            new String[] {
                "sectionwise",
                "spreadsheet"
            },
            new String[] {
                "Sectionwise",
                "Spreadsheet"
            }
        );
        // Struct takes part in the hasendcond rule, so a switch to or from sectionwise must
        // recompute the flag.
        structProp.addSideEffect(hasEndCondSideEffect);
        sourceProp.registerProp("file", structProp);

        // One vector property per axis, named x, y and z. doExecute and getInputDataForAnySource
        // combine them into rows, padding shorter vectors.
        for (int dim = 0; dim < seq.sdim; dim++) {
            Property coordProp = new VectorProp(
                COORD_NAMES[dim],
                COORD_NAMES[dim],
                "",
                new UnitCheck(
                    PhysicalQuantityID.LENGTH.dimension(),
                    seq.uConv,
                    this.feature
                )
            );
            coordProp.annotate().setRebuildOnChange().setDescriptionProvider(
                new CoordDescriptionProp(dim, this.feature, "")
            );
            sourceProp.registerProp(
                "vectors",
                coordProp
            );
        }

        // Button shown under the file source. Its action calls importData, which clears the
        // imported geometry state so the next build reads the file again.
        Property rebuildProp = new ButtonProp(
            "rebuild",
            new NoArgs(),
            new ActionSideEffect[] {
                new ActionSideEffect() {
                    @Override
                    public void activate(Property p) {
                    }
                    public UndoType getUndoType(PropValueContext con) {
                        return UndoType.DEFAULT;
                    }
                    public String getActionName(PropValueContext con) {
                        return "Rebuild_with_current_file";
                    }
                    public void action(PropValueContext con) {
                        geomFeature.importData();
                    }
                }
            }
        );
        rebuildProp.annotate().hideLabel();
        rebuildProp.annotate().alignRight();
        rebuildProp.annotate().setIndent(2);
        sourceProp.registerProp("file", rebuildProp);

        props.registerProp(sourceProp);

        // The tolerance must be non-negative and is unit-checked. A value of exactly 0 selects
        // exact interpolation, and it is also a condition for the sketch object and for
        // hasendcond.
        CheckList checkList = new CheckList();
        checkList.add(new MinValueCheck(0.0));
        checkList.add(
            new UnitCheck(
                seq.uConv,
                this.feature)
        );
        DoubleProp tol = new DoubleProp("rtol", "Relative_tolerance", 0.0, checkList);
        props.registerProp(tol);

        tol.addSideEffect(hasEndCondSideEffect);

        props.setCurrentGroupDescription("Interpolation_points");

        // The default tangent points along the first axis and has as many components as the space
        // dimension.
        String defaultTang = "1 0";
        if (seq.sdim != 2) {
            defaultTang = "1 0 0";
        }
        DynamicCoordProp coordCheck = new DynamicCoordProp(
            seq.sdim,
            this.getDynamicCoordNames(),
            new NonNegativeCheck()
        );
        coordCheck.setAllowedValuesDependProps(
            new String[] {
                "workplanesrc",
                "workplane"
            }
        );
        // Tangent vectors pass the dynamic coordinate check first and then the valid-coordinate
        // check.
        CheckChain tangCheck = new CheckChain(
            new PropCheck[] {
                coordCheck,
                new ValidCoordCheck()
            }
        );

        // Hidden switch whose value is set only by hasEndCondSideEffect. The start and end
        // condition choices are nested under its on state, so they are shown only when the flag is
        // true.
        OnOffProp hasEndCondOnOff = new OnOffProp(
            "hasendcond",
            "Dummy",
            true
        );
        hasEndCondOnOff.annotate().setWidgetType(
            IAnnotation.WidgetType.HIDDEN
        );
        props.registerProp(hasEndCondOnOff);

        ChoiceProp startCond = new ChoiceProp(
            "startcond",
            "Condition_at_starting_point",
            "none",
            new String[] {
                "none",
                "tangent",
                "zerocurv"
            },
            new String[] {
                "None",
                "Tangent_direction",
                "Zero_curvature"
            }
        );
        ChoiceProp endCond = new ChoiceProp(
            "endcond",
            "Condition_at_endpoint",
            "none",
            new String[] {
                "none",
                "tangent",
                "zerocurv"
            },
            new String[] {
                "None",
                "Tangent_direction",
                "Zero_curvature"
            }
        );

        VectorProp startTang = new VectorProp(
            "starttang",
            "Start_tangent",
            defaultTang,
            tangCheck
        );
        // The tangent vector is shown only while the condition is tangent. In 2D a constraint
        // property is added next to it, and the sketch code reads that property through
        // SketchPropUtil.constraintName.
        startCond.registerProp("tangent", startTang);
        if (seq.sdim == 2) {
            startCond.registerProp("tangent", this.createConstraintProp(startTang, 1, false));
        }
        hasEndCondOnOff.registerProp("on", startCond);

        VectorProp endTang = new VectorProp(
            "endtang",
            "End_tangent",
            defaultTang,
            tangCheck
        );
        endCond.registerProp("tangent", endTang);
        if (seq.sdim == 2) {
            endCond.registerProp("tangent", this.createConstraintProp(endTang, 1, false));
        }
        hasEndCondOnOff.registerProp("on", endCond);

        // Sketch point-id properties exist only in 2D, matching shouldHaveSketchObject, which is
        // false in 3D.
        if (seq.sdim == 2) {
            this.sketchHelper.registerProps(props);
        }

        return props;
    }

    @Override
    public void importToTable() {
        String filename = feature.getString("filename");
        String filetype = feature.getString("struct");

        String[][] data = null;
        double[][] sectionData = null;
        double[][][] edgeData = null;
        String msg = null;

        if (SPREADSHEET_VALUE.equals(filetype)) {
            data = readSpreadsheet(filename, MAX_TABLE_ROWS);
        }
        else if (SECTIONWISE_VALUE.equals(filetype)) {
            // Each chain is stored per axis (sdim arrays of n values), so edgeData[0][0].length is
            // the point count of the first path. The transpose turns it into n rows of sdim
            // coordinates for the table.
            edgeData = readSectionwiseFile(filename);
            if (edgeData.length > 1) {
                msg = "The_file_contains_more_than_one_path";
            }
            else if (edgeData[0][0].length > MAX_TABLE_ROWS) {
                msg = "The_file_is_too_large_for_table_import";
            }
            sectionData = ArrayUtil.transpose(edgeData[0]);
        }
        if (msg != null) {
            FlException ex = new FlException(msg);
            ex.addParameterPair("File", filename);
            throw ex;
        }

        // The source is switched before the table is written. Both property sets happen only after
        // all reading and checks have succeeded.
        feature.set("source", TABLE_VALUE);
        if (SPREADSHEET_VALUE.equals(filetype)) {
            feature.set(
                "table",
                data
            );
        }
        else if (SECTIONWISE_VALUE.equals(filetype)) {
            feature.set(
                "table",
                sectionData
            );
        }
    }

    /**
     * Joins the file's edge list into point chains. data holds one coordinate list per axis, and
     * indexLists must hold exactly two lists, the first and second vertex of each edge; any other
     * count returns null. decomposeEdgesToChains yields two index rows in which a (-1,-1) pair
     * ends a chain. The first edge of a chain adds both of its points, and later edges add only
     * their second point. Example: edges (0,1),(1,2),(-1,-1),(3,4) give chains p0,p1,p2 and p3,p4,
     * each stored as sdim per-axis arrays.
     */
    private double[][][] buildChainsFromEdges(ArrayList<ArrayList<Double>> data, ArrayList<ArrayList<Integer>> indexLists, int sdim) {
        if (indexLists.size() != 2) {
            return null;
        }
        int numPoints = data.get(0).size();
        int[] vert1 = ArrayUtil.toIntArray(
            indexLists.get(0).toArray(
                new Integer[indexLists.get(0).size()]
            )
        );
        int[] vert2 = ArrayUtil.toIntArray(
            indexLists.get(1).toArray(
                new Integer[indexLists.get(1).size()]
            )
        );
        int[][] chainAssoc = feature.getModel().decomposeEdgesToChains(vert1, vert2, true);

        ArrayList<double[][]> chains = new ArrayList<double[][]>();
        ArrayList<ArrayList<Double>> coords = new ArrayList<ArrayList<Double>>();
        for (int i = 0; i < sdim; i++) {
            coords.add(new ArrayList<Double>());
        }
        for (int i = 0; i < chainAssoc[0].length; i++) {
            // A pair of -1 entries separates two chains
            if (chainAssoc[0][i] == -1 && chainAssoc[1][i] == -1) {
                flushChain(chains, coords, sdim);
                continue;
            }
            int point1 = chainAssoc[0][i];
            int point2 = chainAssoc[1][i];
            // Every chained index must address an existing point in data; otherwise the whole read
            // fails.
            if (!(point1 >= 0 && point1 < numPoints && point2 >= 0 && point2 < numPoints)) {
                throw new FlException("Index_out_of_bounds");
            }

            if (coords.get(0).size() == 0) {
                for (int dim = 0; dim < sdim; dim++) {
                    coords.get(dim).add(data.get(dim).get(point1));
                }
            }
            for (int dim = 0; dim < sdim; dim++) {
                coords.get(dim).add(data.get(dim).get(point2));
            }
        }
        // Flushes the last chain, which has no trailing separator.
        flushChain(chains, coords, sdim);
        double[][][] chainData = new double[chains.size()][][];
        for (int i = 0; i < chains.size(); i++) {
            chainData[i] = chains.get(i);
        }
        return chainData;
    }

    /**
     * Moves the collected coordinates into a new sdim-by-n chain and clears the lists for the next
     * chain. With nothing collected it adds nothing, so repeated separators create no empty
     * chains.
     */
    private static void flushChain(ArrayList<double[][]> chains, ArrayList<ArrayList<Double>> coords, int sdim) {
        if (coords.get(0).size() == 0) {
            return;
        }
        double[][] chain = new double[sdim][];
        for (int dim = 0; dim < sdim; dim++) {
            chain[dim] = ArrayUtil.toDoubleArray(coords.get(dim).toArray(new Double[coords.get(dim).size()]));
        }
        chains.add(chain);
        for (int dim = 0; dim < coords.size(); dim++) {
            coords.get(dim).clear();
        }
    }

    @Override
    public void activate(Property prop) {
        if (TABLE_PROP.equals(prop.getName())) {
            usesImportedCache();
        }
    }

    /**
     * Refreshes the sketch point ids from the finite table rows, but only when the curve is a
     * sketch object and at least two such rows exist. FlException is swallowed, so a failing
     * refresh doesn't block property edits or builds.
     */
    private void usesImportedCache() {
        try {
            if (!shouldHaveSketchObject()) {
                return;
            }
            NamedPrimitive<double[][], String[]> pointData = this.getFinitePointsWithLabels();
            double[][] table = pointData.first;
            if (table.length >= 2) {
                this.sketchHelper.updatePointIds(this.feature, table);
            }
        }
        catch (FlException ex) {
            return;
        }
    }

    @Override
    public void importData() {
        clearImportedGeomState();
    }

    @Override
    public Geom doExecutePrimitive() {
        throw new RuntimeException("Internal geometry error.");
    }
    
    @Override
    protected Geom[] doExecute(Geom[] geometry, ArrayList<String> names, ArrayList<Integer> entcounts, ArrayList<String> unused) {
        GeomBuildOptions buildOpts = new GeomBuildOptions();

        buildOpts.setDouble("rtol", feature.getDouble(RTOL_KEY));
        buildOpts.setString("type", feature.getString(TYPE_KEY));
        // In 3D the points are interpreted in the coordinate system of the input work plane,
        // passed to the builder as coordsys.
        int sdim = this.geomSequence.getSDim();
        if (sdim == 3) {
            buildOpts.setArray("coordsys", getInputWorkPlaneTransformation(this.feature, "workplanesrc", "workplane"));
        }

        String source = feature.getString(SOURCE);
        buildOpts.setString(SOURCE, source);
        buildOpts.setString(STRUCT_KEY, feature.getString(STRUCT_KEY));

        // When hasendcond is off, both conditions are sent as none (code 0) whatever choice is
        // stored. Tangent vectors are sent only for a tangent condition.
        String startCond = NONE;
        if (feature.getBoolean(HAS_END_COND_KEY)) {
            startCond = feature.getString(STARTCOND);
        }
        buildOpts.setInt(STARTCOND, conditionCodeOf(startCond));
        if (startCond.equals(TANGENT)) {
            buildOpts.setArray(STARTTANG, feature.getDoubleArray(STARTTANG));
        }
        String endCond = NONE;
        if (feature.getBoolean(HAS_END_COND_KEY)) {
            endCond = feature.getString(ENDCOND);
        }
        buildOpts.setInt(ENDCOND, conditionCodeOf(endCond));
        if (endCond.equals(TANGENT)) {
            buildOpts.setArray(ENDTANG, feature.getDoubleArray(ENDTANG));
        }

        // A spreadsheet file only sets the table option and then falls through to the single build
        // below, because a file source matches neither the table nor the vectors branch.
        if (source.equals(FILE_VALUE)) {
            String filename = feature.getString(FILENAME_KEY);
            String filetype = feature.getString(STRUCT_KEY);

            Geom[] components;
            if (SPREADSHEET_VALUE.equals(filetype)) {
                String[][] csvTable = readSpreadsheet(filename, Integer.MAX_VALUE);
                buildOpts.setArray(TABLE_PROP, PropertySetUtil.stringToDoubleMatrix(csvTable));
            }
            else if (SECTIONWISE_VALUE.equals(filetype)) {
                double[][][] chainsData = readSectionwiseFile(filename);
                // The points are passed as a table, so the builder is told that the source is
                // table.
                buildOpts.setString(SOURCE, TABLE_VALUE);
                components = new Geom[chainsData.length];
                boolean hasInvalidCoord = false;
                for (int chain = 0; chain < chainsData.length; chain++) {
                    double[][] tableData = ArrayUtil.transpose(chainsData[chain]);
                    buildOpts.setArray(TABLE_PROP, tableData);
                    // A chain whose first and last points differ in any coordinate is built open
                    // even if the feature is closed or solid. Example: a chain from (0,0) to (1,0)
                    // is open; one that returns exactly to (0,0) uses the feature type.
                    if (endpointsDiffer(tableData[0], tableData[(tableData.length - 1)])) {
                        buildOpts.setString(TYPE_KEY, "open");
                    }
                    else {
                        buildOpts.setString(TYPE_KEY, feature.getString(TYPE_KEY));
                    }
                    if (sdim == 3) {
                        components[chain] = Geom3.interpolationCurve(buildOpts);
                    } else {
                        components[chain] = Geom2.interpolationCurve(buildOpts);
                        // The type read here is the per-chain type, so only chains that kept the
                        // solid type are coerced to 2D domains.
                        if (buildOpts.getString(TYPE_KEY).equals(SOLID_VALUE)) {
                            components[chain] = Geom.coerce(new Geom[] { components[chain] }, 2, 2, new GeomBuildOptions(), new GeomBuildOptions());
                        }
                    }
                    // hasInvalidCoord limits the warning to one per build, however many chains
                    // report invalid coordinates.
                    if (!hasInvalidCoord && buildOpts.hasKey("invalidcoord") && buildOpts.getInt("invalidcoord") == 1) {
                        GeomProblemFeature warningFeature = (GeomProblemFeature)this.feature.problem().create("warning1", "GeomWarning");
                        warningFeature.set("message", INVALID_COORD_MESSAGE);
                        hasInvalidCoord = true;
                    }
                }
                return components;
            }
        }
        if (source.equals(TABLE_VALUE)) {
            buildOpts.setArray(TABLE_PROP, feature.getDoubleMatrix(TABLE_PROP));
            // A table-sourced build also refreshes the sketch point ids against the current table.
            usesImportedCache();
        }
        else if (source.equals(VECTORS_VALUE)) {
            // Builds point rows from per-axis vectors, padded to the longest vector. An empty
            // vector becomes zeros. A vector of at most half that length is repeated cyclically,
            // and one longer than half but still short is an error. Example: x has 6 values; a y
            // of length 2 becomes y0,y1,y0,y1,y0,y1, a y of length 3 repeats twice, and a y of
            // length 4 throws.
            double[][] coordData = new double[sdim][];
            int numPoints = 0;
            for (int dim = 0; dim < sdim; dim++) {
                coordData[dim] = feature.getDoubleArray(COORD_NAMES[dim]);
                numPoints = Math.max(numPoints, coordData[dim].length);
            }
            for (int dim = 0; dim < sdim; dim++) {
                if (coordData[dim].length == 0) {
                    coordData[dim] = new double[numPoints];
                }
                else if (coordData[dim].length < numPoints) {
                    if (coordData[dim].length <= numPoints / 2) {
                        double[] extendedCoord = new double[numPoints];
                        for (int pt = 0; pt < numPoints; pt++) {
                            extendedCoord[pt] = coordData[dim][pt % coordData[dim].length];
                        }
                        coordData[dim] = extendedCoord;
                    }
                    else {
                        throw new FlException("Incompatible_lengths_of_coordinate_vectors");
                    }
                }
            }
            // Final length check before the sdim-by-n arrays are transposed into n point rows.
            if (!ArrayUtil.hasEqualLengths(coordData)) {
                throw new FlException("Incompatible_lengths_of_coordinate_vectors");
            }
            buildOpts.setArray(TABLE_PROP, ArrayUtil.transpose(coordData));
        }

        Geom component;
        if (sdim == 3) {
            component = Geom3.interpolationCurve(buildOpts);
        }
        else {
            component = Geom2.interpolationCurve(buildOpts);
            if (feature.getString(TYPE_KEY).equals(SOLID_VALUE)) {
                component = Geom.coerce(new Geom[] { component }, 2, 2, new GeomBuildOptions(), new GeomBuildOptions());
            }
        }

        if (buildOpts.hasKey("invalidcoord") && buildOpts.getInt("invalidcoord") == 1) {
            GeomProblemFeature warningFeature = (GeomProblemFeature)this.feature.problem().create("warning1", "GeomWarning");
            warningFeature.set("message", INVALID_COORD_MESSAGE);
        }

        // With end conditions enabled, each end that is not a tangent condition gets its stored
        // tangent overwritten with the first-derivative components of the built curve. The start
        // uses edge 0 at parameter vertices[0][0]; the end uses the last edge at
        // vertices[1][last].
        if (feature.getBoolean(HAS_END_COND_KEY)) {
            double[][] vertices = component.getEdgeParameters();

            if (!feature.getString(STARTCOND).equals(TANGENT)) {
                double[][][] derivatives = component.evalDerivatives(new int[1], new double[] { vertices[0][0] }, 1);
                double[] tangentVec = null;
                if (sdim == 3) {
                    tangentVec = new double[] { derivatives[0][0][1], derivatives[1][0][1], derivatives[2][0][1] };
                } else {
                    tangentVec = new double[] { derivatives[0][0][1], derivatives[1][0][1] };
                }
                feature.set(STARTTANG, tangentVec);
            }

            if (!feature.getString(ENDCOND).equals(TANGENT)) {
                int lastVertex = vertices[0].length - 1;
                double[][][] derivatives = component.evalDerivatives(new int[] { lastVertex }, new double[]{ vertices[1][lastVertex] }, 1);
                double[] tangentVec = null;
                if (sdim == 3) {
                    tangentVec = new double[] { derivatives[0][0][1], derivatives[1][0][1], derivatives[2][0][1] };
                }
                else {
                    tangentVec = new double[] { derivatives[0][0][1], derivatives[1][0][1] };
                }
                feature.set(ENDTANG, tangentVec);
            }
        }

        return new Geom[] { component };
    }

    /**
     * Compares coordinates exactly, with no tolerance, over endpoint1's length. Used to force
     * chains with distinct ends to open.
     */
    private boolean endpointsDiffer(double[] endpoint1, double[] endpoint2) {
        for (int dim = 0; dim < endpoint1.length; dim++) {
            if (endpoint1[dim] != endpoint2[dim]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a condition name to its integer code: none 0, tangent 1, zerocurv 2; any other string
     * throws. doExecute, setCGHandlerProperties and serializeDrawEditData all use this mapping.
     */
    private static int conditionCodeOf(String str) {
        if (str.equals(NONE)) {
            return 0;
        }
        else if (str.equals(TANGENT)) {
            return 1;
        }
        else if (str.equals(ZEROCURV)) {
            return 2;
        }
        else {
            throw new FlException("Internal_geometry_error");
        }
    }

    @Override
    public boolean moveObjectsByTransformingProps(double[] offset, boolean skip) {
        int sdim = this.geomSequence.getSDim();
        String source = this.feature.getString(SOURCE);
        if (source.equals(TABLE_VALUE)) {
            if (!skip) {
                // The string matrix keeps the entered expressions, and the parsed matrix supplies
                // their numeric values to scaleExpression.
                String[][] tableData = this.feature.getStringMatrix(TABLE_PROP);
                double[][] parsedData = this.feature.getDoubleMatrix(TABLE_PROP);
                for (int pt = 0; pt < tableData.length; pt++) {
                    for (int dim = 0; dim < sdim; dim++) {
                        tableData[pt][dim] = this.scaleExpression(tableData[pt][dim], parsedData[pt][dim], 1.0, offset[dim]);
                    }
                }
                this.feature.set(TABLE_PROP, tableData);
            }
            return true;
        }
        else if (source.equals("vectors")) {
            if (!skip) {
                for (int dim = 0; dim < sdim; dim++) {
                    this.scaleProperty(COORD_NAMES[dim], 1.0, offset[dim]);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean scaleObjectsByTransformingProps(double[] factors, boolean isUniform, double[] center, boolean skip) {
        if (!isUniform) {
            return false;
        }
        int sdim = this.geomSequence.getSDim();
        String source = this.feature.getString(SOURCE);
        if (source.equals(TABLE_VALUE)) {
            if (!skip) {
                String[][] tableData = this.feature.getStringMatrix(TABLE_PROP);
                double[][] parsedData = this.feature.getDoubleMatrix(TABLE_PROP);
                for (int pt = 0; pt < tableData.length; pt++) {
                    for (int dim = 0; dim < sdim; dim++) {
                        tableData[pt][dim] = this.scaleExpression(tableData[pt][dim], parsedData[pt][dim], factors[dim], center[dim] * (1 - factors[dim]));
                    }
                }
                this.feature.set(TABLE_PROP, tableData);
            }
            return true;
        }
        else if (source.equals(VECTORS_VALUE)) {
            if (!skip) {
                for (int dim = 0; dim < sdim; dim++) {
                    this.scaleProperty(COORD_NAMES[dim], factors[dim], center[dim] * (1 - factors[dim]));
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int maxEDimFeatureSelections(IGeomOperation.SequenceInfo seq) {
        switch (seq.sdim) {
            case 2:
                return 2;
            case 3:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Reads a spreadsheet file into sdim columns, at most maxLines rows. The file must already
     * exist. An IOException is rethrown as FlException, and a null result as a format error naming
     * the file.
     */
    private String[][] readSpreadsheet(String filename, int maxLines) {
        int sdim = this.feature.getSequence().getSDim();
        File inputFile = ModelInternalUtil.getExistingFileOrThrow(filename, feature.getModel());
        String[][] tableData = null;
        try {
            tableData = FlFileUtil.readSpreadsheet(inputFile, sdim, maxLines, true, true, "The_file_is_too_large_for_table_import", true);
        }
        catch (IOException ex) {
            throw new FlException(ex);
        }
        if (tableData == null) {
            FlException ex = new FlException("Format_of_data_file_is_not_correct");
            ex.addParameterPair("File", filename);
            throw ex;
        }
        return tableData;
    }

    /**
     * Reads a sectionwise file into chains of points, each stored as sdim per-axis arrays. The
     * file must have exactly sdim coordinate lists. Its edge lists are chained by
     * buildChainsFromEdges, and a file that yields no chain throws an FlException naming the file.
     */
    private double[][][] readSectionwiseFile(String filename) {
        int sdim = this.feature.getSequence().getSDim();
        File inputFile = ModelInternalUtil.getExistingFileOrThrow(filename, feature.getModel());

        double[][][] chainsData = null;
        String msg = null;
        ArrayList<ArrayList<Double>> data = new ArrayList<ArrayList<Double>>();
        ArrayList<ArrayList<Integer>> header = new ArrayList<ArrayList<Integer>>();
        ArrayList<ArrayList<Integer>> edges = new ArrayList<ArrayList<Integer>>();
        try {
            FlFileUtil.readSectionwise(inputFile, new int[0], data, header, edges);
        }
        catch (IOException ex) {
            throw new FlException(ex);
        }
        if (data.size() != sdim) {
            msg = "Format_of_data_file_is_not_correct";
        }
        else {
            chainsData = this.buildChainsFromEdges(data, edges, sdim);
        }
        if (chainsData == null || chainsData.length < 1) {
            msg = "The_file_does_not_contain_valid_coordinate_data";
        }
        if (msg != null) {
            FlException ex = new FlException(msg);
            ex.addParameterPair("File", filename);
            throw ex;
        }
        return chainsData;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List<FeatureGroupInfo> infos = new ArrayList<FeatureGroupInfo>(4);

        infos.add(
            new FeatureGroupInfo(
                TYPE_DESC,
                true,
                true,
                new String[] {
                    TYPE_KEY
                }
            )
        );

        infos.add(
            new FeatureGroupInfo(
                INTERP_DESC,
                true,
                true,
                new String[] {
                    SOURCE,
                    RTOL_KEY
                }
            )
        );

        LinkedHashMap<String, Object> hasEndCondMap = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> startCondMap = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> startTangMap = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> endCondMap = new LinkedHashMap<String, Object>();
        LinkedHashMap<String, Object> endTangMap = new LinkedHashMap<String, Object>();
        hasEndCondMap.put(STARTCOND, startCondMap);
        startCondMap.put(STARTTANG, STARTTANG);
        hasEndCondMap.put(ENDCOND, endCondMap);
        endCondMap.put(ENDTANG, ENDTANG);
        infos.add(
            new FeatureGroupInfo(
                COND_DESC,
                true,
                true,
                new String[] {
                    HAS_END_COND_KEY
                },
                hasEndCondMap
            )
        );

        int sdim = this.geomSequence.getSDim();
        if (sdim == 3) {
            infos.add(
                new FeatureGroupInfo(
                    "Coordinate_system",
                    true,
                    true,
                    new String[] {
                        "wpsrc",
                        "workplane"
                    }
                )
            );
        }

        return infos;
    }

    /**
     * Only an open curve qualifies. A file source qualifies if the file can be read (any
     * FlException gives false), and a vectors source only if its points fit in MAX_TABLE_ROWS
     * rows. The check does not convert anything.
     */
    public boolean canBeAComponent() {
        String type = feature.getString(TYPE_KEY);
        if (!type.equals(OPEN_VALUE)) {
            return false;
        }

        String source = feature.getString(SOURCE);
        if (source.equals(FILE_VALUE)) {
            String filename = feature.getString(FILENAME_KEY);
            String filetype = feature.getString(STRUCT_KEY);
            try {
                if (filetype.equals(SPREADSHEET_VALUE)) {
                    this.readSpreadsheet(filename, MAX_TABLE_ROWS);
                }
                else if (filetype.equals(SECTIONWISE_VALUE)) {
                    this.readSectionwiseFile(filename);
                }
            }
            catch (FlException ex) {
                return false;
            }
        }
        else if (source.equals("vectors")) {
            return this.convertToTableIfSmall(false);
        }

        return true;
    }

    @Override
    public double[] getPoint(boolean isColumnEnd) {
        double[][] vertices = this.getVertices();

        if (vertices.length < 2) {
            throw new FlException("At_least_two_vertices_are_needed");
        } else {
            return vertices[(isColumnEnd ? vertices.length - 1 : 0)];
        }
    }

    @Override
    public double[] getPointIgnoreCheck(boolean isColumnEnd) {
        assert TABLE_VALUE.equals(this.feature.getString(SOURCE));
        double[][] tableData = this.feature.getPropValueInternal(TABLE_PROP).getDoubleMatrixValue();

        if (tableData.length < 2) {
            return new double[] { Double.NaN, Double.NaN };
        } else {
            return tableData[(isColumnEnd ? tableData.length - 1 : 0)];
        }
    }

    @Override
    public boolean movePoint(double[] point, boolean isColumnEnd) {
        assert TABLE_VALUE.equals(this.feature.getString(SOURCE));
        double[][] tableData = this.feature.getPropValueInternal(TABLE_PROP).getDoubleMatrixValue();

        if (tableData.length < 2) {
            return false;
        }
        this.feature.setIndex(
            TABLE_PROP,
            point,
            (isColumnEnd ? tableData.length - 1 : 0)
        );
        return true;
    }

    @Override
    public void reverse() {
        double[][] data = this.getInputDataForAnySource();
        double[][] reversed = new double[data.length][];
        for (int pt = data.length - 1; pt >= 0; pt--) {
            reversed[data.length - 1 - pt] = data[pt];
        }
        this.feature.set(TABLE_PROP, reversed);

        String startCond = this.feature.getString(STARTCOND);
        String endCond = this.feature.getString(ENDCOND);

        double[] startTang = this.feature.getDoubleArray(STARTTANG);
        double[] endTang = this.feature.getDoubleArray(ENDTANG);

        this.feature.set(STARTCOND, endCond);
        this.feature.set(ENDCOND, startCond);

        this.feature.set(STARTTANG, ArrayUtil.multiply(endTang, -1.0));
        this.feature.set(ENDTANG, ArrayUtil.multiply(startTang, -1.0));
    }

    @Override
    public boolean canMergeWithSame() {
        return false;
    }

    public boolean canMergeWithAny() {
        return false;
    }

    @Override
    public int getNumberOfSegments() {
        return 1;
    }

    @Override
    public AuxEntityCount getNumAuxEntities() {
        int numAuxVertices = this.getSnapshotForFeature();
        return new AuxEntityCount(numAuxVertices, 0);
    }

    @Override
    public double[][] getVertices() {
        double[][] data = this.getInputDataForAnySource();
        if (data.length < 2) {
            throw new FlException("At_least_two_vertices_are_needed");
        }
        return new double[][] { data[0], data[(data.length - 1)] };
    }

    /**
     * Returns true when the first and last finite table rows coincide within 1e-10 times the
     * diagonal of the bounding box of all finite x,y values, and false when no row is finite. Only
     * x and y are checked for finiteness. Example: (0,0),(3,4),(0,0) have diagonal 5, tolerance
     * 5e-10 and distance 0, so true.
     */
    private boolean getOutputSelAssocIds() {
        double[] startPoint = null;
        double[] endPoint = null;
        double[][] data = this.feature.getDoubleMatrix(TABLE_PROP);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : data) {
            if (!FlNumberUtil.isFinite(p[0]) || !FlNumberUtil.isFinite(p[1])) {
                continue;
            }
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
            if (startPoint == null) {
                startPoint = p;
            }
            endPoint = p;
        }
        if (startPoint == null) {
            return false;
        }
        double abstol = 1.0E-10 * Math.sqrt((maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY));
        double dist = ArrayUtil.norm(ArrayUtil.subtract(startPoint, endPoint));
        if (dist <= abstol) {
            return true;
        }
        return false;
    }

    /**
     * Counts auxiliary sketch vertices, nonzero only for a table source with rtol not above 0.
     * With n finite rows there are none when n is 2 or less, and n-2 otherwise, plus one for a
     * closed or solid curve whose ends don't coincide. Example: open with 5 points gives 3; closed
     * with 5 distinct-ended points gives 4.
     */
    private int getSnapshotForFeature() {
        if (!this.feature.getString(SOURCE).equals(TABLE_VALUE)) {
            return 0;
        }
        else if (this.feature.getDouble(RTOL_KEY) > 0.0) {
            return 0;
        }
        else {
            double[][] data = this.feature.getDoubleMatrix(TABLE_PROP);
            int numFinitePnts = 0;
            for (double[] p : data) {
                if (FlNumberUtil.isFinite(p[0]) && FlNumberUtil.isFinite(p[1])) {
                    numFinitePnts++;
                }
            }
            if (numFinitePnts <= 2) {
                return 0;
            }
            else {
                int numAuxVertices = numFinitePnts - 2;
                if (!this.feature.getString(TYPE_KEY).equals(OPEN_VALUE) && !this.getOutputSelAssocIds()) {
                    numAuxVertices++;
                }
                return numAuxVertices;
            }
        }
    }

    /**
     * Returns the points as n rows of sdim coordinates for any source, and null for an
     * unrecognised source. File data is capped at MAX_TABLE_ROWS rows, sectionwise files must hold
     * a single path, and vectors are padded with the same rules as in doExecute.
     */
    public double[][] getInputDataForAnySource() {
        int sdim = this.geomSequence.getSDim();
        String source = this.feature.getString(SOURCE);
        String dataFormat = this.feature.getString(STRUCT_KEY);
        if (source.equals(TABLE_VALUE)) {
            return this.feature.getDoubleMatrix(TABLE_PROP);
        }
        else if (source.equals(FILE_VALUE)) {
            String filename = this.feature.getString(FILENAME_KEY);
            if (dataFormat.equals(SPREADSHEET_VALUE)) {
                String[][] tableData = this.readSpreadsheet(filename, MAX_TABLE_ROWS);
                return ArrayUtil.toDoubleMatrix(tableData);
            }
            else if (dataFormat.equals(SECTIONWISE_VALUE)) {
                double[][][] chainData = this.readSectionwiseFile(filename);
                if (chainData.length > 1) {
                    FlException ex = new FlException("The_file_contains_more_than_one_path");
                    ex.addParameterPair("File", filename);
                    throw ex;
                }
                return ArrayUtil.transpose(chainData[0]);
            }
            else {
                throw new FlException("Unknown_struct_value");
            }
        }
        else if (source.equals(VECTORS_VALUE)) {
            double[][] coordData = new double[sdim][];
            int numPoints = 0;
            for (int dim = 0; dim < sdim; dim++) {
                coordData[dim] = this.feature.getDoubleArray(COORD_NAMES[dim]);
                numPoints = Math.max(numPoints, coordData[dim].length);
            }
            for (int dim = 0; dim < sdim; dim++) {
                if (coordData[dim].length == 0) {
                    coordData[dim] = new double[numPoints];
                }
                else if (coordData[dim].length < numPoints) {
                    if (coordData[dim].length <= numPoints / 2) {
                        double[] extendedCoord = new double[numPoints];
                        for (int pt = 0; pt < numPoints; pt++) {
                            extendedCoord[pt] = coordData[dim][pt % coordData[dim].length];
                        }
                        coordData[dim] = extendedCoord;
                    }
                    else {
                        throw new FlException("Incompatible_lengths_of_coordinate_vectors");
                    }
                }
            }
            if (!ArrayUtil.hasEqualLengths(coordData)) {
                throw new FlException("Incompatible_lengths_of_coordinate_vectors");
            }
            return ArrayUtil.transpose(coordData);
        }
        return null;
    }

    @Override
    public void restrict(int lo, int hi) {}

    @Override
    public void compositeCurves(List<CompositeCurveComponent> tangentBefore, List<CompositeCurveComponent> tangentAfter) {
        double[][] thisData = this.feature.getDoubleMatrix(TABLE_PROP);
        int numPoints = thisData.length;
        if (numPoints == 0) {
            throw new FlException("Internal_geometry_error");
        }
        for (CompositeCurveComponent compCurvComp : tangentBefore) {
            if (!(compCurvComp instanceof PrimInterpolationCurve)) {
                throw new FlException("Invalid_curve_component");
            }
            PrimInterpolationCurve primInterpCurve = (PrimInterpolationCurve)compCurvComp;
            numPoints += primInterpCurve.getFeature().getDoubleMatrix(TABLE_PROP).length - 1;
        }
        for (CompositeCurveComponent compCurvComp : tangentAfter) {
            if (!(compCurvComp instanceof PrimInterpolationCurve)) {
                throw new FlException("Invalid_curve_component");
            }
            PrimInterpolationCurve primInterpCurve = (PrimInterpolationCurve)compCurvComp;
            numPoints += primInterpCurve.getFeature().getDoubleMatrix(TABLE_PROP).length - 1;
        }
        double[][] newData = new double[numPoints][];
        int currPt = 0;
        for (CompositeCurveComponent compCurvComp : tangentBefore) {
            PrimInterpolationCurve primInterpCurve = (PrimInterpolationCurve)compCurvComp;
            double[][] currData = primInterpCurve.getFeature().getDoubleMatrix(TABLE_PROP);
            for (int pt = 0; pt < currData.length - 1; pt++) {
                newData[currPt] = currData[pt];
                currPt++;
            }
        }
        for (int pt = 0; pt < thisData.length; pt++) {
            newData[currPt] = thisData[pt];
            currPt++;
        }
        for (CompositeCurveComponent compCurvComp : tangentAfter) {
            PrimInterpolationCurve primInterpCurve = (PrimInterpolationCurve)compCurvComp;
            double[][] currData = primInterpCurve.getFeature().getDoubleMatrix(TABLE_PROP);
            for (int pt = 1; pt < currData.length; pt++) {
                newData[currPt] = currData[pt];
                currPt++;
            }
        }
        assert currPt == numPoints;
        this.feature.set(SOURCE, TABLE_VALUE);
        this.feature.set(TABLE_PROP, newData);
    }

    @Override
    public void initializeCompositeCurveComponent() {
        super.initializeCompositeCurveComponent();
        this.prepareForEditingInPlace();
    }

    /**
     * Reports whether the input data fits in MAX_TABLE_ROWS rows. Only when doExecute is true does
     * it switch the source to table and store the data. The input is read either way, so a file
     * error still throws.
     */
    private boolean convertToTableIfSmall(boolean doExecute) {
        double[][] data = this.getInputDataForAnySource();
        if (data.length > MAX_TABLE_ROWS) {
            return false;
        }
        else {
            if (doExecute) {
                this.feature.set(SOURCE, TABLE_VALUE);
                this.feature.set(TABLE_PROP, data);
            }
            return true;
        }
    }

    /**
     * Pairs each table row with its constraint label and keeps only the rows whose x and y are
     * finite. If every row is finite, the original arrays are returned. Example: rows
     * (0,0),(NaN,1),(2,2) give two points with the labels of rows 0 and 2.
     */
    private NamedPrimitive<double[][], String[]> getFinitePointsWithLabels() {
        double[][] points = this.feature.getDoubleMatrix(TABLE_PROP);
        String[] labels = new String[points.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = this.feature.getString(SketchPropUtil.constraintName(TABLE_PROP), i);
        }
        IntList goodIndices = new IntList(points.length);
        for (int row = 0; row < points.length; row++) {
            if (FlNumberUtil.isFinite(points[row][0]) &&
                FlNumberUtil.isFinite(points[row][1])) {
                goodIndices.add(row);
            }
        }
        int n = goodIndices.size();
        if (n < points.length) {
            double[][] newPoints = new double[n][];
            String[] newLabels = new String[n];
            for (int row = 0; row < n; row++) {
                newPoints[row] = points[goodIndices.get(row)];
                newLabels[row] = labels[goodIndices.get(row)];
            }
            points = newPoints;
            labels = newLabels;
        }
        return new NamedPrimitive<double[][], String[]>(points, labels);
    }

    @Override
    public void prepareSetCGHandlerProperties(CGHandler cgHandler) {
        if (this.shouldHaveSketchObject()) {
            int numUserSetVertices = this.feature.getDoubleMatrix(TABLE_PROP).length;
            NamedPrimitive<double[][], String[]> filtered = this.getFinitePointsWithLabels();
            double[][] tableData = filtered.first;
            String[] labels = filtered.second;
            if (tableData.length != numUserSetVertices) {
                this.feature.set(TABLE_PROP, tableData);
                this.feature.set(SketchPropUtil.constraintName(TABLE_PROP), labels);
            }
        }
        this.usesImportedCache();
    }

    @Override
    public void collectSnapshotData(SketchSnapshotData snapData) {
        boolean isDead = !this.shouldHaveSketchObject();
        snapData.set("dead", isDead);
        if (isDead) {
            return;
        }
        double[][] tableData = this.feature.getDoubleMatrix(TABLE_PROP);
        snapData.set(
            "p",
            tableData.length > 0 ? ArrayUtil.transpose(tableData) : new double[][] { new double[0], new double[0] }
        );
        int[] pointCnstr = new int[tableData.length];
        for (int i = 0; i < pointCnstr.length; i++) {
            pointCnstr[i] = ("on".equals(this.feature.getString(SketchPropUtil.constraintName(TABLE_PROP), i)) ? 1 : 0);
        }
        snapData.set("pConstr", pointCnstr);
        // Solid curves are also marked closed, since only open yields 0.
        snapData.set("closed", (this.feature.getString(TYPE_KEY).equals(OPEN_VALUE) ? 0 : 1));
        snapData.set("solid", (this.feature.getString(TYPE_KEY).equals(SOLID_VALUE) ? 1 : 0));
        snapData.set(STARTCOND, this.feature.getString(STARTCOND));
        if (TANGENT.equals(this.feature.getString(STARTCOND))) {
            snapData.set(STARTTANG, this.feature.getDoubleArray(STARTTANG));
        }
        else {
            snapData.set(STARTTANG, new double[] { 0.0, 0.0 });
        }
        snapData.set(
            "startConstr",
            ("on".equals(this.feature.getString(SketchPropUtil.constraintName(STARTTANG))) ? 1 : 0)
        );
        snapData.set(ENDCOND, this.feature.getString(ENDCOND));
        if (TANGENT.equals(this.feature.getString(ENDCOND))) {
            snapData.set(ENDTANG, this.feature.getDoubleArray(ENDTANG));
        }
        else {
            snapData.set(ENDTANG, new double[] { 0.0, 0.0 });
        }
        snapData.set(
            "endConstr",
            ("on".equals(this.feature.getString(SketchPropUtil.constraintName(ENDTANG))) ? 1 : 0)
        );
        snapData.set("pntid", this.feature.getIntArray("pntid"));
        snapData.set("coords", this.getSnapshotCoords());
        snapData.set("reltol", this.feature.getDouble(RTOL_KEY));
    }

    /**
     * Builds the finite points used for drawing and for serializeDrawEditData.
     */
    private double[][] getSnapshotCoords() {
        NamedPrimitive<double[][], String[]> filtered = this.getFinitePointsWithLabels();
        double[][] coords = filtered.first;
        // A closed curve whose end points differ gets its first point appended
        if (coords.length > 2 && !this.feature.getString(TYPE_KEY).equals(OPEN_VALUE) && !this.getOutputSelAssocIds()) {
            coords = ArrayUtil.concatenate(new double[][][] {
                coords,
                { { coords[0][0], coords[0][1] } }
            });
        }
        return coords;
    }

    /**
     * Copies a snapshot into handler options. A dead snapshot sends only the dead flag. Condition
     * names are turned into codes with conditionCodeOf, and the codes and constraint flags are
     * sent as doubles.
     */
    public static void setCGHandlerProperties(CGHandler cgHandler, SketchSnapshotData snapData, boolean isApply) {
        GeomBuildOptions setter = new GeomBuildOptions();
        boolean isDead = snapData.getBoolean("dead");
        setter.setInt("dead", (isDead ? 1 : 0));
        if (!isDead) {
            setter.setArray("p", snapData.getDoubleMatrix("p"));
            setter.setIntArray("pConstr", snapData.getIntArray("pConstr"));
            setter.setInt("closed", snapData.getInt("closed"));
            setter.setInt("solid", snapData.getInt("solid"));
            setter.setDouble(STARTCOND, conditionCodeOf(snapData.getString(STARTCOND)));
            setter.setArray(STARTTANG, snapData.getDoubleArray(STARTTANG));
            setter.setDouble("startConstr", snapData.getInt("startConstr"));
            setter.setDouble(ENDCOND, conditionCodeOf(snapData.getString(ENDCOND)));
            setter.setArray(ENDTANG, snapData.getDoubleArray(ENDTANG));
            setter.setDouble("endConstr", snapData.getInt("endConstr"));
            setter.setIntArray("pntid", snapData.getIntArray("pntid"));
        }
        cgHandler.setObjectProperties(snapData.getId(), setter, snapData.getParentId());
    }

    @Override
    public void updateFromCGHandler(CGHandler cgHandler, boolean updateProps, boolean unused2, SketchSnapshotData snapData) {
        if (!updateProps || !this.shouldHaveSketchObject()) {
            return;
        }
        GeomBuildOptions getter = new GeomBuildOptions();
        cgHandler.getObjectProperties(this.feature.getId(), getter, this.getCGHParent());
        double[][] newTable = getter.getDoubleMatrix("p");
        SketchPropUtil.setDoubleMatrixIfUnconstrained(this.feature, TABLE_PROP, ArrayUtil.transpose(newTable), null);
        snapData.set("p", newTable);
        snapData.set("coords", this.getSnapshotCoords());
        // Tangents are read back only for ends with a tangent condition, and the largest absolute
        // component of each new tangent is passed to setDoubleArrayWithOnOff.
        if (this.feature.getString(STARTCOND).equals(TANGENT)) {
            double[] newTangent = getter.getDoubleArray(STARTTANG);
            SketchPropUtil.setDoubleArrayWithOnOff(this.feature, STARTTANG, newTangent, false, snapData, ArrayUtil.maxAbs(newTangent));
        }
        if (this.feature.getString(ENDCOND).equals(TANGENT)) {
            double[] newTangent = getter.getDoubleArray(ENDTANG);
            SketchPropUtil.setDoubleArrayWithOnOff(this.feature, ENDTANG, newTangent, false, snapData, ArrayUtil.maxAbs(newTangent));
        }
    }

    @Override
    public CompositeCurveComponent.VERTEXMOVED determineIfStartOrEndVertexIsMoved(String oldTableProp) {
        if (oldTableProp.equals(TABLE_PROP)) {
            return CompositeCurveComponent.VERTEXMOVED.BOTH;
        }
        else {
            return CompositeCurveComponent.VERTEXMOVED.NONE;
        }
    }

    @Override
    public void prepareForEditingInPlace() {
        String source = this.feature.getString(SOURCE);
        if (source.equals(FILE_VALUE)) {
            this.importToTable();
        }
        else if (source.equals(VECTORS_VALUE)) {
            this.convertToTableIfSmall(true);
        }
    }

    /**
     * Packs the drawing data as little-endian: three ints (type id, closed flag, row count), then
     * the coords row by row, the reltol double, and for each end a condition-code int followed by
     * two tangent doubles. The 20 bytes cover the five ints, and 8 bytes go to each of rows*cols+5
     * doubles. Example: 3 rows of 2 give 20+11*8 = 108 bytes. Returns null when dead or when there
     * are no coords.
     */
    public static byte[] serializeDrawEditData(SketchSnapshotData snapData) {
        if (snapData.getBoolean("dead")) {
            return null;
        }
        double[][] tableData = snapData.getDoubleMatrix("coords");
        int nRows = tableData.length;
        if (nRows > 0) {
            int nCols = tableData[0].length;
            ByteBuffer bb = ByteBuffer.allocate(20 + (nRows * nCols + 5) * 8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(FreeDrawEditEnums.INTERPOLATIONCURVE.getTypeId());
            bb.putInt(snapData.getInt("closed"));
            bb.putInt(nRows);
            for (int row = 0; row < nRows; row++) {
                for (int col = 0; col < nCols; col++) {
                    bb.putDouble(tableData[row][col]);
                }
            }
            bb.putDouble(snapData.getDouble("reltol"));
            double[] startTang = snapData.getDoubleArray(STARTTANG);
            double[] endTang = snapData.getDoubleArray(ENDTANG);
            bb.putInt(conditionCodeOf(snapData.getString(STARTCOND)));
            bb.putDouble(startTang[0]);
            bb.putDouble(startTang[1]);
            bb.putInt(conditionCodeOf(snapData.getString(ENDCOND)));
            bb.putDouble(endTang[0]);
            bb.putDouble(endTang[1]);
            return bb.array();
        }
        return null;
    }

    @Override
    public void deserializeDrawEditData(ByteBuffer bb) {
        // Skip the leading command id
        bb.getInt();
        // Reads x,y pairs for exactly as many points as the table currently has finite rows, so
        // the buffer must carry them in that order. The new matrix is stored only through
        // setMatrixIfChanged.
        int numPoints = this.getFinitePointsWithLabels().first.length;
        double[][] newCoords = new double[numPoints][];
        for (int i = 0; i < numPoints; i++) {
            newCoords[i] = new double[2];
            for (int j = 0; j < 2; j++) {
                newCoords[i][j] = bb.getDouble();
            }
        }
        this.setMatrixIfChanged(TABLE_PROP, newCoords);
    }

    @Override
    public boolean shouldHaveSketchObject() {
        int sdim = this.geomSequence.getSDim();
        if (sdim == 3) {
            return false;
        }
        String source = this.feature.getString(SOURCE);
        double tolerance = this.feature.getDouble(RTOL_KEY);
        if (TABLE_VALUE.equals(source) && (tolerance == 0.0)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldHaveSketchObjectAtLastBuild() {
        SketchSnapshotData snapData = this.geomSequence.getSketchSnapshot().getById(
            this.feature.getId(),
            -1
        );
        if (snapData != null) {
            return !snapData.getBoolean("dead");
        }
        return this.shouldHaveSketchObject();
    }

    @Override
    protected int[][] makeUnitAssoc(int[][] parentAssoc) {
        int[][] unitAssoc = super.makeUnitAssoc(parentAssoc);
        long id = this.feature.getCacheTag();
        return new int[][] {{
            unitAssoc[0][0],
            unitAssoc[0][1],
            (int)(id >> 32),
            (int)id
        }};
    }

    @Override
    protected int[][] createSketchAssoc(int[][] parentAssoc) {
        if (!this.shouldHaveSketchObject()) {
            return new int[parentAssoc.length][];
        }
        int[][] unitAssoc = this.makeUnitAssoc(parentAssoc);
        int numAuxVertices = this.getSnapshotForFeature();
        if (this.feature.getIntArray("pntid").length == 0) {
            this.usesImportedCache();
        }
        int[][] endPointHandle = this.sketchHelper.getPointPairs(
            this.feature,
            numAuxVertices
        );
        boolean isOpen = this.feature.getString(TYPE_KEY).equals(OPEN_VALUE);
        int startAssoc = (isOpen && !this.getOutputSelAssocIds() ? 1 : 2);
        int endAssoc = (isOpen ? 2 : 1);
        this.geomSequence.geomManagerNative().getGeomManagerNewVersion().setSketchAssociation(
            unitAssoc[0],
            parentAssoc[0],
            endPointHandle,
            startAssoc,
            endAssoc
        );
        return unitAssoc;
    }

    @Override
    protected void addAfterBuildData(GeomBuildOptions opts) {
        opts.setInt("nAuxVtx", this.getSnapshotForFeature());
    }

    static {
        COORD_NAMES = new String[] {
            "x",
            "y",
            "z"
        };
    }

}
