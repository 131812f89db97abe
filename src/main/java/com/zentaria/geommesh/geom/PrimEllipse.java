/*
 * Ellipse or elliptic sector primitive layered on PrimTopologicalCircle. createPropSet adds the
 * semiaxes and sector angle. doExecutePrimitive converts these, with position, base, rotation and
 * layers, into options for Geom2.createCircle. For the sketch, collectSnapshotData stores raw
 * values plus the factor sf that turns the sequence's angle unit into radians.
 * setCGHandlerProperties and serializeDrawEditData apply sf before handing angles on, and
 * updateFromCGHandler and deserializeDrawEditData divide by sf when writing angles back. The
 * draw-edit buffer stores the centre, so a corner-based position is shifted by the rotated
 * semiaxes in both directions.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativemph.geom.LayerOptions;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.FlNumberUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrimEllipse extends PrimTopologicalCircle {

    public PrimEllipse(String name) {
        super(name);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        final PropSet propSet = super.createPropSet(seqInfo);

        // Properties registered after this point fall under the "Size_and_shape" group.
        propSet.setCurrentGroupDescription("Size_and_shape");

        final CheckList semiaxesChecks = new CheckList();
        // Requires both components, named a-semiaxis and b-semiaxis, to be non-negative.
        semiaxesChecks.add(new RangeCheck(2, new String[]{"a-semiaxis", "b-semiaxis"}, new MinValueCheck(0.0)));
        semiaxesChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        final Property semiaxes = new VectorProp("semiaxes", "Semiaxes", "1 1", semiaxesChecks);
        // The constraint property covers the 2 semiaxis components, and the angle below gets a
        // single-component one.
        propSet.registerProp(createConstraintProp(semiaxes, 2, true));
        propSet.registerProp(semiaxes);

        // The default is a full turn in the sequence's angular unit, so a new ellipse is closed
        // rather than a sector.
        final String defaultAngle = seqInfo.angularUnit.equals("deg") ? "360" : "2*pi";
        final CheckList angleChecks = new CheckList();
        angleChecks.add(new MinValueCheck(0.0));
        angleChecks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), seqInfo.uAngleConv, feature));
        final Property angle = new DoubleProp("angle", "Sector_angle", defaultAngle, angleChecks);
        propSet.registerProp(createConstraintProp(angle, 1, true));
        propSet.registerProp(angle);

        return propSet;
    }

    @Override
    public Geom doExecutePrimitive() {
        // The geometric dimension (solid or curve) follows from the "type" string and the
        // sequence's space dimension.
        final int geomDim = GeomPrimFeature.TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());
        final double[] semiaxes = feature.getDoubleArray("semiaxes");
        final GeomBuildOptions opts = new GeomBuildOptions();
        opts.setValue("a", semiaxes[0]);
        opts.setValue("b", semiaxes[1]);
        // The angle is converted to radians and capped at a full turn: 400 degrees is about 6.98
        // rad and is cut to 2π.
        opts.setValue("angle", Math.min(geomSequence.getRadians(feature.getDouble("angle")), Math.PI * 2));
        opts.setParameter("base", feature.getString("base"));
        opts.setValue("pos", feature.getDoubleArray("pos"));
        opts.setValue("rot", getRotation(feature));
        // Uses the smaller semiaxis, since that is the thinnest extent of the ellipse.
        checkMinThickness(Math.min(semiaxes[0], semiaxes[1]));
        final LayerOptions layerInfo = new LayerOptions();
        layerInfo.layers = feature.getDoubleArray("layer");
        final Geom geom = Geom2.createCircle(geomDim, opts, layerInfo);
        // The layer result is read only after createCircle, which is what fills it.
        assocConfig = layerInfo.getLayerResult();
        return geom;
    }

    @Override
    public boolean scaleObjectsByTransformingProps(double[] scale, boolean isUniform, double[] originVector, boolean originSpecified) {
        // Only uniform scaling by a positive factor is handled here; non-uniform or non-positive
        // factors return false.
        if (isUniform && !(scale[0] <= 0.0)) {
            if (!originSpecified) {
                final double[] semiaxes = feature.getDoubleArray("semiaxes");
                for (int n = 0; n < semiaxes.length; ++n) {
                    // Each semiaxis expression is multiplied by scale[0] with no offset.
                    feature.setIndex("semiaxes", scaleExpression(feature.getString("semiaxes", n), semiaxes[n], scale[0], 0.0), n);
                }
                final int sdim = geomSequence.getSDim();
                for (int ind = 0; ind < sdim; ind++) {
                    // The offset originVector*(1 - s) holds the origin fixed under pos*s + offset.
                    // For pos 2, origin 1 and s 3 that gives 6 - 2 = 4, the same as 1 + 3*(2 - 1).
                    feature.setIndex("pos", scaleExpression(feature.getString("pos", ind), feature.getDouble("pos", ind), scale[ind], originVector[ind] * (1 - scale[ind])), ind);
                }
                final String[] layerArray = feature.getStringArray("layer");
                final double[] layerValues = feature.getDoubleArray("layer");
                if (layerArray.length > 0) {
                    for (int n = 0; n < layerArray.length; ++n) {
                        // Layer thicknesses scale by scale[0] like the semiaxes, and the array is
                        // written back only when it has entries.
                        layerArray[n] = scaleExpression(layerArray[n], layerValues[n], scale[0], 0.0);
                    }
                    feature.set("layer", layerArray);
                    return true;
                }
                return true;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isConstrainedProp(String name) {
        // Angle and rotation are treated as constrained properties alongside those reported by the
        // parent class.
        if ("angle".equals(name) || "rot".equals(name)) {
            return true;
        }
        return super.isConstrainedProp(name);
    }

    @Override
    public void collectSnapshotData(final SketchSnapshotData data) {
        // Without a sketch object, only the "dead" flag is stored, and setCGHandlerProperties and
        // serializeDrawEditData read nothing else.
        final boolean dead = !shouldHaveSketchObject();
        data.set("dead", dead);
        if (!dead) {
            data.set("type", feature.getString("type"));
            data.set("pos", feature.getDoubleArray("pos"));
            data.set("semiaxes", feature.getDoubleArray("semiaxes"));
            // This is the factor that turns one sequence angle unit into radians, the same
            // conversion doExecutePrimitive applies. Angles are stored in sequence units and
            // scaled by it later.
            data.set("sf", geomSequence.getRadians(1.0));
            data.set("angle", feature.getDouble("angle"));
            data.set("base", feature.getString("base"));
            data.set("rot", feature.getDouble("rot"));
            data.set("posConstr", getConstrFlags("pos"));
            data.set("semiaxesConstr", getConstrFlags("semiaxes"));
            data.set("angleConstr", getConstrFlag("angle"));
            data.set("rotConstr", getConstrFlag("rot"));
            // The label text is the two semiaxes formatted by formatSemiaxesText, which
            // setCGHandlerSymbolProperties shows.
            data.set("text", formatSemiaxesText());
        }
    }

    /**
     * Sets CGHandler properties for the object represented by a snapshot.
     *
     * @param cghandler the CGHandler to set properties on
     * @param data the data containing the properties
     * @param flag not used
     */
    public static void setCGHandlerProperties(CGHandler cghandler, final SketchSnapshotData data, boolean flag) {
        final GeomBuildOptions options = new GeomBuildOptions();
        final boolean dead = data.getBoolean("dead");
        options.setInt("dead", dead ? 1 : 0);
        if (!dead) {
            final double sf = data.getDouble("sf");
            options.setString("type", data.getString("type"));
            options.setDoubleArray("pos", data.getDoubleArray("pos"));
            options.setDoubleArray("semiaxes", data.getDoubleArray("semiaxes"));
            // Angle and rotation go to the CGHandler in radians, multiplied by the stored sf.
            options.setDouble("angle", data.getDouble("angle") * sf);
            options.setString("base", data.getString("base"));
            options.setDouble("rot", data.getDouble("rot") * sf);
            options.setIntArray("posConstr", data.getIntArray("posConstr"));
            options.setIntArray("semiaxesConstr", data.getIntArray("semiaxesConstr"));
            options.setInt("angleConstr", data.getInt("angleConstr"));
            options.setInt("rotConstr", data.getInt("rotConstr"));
        }
        cghandler.setProperties(data.getId(), options, data.getParentId());
    }

    /**
     * Updates this object with the properties read back from the CGHandler.
     *
     * @param cghandler the CGHandler to read properties from
     * @param dimensionsUpdateAlreadyExecuted only when true is anything updated
     * @param updateAutoConstraints not used
     * @param data stored data passed on with each updated property
     */
    @Override
    public void updateFromCGHandler(CGHandler cghandler, boolean dimensionsUpdateAlreadyExecuted, boolean updateAutoConstraints, SketchSnapshotData data) {
        // Nothing is read back unless the dimension update has run and the object has a sketch
        // object.
        if (dimensionsUpdateAlreadyExecuted && !isDead()) {
            final GeomBuildOptions geomBuildOptions = new GeomBuildOptions();
            cghandler.getProperties(feature.getId(), geomBuildOptions, this.getCGHParent());

            final double[] semiaxes = geomBuildOptions.getDoubleArray("semiaxes");
            // The larger semiaxis is passed as the size reference when comparing semiaxes and
            // position; the angles use 1/sf instead.
            final double scale = Math.max(semiaxes[0], semiaxes[1]);
            SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "semiaxes", semiaxes, data, scale);

            final double sf = geomSequence.getRadians(1.0);
            // Divides by sf to return from the handler's radians to the sequence's angle unit, the
            // reverse of setCGHandlerProperties.
            SketchPropUtil.setDoubleIfUnconstrained(feature, "angle", geomBuildOptions.getDouble("angle") / sf, data, 1 / sf);
            SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "pos", geomBuildOptions.getDoubleArray("pos"), data, scale);
            SketchPropUtil.setDoubleIfUnconstrained(feature, "rot", geomBuildOptions.getDouble("rot") / sf, data, 1 / sf);
        }
    }

    @Override
    protected double[] getSnapshotForFeature() {
        return feature.getDoubleArray("semiaxes");
    }

    private String formatSemiaxesText() {
        final double[] semiaxes = feature.getDoubleArray("semiaxes");
        // Each semiaxis is formatted with 3 as the digit argument, and the two are joined by a
        // comma.
        return FlNumberUtil.formatNumber(semiaxes[0], 3, true) + ", " + FlNumberUtil.formatNumber(semiaxes[1], 3, true);
    }

    /**
     * Sets CGHandler symbol properties for the object represented by a snapshot.
     *
     * @param cghandler the CGHandler to set properties on
     * @param data the data containing the properties
     * @param flag passed on to the CGHandler
     */
    public static void setCGHandlerSymbolProperties(CGHandler cghandler, SketchSnapshotData data, boolean flag) {
        if (!data.getBoolean("dead")) {
            final GeomBuildOptions options = new GeomBuildOptions();
            options.setString("text", data.getString("text"));
            cghandler.setSymbolProperties(data.getId(), options, flag);
        }
    }

    /**
     * Serializes the object to a free draw edit data byte buffer.
     *
     * @param data the snapshot data of the object
     * @return a free draw edit data byte buffer, or null for a dead object
     */
    public static byte[] serializeDrawEditData(SketchSnapshotData data) {
        if (data.getBoolean("dead")) {
            return null;
        }
        // For base "corner", pos is a corner of the bounding box, while the buffer carries the
        // centre.
        final boolean isCenteredAtCorner = data.getString("base").equals("corner");
        final double[] center = data.getDoubleArray("pos");
        final double[] semiaxes = data.getDoubleArray("semiaxes");
        final double sf = data.getDouble("sf");
        final double theta = data.getDouble("angle") * sf;
        final double rot = data.getDouble("rot") * sf;
        if (isCenteredAtCorner) {
            final double[] vec1 = new double[]{Math.cos(rot) * semiaxes[0], Math.sin(rot) * semiaxes[0]};
            final double[] vec2 = new double[]{-Math.sin(rot) * semiaxes[1], Math.cos(rot) * semiaxes[1]};
            // The centre is the corner plus the rotated a-axis and b-axis vectors. With rot 0,
            // semiaxes (2, 1) and pos (0, 0), the centre is (2, 1).
            center[0] += vec1[0] + vec2[0];
            center[1] += vec1[1] + vec2[1];
        }
        // 52 bytes is a 4-byte type id plus six 8-byte doubles (centre x, centre y, a, b, sector
        // angle, rotation), written little-endian.
        final ByteBuffer buffer = ByteBuffer.allocate(52);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(FreeDrawEditEnums.ELLIPSE.getTypeId());
        buffer.putDouble(center[0]);
        buffer.putDouble(center[1]);
        buffer.putDouble(semiaxes[0]);
        buffer.putDouble(semiaxes[1]);
        // Both angles are written in radians.
        buffer.putDouble(theta);
        buffer.putDouble(rot);
        return buffer.array();
    }

    /**
     * Sets properties of this object based on free draw edit data byte buffer.
     *
     * @param buffer a free draw edit data byte buffer
     */
    @Override
    public void deserializeDrawEditData(ByteBuffer buffer) {
        // Reads the six doubles in the order serializeDrawEditData writes them, so the buffer must
        // already be positioned past the leading type id.
        final double[] center = new double[]{buffer.getDouble(), buffer.getDouble()};
        final double[] semiaxes = new double[]{buffer.getDouble(), buffer.getDouble()};
        final double theta = buffer.getDouble();
        final double rot = buffer.getDouble();
        final boolean isCenteredAtCorner = feature.getString("base").equals("corner");
        if (isCenteredAtCorner) {
            final double[] vec1 = new double[]{Math.cos(rot) * semiaxes[0], Math.sin(rot) * semiaxes[0]};
            final double[] vec2 = new double[]{-Math.sin(rot) * semiaxes[1], Math.cos(rot) * semiaxes[1]};
            // This is the inverse of the shift in serializeDrawEditData and turns the centre back
            // into the corner position when base is "corner".
            center[0] -= vec1[0] + vec2[0];
            center[1] -= vec1[1] + vec2[1];
        }
        // As in updateFromCGHandler, the larger semiaxis is the size reference for semiaxes and
        // position, and angles are divided back into sequence units by sf.
        final double scale = Math.max(semiaxes[0], semiaxes[1]);
        setDoubleArrayIfChanged("semiaxes", semiaxes, scale);
        final double sf = geomSequence.getRadians(1.0);
        setDoubleIfChanged("angle", theta / sf, 1 / sf);
        setDoubleArrayIfChanged("pos", center, scale);
        setDoubleIfChanged("rot", rot / sf, 1 / sf);
    }

    @Override
    public boolean removeFeatureConstraint(int index) {
        // Only index 0 is handled; it switches off both semiaxis constraint flags, and any other
        // index returns false.
        if (index != 0) {
            return false;
        }
        feature.set("semiaxesconstr", new String[]{"off", "off"});
        return true;
    }
}
