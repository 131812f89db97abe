/*
 * Catalogs every mesh operation as an enum constant that ties its public name, short name,
 * operation category and GUI group to the class that implements it. While the enum initializes,
 * each constant builds one instance of its class by reflection and reads the description and
 * supported dimensions from it. createOperation later builds fresh instances through the same
 * cached constructor. The static helpers walk the constants in declaration order, so that order
 * sets the order of the returned name lists and where GUI marker entries land. Name lookups go
 * through matchesName, and the first constant whose names contain the string wins.
 */
package com.zentaria.geommesh.mesh;

import com.zentaria.geommesh.map.BoundarySimilarity;
import com.zentaria.geommesh.map.EdgeMap;
import com.zentaria.geommesh.map.PointMap;
import com.zentaria.model.operations.IMeshOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;

public class MeshOperationID {
    static final boolean DEVELOP_FLAG_A = false;
    static final boolean DEVELOP_FLAG_B = false;
    static final boolean DEVELOP_FLAG_C = true;

    /**
     * Groups used by getGuiOperationNames: Hide keeps an operation out of the GUI list, and when
     * two consecutive listed operations have different groups, a marker entry may be inserted
     * between them.
     */
    public static enum GUI {
        Hide, ShowModify, ShowDim3, ShowDim2, ShowDim1, ShowDim0, ShowAttrib, ShowImport, ShowGenerating;
    }

    /**
     * Category that supportsSequence uses to decide which sequence kind an operation fits;
     * Problem, Error and Warning fit neither kind, and Leaf operations are also kept out of
     * getOperationNames.
     */
    public static enum OperationType {
        Generating, Modifying, Attribute, Leaf, NoGeom, Import, Partitioning, Problem, Error, Warning
    }

