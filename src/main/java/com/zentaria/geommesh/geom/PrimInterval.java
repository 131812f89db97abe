/*
 * Defines a 1D interval primitive whose vertex coordinates come either directly or as a left
 * endpoint plus consecutive interval lengths. Each of the two forms can be edited as a table or as
 * a vector. The class registers itself as a side effect on those properties, so activate mirrors
 * each edit into its twin and records which source was last edited. doExecutePrimitive turns the
 * chosen values into a Geom1. createOutputAssoc links the output to this feature and to the
 * corresponding feature in each predecessor list, reusing imported geometry when a feature holds
 * it.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom1;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;

import java.util.List;

public class PrimInterval extends GeomBasePrimFeature implements SideEffect {
    /**
     * Set only while activate runs, so the feature.set calls it makes do not start another
     * mirroring pass.
     */
    private boolean activating;
    public static final String SPECIFY = "specify";
    /**
     * "coord" is both the choice value for direct coordinates and the name of the coordinate table
     * property, and "len" likewise serves for lengths.
     */
    public static final String SPECIFY_COORDINATES = "coord";
    public static final String SPECIFY_INTERVAL_LENGTHS = "len";
    public static final String COORD_SOURCE = "coordsource";
    public static final String COORD_TABLE = "coord";
    public static final String COORD_VEC = "coordvec";
    public static final String LEN_SOURCE = "lensource";
    public static final String LEFT_ENDPOINT = "left";
    public static final String LEN_TABLE = "len";
    public static final String LEN_VEC = "lenvec";

    public PrimInterval(String fid) {
        super(fid);
    }

    public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
        PropSet ps = super.createPropSet(sequenceInfo);
        ps.setCurrentGroupDescription("Interval");

        // The top-level choice owns both branches: "coord" holds the coordinate source choice, and
        // "len" holds the left endpoint and the length source choice.
        ChoiceProp specifyProp = new ChoiceProp("specify", "Specify", "coord", new String[]{"coord", "len"}, new String[]{"Coordinates", "Interval_lengths"});
        // One unit check is shared by every coordinate and length property, so all of them are
        // checked as lengths.
        UnitCheck uc = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), sequenceInfo.uConv, this.feature);
        addCoordinateProps(specifyProp, uc);
        addLengthProps(specifyProp, uc);
        ps.registerProp(specifyProp);
        return ps;
    }

    private void addCoordinateProps(ChoiceProp specifyProp, PropCheck uc) {
        String defCoord = "0, 1";
        ChoiceProp coordSourceProp = new ChoiceProp("coordsource", "Coordinate_source", "table", new String[]{"table", "vector"}, new String[]{"Table", "Vector"});
        PropCheck coordCheck = new CheckChain(new PropCheck[]{new NonNegativeCheck(), uc});
        VectorProp coordProp = new VectorProp("coord", "Coordinates", defCoord, coordCheck);
        PropAnnotationInfo.TableInfo tableInfo = new PropAnnotationInfo.TableInfo(new String[0]);
        tableInfo.setHeaderProvider(new UnitHeaderProvider("Coordinates_X#"));
        configureTable(coordProp, tableInfo, coordSourceProp);
        coordSourceProp.registerProp("table", coordProp);
        Property coordVecProp = new VectorProp("coordvec", "Coordinates", defCoord, coordCheck);
        coordVecProp.annotate().markBuildDependent();
        coordVecProp.addSideEffect(this);
        coordSourceProp.registerProp("vector", coordVecProp);
        specifyProp.registerProp("coord", coordSourceProp);
    }

    private void addLengthProps(ChoiceProp specifyProp, PropCheck uc) {
        String defLengths = "1";
        String defLeft = "0";
        PropCheck lengthCheck = new CheckChain(new PropCheck[]{new NonNegativeCheck(), uc});
        Property leftProp = new DoubleProp("left", "Left_endpoint", defLeft, lengthCheck);
        leftProp.annotate().markBuildDependent();
        leftProp.addSideEffect(this);
        // The left endpoint sits directly under the "len" branch, next to the length source choice
        // registered below.
        specifyProp.registerProp("len", leftProp);
        ChoiceProp lenSourceProp = new ChoiceProp("lensource", "Length_source", "table", new String[]{"table", "vector"}, new String[]{"Table", "Vector"});
        VectorProp lenProp = new VectorProp("len", "Lengths", defLengths, lengthCheck);
        PropAnnotationInfo.TableInfo lenTableInfo = new PropAnnotationInfo.TableInfo(new String[0]);
        lenTableInfo.setHeaderProvider(new UnitHeaderProvider("Lengths_X#"));
        configureTable(lenProp, lenTableInfo, lenSourceProp);
        lenSourceProp.registerProp("table", lenProp);
        Property lenVecProp = new VectorProp("lenvec", "Lengths", defLengths, lengthCheck);
        lenVecProp.annotate().markBuildDependent();
        lenVecProp.addSideEffect(this);
        lenSourceProp.registerProp("vector", lenVecProp);
        specifyProp.registerProp("len", lenSourceProp);
    }

    private void configureTable(Property p, PropAnnotationInfo.TableInfo tableInfo, ChoiceProp sourceProp) {
        // Gives a single-column table that is editable, expandable, fixed at a height of 300, and
        // has add, remove, move, load and save buttons.
        tableInfo.setHeight(300);
        tableInfo.setEditableColumns(new boolean[]{true});
        tableInfo.showAddRemoveButtons();
        tableInfo.showMoveButtons();
        tableInfo.setExpandableColumns(new boolean[]{true});
        // Binds the table to the property set of the source choice that owns it.
        tableInfo.bindProperty(p, sourceProp.getPropSet());
        tableInfo.showLoadSaveButtons();
        p.annotate().setTableInfo(tableInfo).markBuildDependent();
        // The unit is shown in the column header instead
        p.annotate().unitInfo().setLabel("");
        // Lets activate mirror table edits into the matching vector property.
        p.addSideEffect(this);
    }

    /**
     * A property that is not valid is ignored, so invalid input is never copied into its twin. For
     * example, editing "coordvec" copies its strings to "coord" and sets "coordsource" to
     * "vector".
     */
    public void activate(Property p) {
        // Keeps the table and vector forms in sync without re-entering for the mirrored change
        if (this.activating || !p.isValid()) {
            return;
        }
        this.activating = true;
        try {
            String propName = p.getName();
            if (propName.equals("coord")) {
                this.feature.set("coordvec", this.feature.getStringArray("coord"));
                this.feature.set("coordsource", "table");
            } else if (propName.equals("coordvec")) {
                this.feature.set("coord", this.feature.getStringArray("coordvec"));
                this.feature.set("coordsource", "vector");
            } else if (propName.equals("len")) {
                this.feature.set("lenvec", this.feature.getStringArray("len"));
                this.feature.set("lensource", "table");
            } else if (propName.equals("lenvec")) {
                this.feature.set("len", this.feature.getStringArray("lenvec"));
                this.feature.set("lensource", "vector");
            }
        } finally {
            this.activating = false;
        }
    }

    public Geom doExecutePrimitive() {
        double[] coords = computeCoordinates();
        // Two values are needed to form at least one interval. An empty length list still yields
        // the single value left, which fails with the interval message rather than the points
        // message.
        if (coords.length < 2) {
            if (this.feature.getString("specify").equals("coord")) {
                throw new FlException("At_least_two_points_must_be_specified");
            }
            throw new FlException("At_least_one_interval_must_be_specified");
        }
        // Builds a 1D geometry from the computed vertex coordinates.
        return new Geom1(1, coords);
    }

    /**
     * The "specify" choice and the matching source choice decide which stored property is read.
     */
    private double[] computeCoordinates() {
        double[] result;
        if (this.feature.getString("specify").equals("coord")) {
            if (this.feature.getString("coordsource").equals("table")) {
                result = this.feature.getDoubleArray("coord");
            } else {
                result = this.feature.getDoubleArray("coordvec");
            }
        } else {
            double left = this.feature.getDouble("left");
            double[] len = null;
            if (this.feature.getString("lensource").equals("table")) {
                len = this.feature.getDoubleArray("len");
            } else {
                len = this.feature.getDoubleArray("lenvec");
            }
            // Accumulate the interval lengths starting at the left endpoint
            result = new double[len.length + 1];
            result[0] = left;
            for (int i = 0; i < len.length; i++) {
                result[i + 1] = result[i] + len[i];
            }
        }
        return result;
    }

    /**
     * The same association IDs are applied first in the manager's new version for this feature,
     * then in each predecessor's manager for the feature that corresponds to this one.
     */
    public int[][] createOutputAssoc(Geom[] geomOutput, int[][] imported, List<GeomFeatureList> predecessors) {
        assert geomOutput.length == 1;
        int[][] assocIds = buildOutputAssocIds(geomOutput);
        associateOutput(geomOutput, assocIds, this.geomSequence.geomManagerNative().getGeomManagerNewVersion(), this.feature);
        for (GeomFeatureList geomFeatureList : predecessors) {
            associateOutput(geomOutput, assocIds, geomFeatureList.getGeomManager(), geomFeatureList.getCorrespondingFeature(this.feature));
        }
        return assocIds;
    }

    @Override
    protected boolean storesImported(boolean forInputList) {
        // Returns true whatever forInputList is, so imported geometry is always stored for this
        // feature.
        return true;
    }

    /**
     * If the feature is null or has no imported geometry, this falls through to a plain
     * association with no extra data.
     */
    private void associateOutput(Geom[] geomOutput, int[][] assocIds, GeomManager gm, GeomFeature feature) {
        if (feature != null) {
            List imported = feature.getImportedGeom();
            if (imported.size() > 0) {
                Geom importedGeom = ((GeomObject) imported.get(0)).getGeom();
                GeomObjectList geomObjects = feature.getGeom();
                assert geomObjects.size() >= 1;
                // The first stored geometry object supplies the vertex association IDs, which are
                // matched against the first imported geometry.
                int[] vertId = geomObjects.get(0).getAssocID();
                gm.associateImported(geomOutput[0], importedGeom, assocIds[0], vertId);
                return;
            }
        }
        gm.associate(geomOutput, assocIds, new int[0][], 0);
    }

    private class UnitHeaderProvider implements PropAnnotationInfo.TableInfo.HeaderProvider {
        private final String prefix;

        public UnitHeaderProvider(String prefix) {
            this.prefix = prefix;
        }

        /**
         * The header is the prefix, followed by the length unit in parentheses when the sequence
         * exists and uses unit systems; otherwise the prefix stands alone. The result is always
         * one header for the single column.
         */
        public String[] getHeaders() {
            String unit = "";
            if (PrimInterval.this.geomSequence != null && PrimInterval.this.geomSequence.getUnitConverter().useUnitSystems()) {
                unit = "(" + PrimInterval.this.geomSequence.getLengthUnit() + ")";
            }
            return new String[]{this.prefix + unit};
        }
    }
}
