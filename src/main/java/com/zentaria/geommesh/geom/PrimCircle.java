/*
 * Describes a circle or circular-sector primitive and moves its values between the feature, a
 * SketchSnapshotData record, a CGHandler and a compact byte buffer. createPropSet registers the
 * radius, sector angle and two symbol-placement values, and doExecutePrimitive passes the current
 * values to Geom2.createCircle, with the radius used for both semiaxes. Angles stay on the feature
 * in the sequence's angular unit. collectSnapshotData stores the factor
 * geomSequence.getRadians(1.0) as "sf", so the static methods, which see only the snapshot,
 * multiply angles by it, and the update methods divide by it to convert back. The static setters
 * and serializeDrawEditData read only keys that collectSnapshotData writes, so collection must
 * come first.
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
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.methods.FlNumberUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PrimCircle extends PrimTopologicalCircle {

    public PrimCircle(String name) {
        super(name);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        final PropSet propSet = super.createPropSet(seqInfo);

        propSet.setCurrentGroupDescription("Size_and_shape");

        final CheckList radiusChecks = new CheckList();
        // The radius must be at least 0 and have length units; its default is 1.0.
        radiusChecks.add(new MinValueCheck(0.0));
        radiusChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), seqInfo.uConv, feature));
        final Property r = new DoubleProp("r", "Radius", 1.0, radiusChecks);
        r.annotate().sizeProperty();
        // The property that createConstraintProp builds from r is registered just ahead of r
        // itself; the sector angle below follows the same pattern.
        propSet.registerProp(createConstraintProp(r, 1, true));
        propSet.registerProp(r);

        // The default sector angle is a full turn in the sequence's unit: "360" when the unit is
        // "deg", otherwise the expression "2*pi" for any other unit.
        final String defaultAngle = seqInfo.angularUnit.equals("deg") ? "360" : "2*pi";
        final CheckList angleChecks = new CheckList();
        angleChecks.add(new MinValueCheck(0.0));
        angleChecks.add(new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), seqInfo.uAngleConv, feature));
        final Property angle = new DoubleProp("angle", "Sector_angle", defaultAngle, angleChecks);
        propSet.registerProp(createConstraintProp(angle, 1, true));
        propSet.registerProp(angle);

        // labelradius and arrowangdispl are internal symbol properties. They only pass through the
        // snapshot to setCGHandlerSymbolProperties and come back through
        // updateSymbolPropertiesFromCGHandler.
        final Property labelRadius = new DoubleProp("labelradius", "Relative radius for position of symbol along arrow", 0.5);
        labelRadius.annotate().internal().symbolProperty();
        propSet.registerProp(labelRadius);
        final Property arrowAngularDisplacement = new DoubleProp("arrowangdispl", "Angular displacement of arrow relative to middle of edge", 0.0);
        arrowAngularDisplacement.annotate().internal().symbolProperty();
        propSet.registerProp(arrowAngularDisplacement);

        return propSet;
    }

    @Override
    public Geom doExecutePrimitive() {
        // The output dimension is looked up from the "type" string together with the sequence's
        // space dimension.
        final int geomDim = GeomPrimFeature.TYPE.getDimensionForName(feature.getString("type"), geomSequence.getSDim());
        final GeomBuildOptions opts = new GeomBuildOptions();
        // Both semiaxis options "a" and "b" receive the same radius, which is what keeps the shape
        // circular.
        opts.setValue("a", feature.getDouble("r"));
        opts.setValue("b", feature.getDouble("r"));
        // The stored angle is converted to radians and capped at 2π. For example, if getRadians
        // returns 7.0, then 6.283 is passed instead, so a value above a full turn is built as a
        // full turn.
        opts.setValue("angle", Math.min(geomSequence.getRadians(feature.getDouble("angle")), Math.PI * 2));
        opts.setParameter("base", feature.getString("base"));
        opts.setValue("pos", feature.getDoubleArray("pos"));
        opts.setValue("rot", getRotation(feature));
        // The radius is checked against the minimum thickness before anything is built.
        checkMinThickness(feature.getDouble("r"));
        final LayerOptions layerInfo = new LayerOptions();
        layerInfo.layers = feature.getDoubleArray("layer");
        // createCircle receives layerInfo, and only after this call is getLayerResult read into
        // assocConfig. Reversing that order would store a result before the build ran.
        final Geom geom = Geom2.createCircle(geomDim, opts, layerInfo);
        assocConfig = layerInfo.getLayerResult();
        return geom;
    }

    @Override
    public boolean scaleObjectsByTransformingProps(double[] scale, boolean isUniform, double[] originVector, boolean originSpecified) {
        // Only a uniform scale with scale[0] above zero is handled here; the negated comparison
        // also sends a NaN scale to the false return. Non-uniform scales return false.
        if (isUniform && !(scale[0] <= 0.0)) {
            if (!originSpecified) {
                // The radius expression is scaled by scale[0] with no offset.
                feature.set("r", scaleExpression(feature.getString("r"), feature.getDouble("r"), scale[0], 0.0));
                final int sdim = geomSequence.getSDim();
                for (int ind = 0; ind < sdim; ind++) {
                    // Each position component gets its own scale with offset
                    // originVector[ind]*(1-scale[ind]). If scaleExpression forms
                    // value*scale+offset, then position 3 with origin 1 and scale 2 becomes 3*2 +
                    // 1*(1-2) = 5, which is scaling about the origin.
                    feature.setIndex("pos", scaleExpression(feature.getString("pos", ind), feature.getDouble("pos", ind), scale[ind], originVector[ind] * (1 - scale[ind])), ind);
                }
                // Layer thicknesses are rewritten as scaled expressions in the string array and
                // stored back. An empty layer array leaves "layer" untouched, and both paths
                // return true.
                final String[] layerArray = feature.getStringArray("layer");
                final double[] layerValues = feature.getDoubleArray("layer");
                if (layerArray.length > 0) {
                    for (int n = 0; n < layerArray.length; ++n) {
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
        // angle and rot always count as constrained, in addition to whatever the superclass
        // reports.
        if ("angle".equals(name) || "rot".equals(name)) {
            return true;
        }
        return super.isConstrainedProp(name);
    }

    @Override
    public void collectSnapshotData(final SketchSnapshotData data) {
        // A dead object records only the "dead" flag. Every reader of the snapshot checks that
        // flag before reading any other key.
        final boolean dead = isDead();
        data.set("dead", dead);
        if (!dead) {
            data.set("type", feature.getString("type"));
            data.set("pos", feature.getDoubleArray("pos"));
            data.set("r", feature.getDouble("r"));
            // "sf" is the only conversion factor the static methods get for angle and rot, since
            // they have no geomSequence.
            data.set("sf", geomSequence.getRadians(1.0));
            data.set("angle", feature.getDouble("angle"));
            data.set("base", feature.getString("base"));
            data.set("rot", feature.getDouble("rot"));
            data.set("posConstr", getConstrFlags("pos"));
            data.set("rConstr", getConstrFlag("r"));
            data.set("angleConstr", getConstrFlag("angle"));
            data.set("rotConstr", getConstrFlag("rot"));
            data.set("labelradius", feature.getDouble("labelradius"));
            data.set("arrowangdispl", feature.getDouble("arrowangdispl"));
            // The symbol text is the radius as formatted by formatRadiusText.
            data.set("text", formatRadiusText());
        }
    }

    /**
     * Sets CGHandler properties for the object represented by a snapshot.
     *
     * @param cghandler the CGHandler to set properties on
     * @param data the data containing the properties
     * @param keepProjectedFaceReferences not used
     */
    public static void setCGHandlerProperties(CGHandler cghandler,
            final SketchSnapshotData data,
            boolean keepProjectedFaceReferences) {
        final GeomBuildOptions options = new GeomBuildOptions();
        final boolean dead = data.getBoolean("dead");
        // The dead flag is sent as an int. setProperties below is called even for a dead object,
        // which then carries only this flag.
        options.setInt("dead", dead ? 1 : 0);
        if (!dead) {
            options.setString("type", data.getString("type"));
            options.setValue("pos", data.getDoubleArray("pos"));
            // The radius goes out unchanged, while angle and rot are multiplied by the stored
            // "sf".
            options.setParameter("r", data.getDouble("r"));
            final double sf = data.getDouble("sf");
            options.setParameter("angle", data.getDouble("angle") * sf);
            options.setString("base", data.getString("base"));
            options.setParameter("rot", data.getDouble("rot") * sf);
            options.setIntArray("posConstr", data.getIntArray("posConstr"));
            options.setInt("rConstr", data.getInt("rConstr"));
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
        // Nothing is read back unless dimensionsUpdateAlreadyExecuted is true and the object is
        // alive.
        if (dimensionsUpdateAlreadyExecuted && !isDead()) {
            final GeomBuildOptions geomBuildOptions = new GeomBuildOptions();
            cghandler.getProperties(feature.getId(), geomBuildOptions, this.getCGHParent());

            // The radius is read first because it is also passed as the last argument when "pos"
            // is updated. Lengths pass the radius and angles pass 1/sf, the same pairing
            // deserializeDrawEditData uses.
            final double radius = geomBuildOptions.getDouble("r");
            SketchPropUtil.setDoubleIfUnconstrained(feature, "r", radius, data, radius);

            final double sf = geomSequence.getRadians(1.0);
            // Angles from the handler are divided by sf to return them to the sequence's unit,
            // which reverses the multiplication in setCGHandlerProperties.
            SketchPropUtil.setDoubleIfUnconstrained(feature, "angle", geomBuildOptions.getDouble("angle") / sf, data, 1 / sf);
            SketchPropUtil.setDoubleArrayIfUnconstrained(feature, "pos", geomBuildOptions.getDoubleArray("pos"), data, radius);
            SketchPropUtil.setDoubleIfUnconstrained(feature, "rot", geomBuildOptions.getDouble("rot") / sf, data, 1 / sf);
        }
    }

    @Override
    protected double[] getSnapshotForFeature() {
        // Returns the radius twice, one value for each of the equal semiaxes used in
        // doExecutePrimitive.
        final double r = feature.getDouble("r");
        return new double[]{r, r};
    }

    private String formatRadiusText() {
        return FlNumberUtil.formatNumber(feature.getDouble("r"), 3, true);
    }

    /**
     * Sets CGHandler symbol properties for the object represented by a
     * snapshot.
     *
     * @param cghandler the CGHandler to set properties on
     * @param data the data containing the properties
     * @param geomIsSpecifiedInPhysicalGeometryFunc passed on to the CGHandler
     */
    public static void setCGHandlerSymbolProperties(CGHandler cghandler, SketchSnapshotData data, boolean geomIsSpecifiedInPhysicalGeometryFunc) {
        // A dead object sends no symbol properties at all.
        if (!data.getBoolean("dead")) {
            final GeomBuildOptions options = new GeomBuildOptions();
            options.setValue("labelradius", data.getDouble("labelradius"));
            options.setValue("arrowangdispl", data.getDouble("arrowangdispl"));
            options.setParameter("text", data.getString("text"));
            cghandler.setSymbolProperties(data.getId(), options, geomIsSpecifiedInPhysicalGeometryFunc);
        }
    }

    /**
     * Updates the symbol properties of this object from the CGHandler.
     *
     * @param cghandler the CGHandler to read symbol properties from
     * @param data stored data passed on with each updated property
     */
    @Override
    public void updateSymbolPropertiesFromCGHandler(CGHandler cghandler, SketchSnapshotData data) {
        if (!isDead()) {
            final GeomBuildOptions geomBuildOptions = new GeomBuildOptions();
            // Values are written only when getSymbolProperties returns true. Plain setDouble is
            // used with factor 1.0 because these two values are never checked against constraints
            // here.
            if (cghandler.getSymbolProperties(feature.getId(), geomBuildOptions)) {
                SketchPropUtil.setDouble(feature, "labelradius", geomBuildOptions.getDouble("labelradius"), data, 1.0);
                SketchPropUtil.setDouble(feature, "arrowangdispl", geomBuildOptions.getDouble("arrowangdispl"), data, 1.0);
            }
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
        // With base "corner", the stored position is offset from the centre by the rotated vector
        // (r, r), so that offset is added here. For rot 0, r 2 and pos (1, 1), the centre is (3,
        // 3).
        final boolean isCenteredAtCorner = data.getString("base").equals("corner");
        final double[] center = data.getDoubleArray("pos");
        final double radius = data.getDouble("r");
        final double sf = data.getDouble("sf");
        // theta and rot are written to the buffer already multiplied by sf.
        final double theta = data.getDouble("angle") * sf;
        final double rot = data.getDouble("rot") * sf;
        if (isCenteredAtCorner) {
            final double[] vec1 = new double[]{Math.cos(rot) * radius, Math.sin(rot) * radius};
            final double[] vec2 = new double[]{-Math.sin(rot) * radius, Math.cos(rot) * radius};
            center[0] += vec1[0] + vec2[0];
            center[1] += vec1[1] + vec2[1];
        }
        // 44 bytes hold a 4-byte type id followed by five 8-byte doubles: the centre x and y, the
        // radius, theta and rot, in little-endian order.
        final ByteBuffer buffer = ByteBuffer.allocate(44);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(FreeDrawEditEnums.CIRCLE.getTypeId());
        buffer.putDouble(center[0]);
        buffer.putDouble(center[1]);
        buffer.putDouble(radius);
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
        // Reading starts with the centre, so the caller must already have moved the buffer past
        // the type id that serializeDrawEditData writes. The fields are read in the same order
        // they are written.
        final double[] center = new double[]{buffer.getDouble(), buffer.getDouble()};
        final double radius = buffer.getDouble();
        final double theta = buffer.getDouble();
        final double rot = buffer.getDouble();
        final boolean isCenteredAtCorner = feature.getString("base").equals("corner");
        // The corner offset is subtracted using the feature's current base. For centre (3, 3), r 2
        // and rot 0 this gives pos (1, 1), which reverses the serialize example.
        if (isCenteredAtCorner) {
            final double[] vec1 = new double[]{Math.cos(rot) * radius, Math.sin(rot) * radius};
            final double[] vec2 = new double[]{-Math.sin(rot) * radius, Math.cos(rot) * radius};
            center[0] -= vec1[0] + vec2[0];
            center[1] -= vec1[1] + vec2[1];
        }
        setDoubleIfChanged("r", radius, radius);
        final double sf = geomSequence.getRadians(1.0);
        // The angles are divided by the current sf to return them to the sequence's unit before
        // they are stored.
        setDoubleIfChanged("angle", theta / sf, 1 / sf);
        setDoubleArrayIfChanged("pos", center, radius);
        setDoubleIfChanged("rot", rot / sf, 1 / sf);
    }

    @Override
    public boolean removeFeatureConstraint(int index) {
        // Only constraint index 0 is accepted; it clears the "rconstr" flag, and any other index
        // returns false.
        if (index != 0) {
            return false;
        }
        feature.set("rconstr", false);
        return true;
    }
}