    /**
     * Declaration order matters because both name-list builders iterate values() in this order.
     * BOX, FREE and DEL pass a trailing name and icon name and so use the six-argument
     * constructor; FREE, for example, gets the single name Free and the icon suffix init. The
     * other constants pass a one-element names array, and COPYDOMAIN and COPYEDGE also give the
     * dimensions that have per-dimension icons.
     */
    public enum ID {
        IMPORT(OperationType.Import, GUI.ShowImport, MeshImport.class, "imp", new String[]{"Import"}), BALL(OperationType.Partitioning, GUI.ShowImport, MeshPartitioningBall.class, "ball", new String[]{"Ball"}), BOX(OperationType.Partitioning, GUI.ShowImport, MeshPartitioningBox.class, "box", "Box", "box"), CYLINDER(OperationType.Partitioning, GUI.ShowImport, MeshPartitioningCylinder.class, "cyl", new String[]{"Cylinder"}), LOGICEXPRESSION(OperationType.Partitioning, GUI.ShowImport, MeshPartitioningLogicalExpr.class, "le", new String[]{"LogicalExpression"}), DETECTFACES(OperationType.Partitioning, GUI.ShowImport, MeshPartitioningDetectFaces.class, "detf", new String[]{"DetectFaces"}), VERTEX(OperationType.Partitioning, GUI.Hide, MeshPartitioningVertex.class, "vtx", new String[]{"CreateVertex"}), CREATEVERTICES(OperationType.Partitioning, GUI.ShowImport, MeshCreateVertices.class, "vtx", new String[]{"CreateVertices"}), CREATEEDGES(OperationType.Partitioning, GUI.ShowImport, MeshCreateEdges.class, "edg", new String[]{"CreateEdges"}), CREATEFACES(OperationType.Partitioning, GUI.ShowImport, MeshCreateFaces.class, "fac", new String[]{"CreateFaces"}), FILLHOLES(OperationType.Partitioning, GUI.ShowImport, MeshFillHoles.class, "fill", new String[]{"FillHoles"}), CREATEDOMAINS(OperationType.Partitioning, GUI.ShowImport, MeshCreateDomains.class, "dom", new String[]{"CreateDomains"}), DELETEENTITIES(OperationType.Partitioning, GUI.ShowImport, MeshDeleteEntities.class, "dele", new String[]{"DeleteEntities"}), JOINENTITIES(OperationType.Partitioning, GUI.ShowImport, MeshJoinEntities.class, "join", new String[]{"JoinEntities"}), PARTITIONSIMPLIFY(OperationType.Partitioning, isDevelopOnly() ? GUI.ShowImport : GUI.Hide, MeshPartitionSimplify.class, "simp", new String[]{"PartitionSimplify"}), FREE(OperationType.Generating, GUI.Hide, MeshFree.class, "f", "Free", "init"), FREETET(OperationType.Generating, GUI.ShowDim3, MeshFreeTet.class, "ftet", new String[]{"FreeTet"}), SWEEP(OperationType.Generating, GUI.ShowDim3, MeshSweep.class, "swe", new String[]{"Sweep"}), FREETRI(OperationType.Generating, GUI.ShowDim2, MeshFreeTri.class, "ftri", new String[]{"FreeTri"}), FREEQUAD(OperationType.Generating, GUI.ShowDim2, MeshFreeQuad.class, "fq", new String[]{"FreeQuad"}), MAP(OperationType.Generating, GUI.ShowDim2, MeshMap.class, "map", new String[]{"Map"}), EDGE(OperationType.Generating, GUI.ShowDim1, MeshEdge.class, "edg", new String[]{"Edge"}), COPYDOMAIN(new int[]{2, 3}, OperationType.Generating, GUI.ShowModify, MeshCopyDomain.class, "cpd", new String[]{"CopyDomain"}), COPYFACE(OperationType.Generating, GUI.ShowDim2, MeshCopyFace.class, "cpf", new String[]{"CopyFace"}), COPYEDGE(new int[]{2, 3}, OperationType.Generating, GUI.ShowDim1, MeshCopyEdge.class, "cpe", new String[]{"CopyEdge"}), COPYGEN(OperationType.Generating, GUI.ShowModify, MeshCopyGeneral.class, "copy", new String[]{"Copy"}), POINT(OperationType.Generating, GUI.Hide, MeshPoint.class, "pnt", new String[]{"Point"}), BNDLAYER(OperationType.Generating, GUI.ShowModify, MeshBndLayer.class, "bl", new String[]{"BndLayer"}), BNDLAYERPROP(OperationType.Leaf, GUI.Hide, MeshBndLayerProp.class, "blp", new String[]{"BndLayerProp"}), REFINE(OperationType.Modifying, GUI.ShowModify, MeshRefine.class, "ref", new String[]{"Refine"}), ADAPT(OperationType.Modifying, GUI.ShowModify, MeshAdapt.class, "ada", new String[]{"Adapt"}), CONVERT(OperationType.Modifying, GUI.ShowModify, MeshConvert.class, "conv", new String[]{"Convert"}), SMOOTH(OperationType.Generating, GUI.Hide, MeshSmooth.class, "smo", new String[]{"Smooth"}), REFERENCE(OperationType.Generating, GUI.ShowGenerating, MeshReference.class, "rf", new String[]{"Reference"}), DEL(OperationType.Generating, GUI.Hide, MeshDelete.class, "del", "Delete", "del"), SIZEPROP(OperationType.Attribute, GUI.ShowAttrib, MeshSize.class, "size", new String[]{"Size"}), SIZEEXPRESSION(OperationType.Attribute, GUI.ShowAttrib, MeshSizeExpression.class, "se", new String[]{"SizeExpression"}), DISTRPROP(OperationType.Attribute, GUI.ShowAttrib, MeshDistr.class, "dis", new String[]{"Distribution"}), FACEPAIR(OperationType.Attribute, GUI.Hide, MeshFacePair.class, "fp", new String[]{"FacePair"}), CORNERREFINEMENT(OperationType.Attribute, GUI.ShowAttrib, MeshCornerRefinement.class, "cr", new String[]{"CornerRefinement"}), SCALE(OperationType.Attribute, GUI.ShowAttrib, MeshScale.class, "sca", new String[]{"Scale"}), EDGEGROUP(OperationType.Leaf, GUI.Hide, MeshEdgeGroup.class, "eg", new String[]{"EdgeGroup"}), BSIMILARITYMAP(OperationType.Attribute, GUI.Hide, BoundarySimilarity.class, "bsm", new String[]{"BoundarySimilarityMap"}), POINTMAP1(OperationType.Leaf, GUI.Hide, PointMap.class, "pm", new String[]{"OnePointMap"}), POINTMAP2(OperationType.Leaf, GUI.Hide, PointMap.class, "ppm", new String[]{"TwoPointMap"}), EDGEMAP(OperationType.Leaf, GUI.Hide, EdgeMap.class, "em", new String[]{"EdgeMap"}), DEFAULTSIZE(OperationType.Attribute, GUI.Hide, MeshSizeDefault.class, "MS", new String[]{"MeshSizeDefault"}), FINALIZE(OperationType.Partitioning, GUI.Hide, MeshFinalize.class, "fin", new String[]{"Finalize"}), MESHOBJECT(OperationType.Generating, GUI.Hide, MeshObject.class, "mesh", new String[]{"MeshObject"}), PROBLEM(OperationType.Problem, GUI.Hide, MeshProblem.class, "mp", new String[]{"MeshProblem"}), ERROR(OperationType.Error, GUI.Hide, MeshError.class, "me", new String[]{"MeshError"}), ERRORSEL(OperationType.Error, GUI.Hide, MeshError.class, "mes", new String[]{"MeshErrorSel"}), ERRORCOORD(OperationType.Error, GUI.Hide, MeshError.class, "mec", new String[]{"MeshErrorCoord"}), ERRORFILE(OperationType.Error, GUI.Hide, MeshError.class, "mef", new String[]{"MeshErrorFile"}), WARNING(OperationType.Warning, GUI.Hide, MeshWarning.class, "mw", new String[]{"MeshWarning"}), WARNINGMSG(OperationType.Warning, GUI.Hide, MeshWarning.class, "mw", new String[]{"MeshWarningMsg"});
        private final OperationType type;
        private final GUI guiGroup;
        /**
         * Entities read from the operation's selection spec; it stays null when the implementing
         * class is not a MeshOperation, and supportsDim treats null as supporting every dimension.
         */
        private int[] dimension;
        private final String[] names;
        private final String shortName;
        /**
         * Taken from the probe instance built during construction; getIconSuffix lower-cases it
         * unless customIconName is set.
         */
        private String description;
        private String customIconName = null;
        /**
         * Public constructor taking a single ID, cached for createOperation.
         */
        private Constructor<?> constructor;
        /**
         * Non-null only for constants built with explicit dimensions; getDimIconName uses it to
         * choose per-dimension icons.
         */
        private final int[] dimVersions;

        ID(int[] dimensions, OperationType type, GUI groupId, Class<?> constructorClass, String shortName, String... names) {
            this.type = type;
            this.guiGroup = groupId;
            this.shortName = shortName;
            this.names = names;
            this.dimVersions = dimensions;
            try {
                // Every implementing class needs a public constructor that takes exactly one ID. A
                // missing constructor, or any exception while building or querying the instance,
                // becomes an FlException, which makes initialization of the whole enum fail.
                this.constructor = constructorClass.getConstructor(new Class[]{ID.class});
                // The instance is built only to read metadata. It receives this constant while the
                // constant is still being initialized, so it sees the fields assigned above but
                // not description, dimension or customIconName.
                IMeshOperation meshOp = (IMeshOperation) this.constructor.newInstance(new Object[]{this});
                if (meshOp instanceof MeshOperation) {
                    this.dimension = ((MeshOperation) meshOp).getSelectionSpec().getEntities();
                }
                this.description = meshOp.getDescription();
            } catch (Exception e) {
                throw new FlException("Internal_error_in_meshing_sequence", e);
            }
        }

        ID(OperationType type, GUI groupId, Class<?> constructorClass, String shortName, String... names) {
            this(null, type, groupId, constructorClass, shortName, names);
        }

        /**
         * The icon name is assigned only after the delegated constructor has already built and
         * queried the probe instance.
         */
        ID(OperationType type, GUI groupId, Class<?> constructorClass, String shortName, String name, String iconName) {
            this(null, type, groupId, constructorClass, shortName, name);
            this.customIconName = iconName;
        }

        /**
         * Returns false in every case, so PARTITIONSIMPLIFY gets GUI.Hide and both name-list
         * builders skip it.
         */
        private static boolean isDevelopOnly() {
            SystemUtil.isDevelop();
            return false;
        }

        public OperationType getType() {
            return this.type;
        }

        /**
         * A null dimension means no restriction; otherwise sdim must appear in the array, so an
         * array of {2, 3} accepts sdim 3 and rejects 1.
         */
        public boolean supportsDim(int sdim) {
            if (this.dimension == null || ArrayUtil.contains(this.dimension, sdim)) {
                return true;
            }
            return false;
        }

        /**
         * MeshObject, Modifying operations, FREETRI and FREETET fit both sequence kinds. Otherwise
         * a generating sequence takes Generating, Attribute and Leaf operations, and any other
         * sequence takes NoGeom, Partitioning and Import ones. Example: SIZEPROP (Attribute)
         * passes with generating true and fails with false.
         */
        public boolean supportsSequence(boolean generating) {
            if (getName().equals("MeshObject")) {
                return true;
            }
            if (this.type == OperationType.Modifying || this == FREETRI || this == FREETET) {
                return true;
            }
            if (!generating) {
                if (this.type == OperationType.NoGeom || this.type == OperationType.Partitioning || this.type == OperationType.Import) {
                    return true;
                }
                return false;
            } else if (this.type == OperationType.Generating || this.type == OperationType.Attribute || this.type == OperationType.Leaf) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Builds a new instance on each call through the cached constructor; reflection failures
         * are wrapped in FlException.
         */
        public IOperation createOperation() {
            try {
                return (IOperation) this.constructor.newInstance(new Object[]{this});
            } catch (Exception e) {
                throw new FlException("Internal_error_in_meshing_sequence", e);
            }
        }

        /**
         * Compares against the constant's names only, never its short name.
         */
        boolean matchesName(String name) {
            return ArrayUtil.containsString(this.names, name);
        }

        /**
         * The first entry of names is the primary name used in name lists and in the static name
         * arrays below.
         */
        public String getName() {
            return this.names[0];
        }

        public String getShortName() {
            return this.shortName;
        }

        public String getDescription() {
            return this.description;
        }

        public String getIconName() {
            return "mesh_" + getIconSuffix() + ".png";
        }

        /**
         * With dimVersions set and an icon suffix s, dim 3 gives mesh3_s.png; without dimVersions
         * the dim is ignored and mesh_s.png is returned.
         */
        public String getDimIconName(int dim) {
            if (this.dimVersions != null) {
                return "mesh" + dim + "_" + getIconSuffix() + ".png";
            }
            return getIconName();
        }

        /**
         * FREE yields init, so its getIconName is mesh_init.png; other constants use the
         * description lower-cased with the English locale, which keeps the result independent of
         * the default locale.
         */
        private String getIconSuffix() {
            if (this.customIconName != null) {
                return this.customIconName;
            }
            return this.description.toLowerCase(Locale.ENGLISH);
        }

        public GUI getGuiGroup() {
            return this.guiGroup;
        }

        public int[] getDimVersions() {
            return this.dimVersions;
        }
    }

    /**
     * Lists the names that a sequence of the given space dimension and kind may contain. Each
     * constant that passes supportsDim and supportsSequence contributes all its names, except Leaf
     * operations, and PARTITIONSIMPLIFY is left out while isDevelopOnly returns false. If nothing
     * qualifies, the result is an empty array.
     */
    public static String[] getOperationNames(int sdim, boolean generating) {
        ArrayList<String> names = new ArrayList(50);
        for (ID id : ID.values()) {
            if ((id != ID.PARTITIONSIMPLIFY || ID.isDevelopOnly()) && id.supportsDim(sdim) && id.supportsSequence(generating) && id.getType() != OperationType.Leaf) {
                String[] aliases = id.names;
                for (String alias : aliases) {
                    names.add(alias);
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Builds the ordered menu list, mixing operation names with marker strings. Operations in the
     * ShowImport group appear only when the sequence has an import feature, with two exceptions:
     * IMPORT always appears and CREATEVERTICES appears in non-generating sequences. Hide
     * operations never appear.
     */
    public static String[] getGuiOperationNames(int sdim, boolean generating, boolean importFeature) {
        ArrayList<String> names = new ArrayList(30);
        // Starting from Hide makes the first listed operation count as a group change, so with
        // dimSet still false the list begins with an empty-string entry.
        GUI prevGroup = GUI.Hide;
        // Set after a :.oper marker; while it is true, later group changes add no empty-string
        // entry until a : marker clears it.
        boolean dimSet = false;
        for (ID id : ID.values()) {
            // Modifying operations and FREETET also need a generating sequence or an import
            // feature. The FREETRI clause reduces to !importFeature && generating, so FREETRI
            // appears only in a generating sequence without an import feature.
            if ((id != ID.PARTITIONSIMPLIFY || ID.isDevelopOnly()) && (generating || importFeature || id.getType() != OperationType.Modifying) && (id != ID.FREETET || generating || importFeature) && (id != ID.FREETRI || !importFeature && (generating || importFeature))) {
                if (id.supportsDim(sdim) && id.supportsSequence(generating)) {
                    if (id == ID.IMPORT || (id == ID.CREATEVERTICES && !generating) || id.getGuiGroup() != GUI.ShowImport || importFeature) {
                        if (id.getGuiGroup() != GUI.Hide) {
                            // A change of GUI group inserts a separator entry
                            if (prevGroup != id.getGuiGroup()) {
                                // Example: in a 3D generating sequence, the first listed operation
                                // after the ShowDim3 group is preceded by :.oper; in 2D the same
                                // happens on leaving ShowDim2.
                                boolean drawDim = generating && sdim == 3 && prevGroup == GUI.ShowDim3 || generating && sdim == 2 && prevGroup == GUI.ShowDim2;
                                // Leaving the ShowGenerating group in a generating sequence with
                                // sdim 2 or 3 adds : instead.
                                boolean drawFlat = generating && sdim > 1 && prevGroup == GUI.ShowGenerating;
                                if (drawDim) {
                                    names.add(":.oper");
                                    dimSet = true;
                                } else if (drawFlat) {
                                    names.add(":");
                                    dimSet = false;
                                } else if (!dimSet) {
                                    names.add("");
                                }
                                prevGroup = id.getGuiGroup();
                            }
                            // BNDLAYER is not listed at its own position, but it still runs the
                            // group-change step above, so it can add a marker. Its name is
                            // inserted right after SWEEP in 3D or after MAP in 2D.
                            if (id != ID.BNDLAYER) {
                                names.add(id.getName());
                            }
                            if (id == ID.SWEEP && sdim == 3) {
                                names.add(ID.BNDLAYER.getName());
                            } else if (id == ID.MAP && sdim == 2) {
                                names.add(ID.BNDLAYER.getName());
                            }
                            // With an import feature in 2D or 3D, fixed markers follow IMPORT,
                            // DETECTFACES (3D) or LOGICEXPRESSION (2D), and CREATEDOMAINS (3D).
                            if (importFeature && sdim >= 2) {
                                if (id == ID.IMPORT) {
                                    names.add(":.part");
                                }
                                if ((sdim == 3 && id == ID.DETECTFACES) || (sdim == 2 && id == ID.LOGICEXPRESSION)) {
                                    names.add(":");
                                    if (sdim == 3) {
                                        names.add(":.create");
                                    }
                                }
                                if (sdim == 3 && id == ID.CREATEDOMAINS) {
                                    names.add(":");
                                }
                            }
                        }
                    }
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The first constant whose names contain the string builds the operation; an unknown name
     * throws a RuntimeException, whereas findId returns null.
     */
    public static IOperation createOperation(String featureOperationName) {
        for (ID id : ID.values()) {
            if (id.matchesName(featureOperationName)) {
                return id.createOperation();
            }
        }
        throw new RuntimeException("Mesh feature does not exist.");
    }

    public static ID findId(String name) {
        for (ID id : ID.values()) {
            if (id.matchesName(name)) {
                return id;
            }
        }
        return null;
    }

    /**
     * Named groups of primary operation names, read from the constants, so each array follows the
     * first entry of the matching constant's names.
     */
    static final String[] attribNamesBasic = new String[]{ID.SIZEPROP.getName(), ID.SIZEEXPRESSION.getName(), ID.DISTRPROP.getName()};
    static final String[] attribNamesWithCorner = new String[]{ID.SIZEPROP.getName(), ID.SIZEEXPRESSION.getName(), ID.DISTRPROP.getName(), ID.CORNERREFINEMENT.getName()};
    static final String[] attribNamesWithCornerAlt = new String[]{ID.SIZEPROP.getName(), ID.SIZEEXPRESSION.getName(), ID.DISTRPROP.getName(), ID.CORNERREFINEMENT.getName()};
    static final String[] sizeDistrEdgeGroupNames = new String[]{ID.SIZEPROP.getName(), ID.DISTRPROP.getName(), ID.EDGEGROUP.getName()};
    static final String[] sizeDistrNames = new String[]{ID.SIZEPROP.getName(), ID.DISTRPROP.getName()};
    static final String[] bndLayerPropNames = new String[]{ID.BNDLAYERPROP.getName(), ID.SCALE.getName()};
    public static final String[] mapNames = new String[]{ID.EDGEMAP.getName(), ID.POINTMAP1.getName(), ID.POINTMAP2.getName()};
    public static final String[] emptyNames = new String[0];
    public static final String[] problemNames = new String[]{ID.PROBLEM.getName()};
    static final String[] scaleNames = new String[]{ID.SCALE.getName()};
    static final String[] errorNames = new String[]{ID.ERROR.getName(), ID.ERRORSEL.getName(), ID.ERRORCOORD.getName()};
    static final String[] warningNames = new String[]{ID.WARNING.getName(), ID.WARNINGMSG.getName()};
}
