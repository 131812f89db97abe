/*
 * Revolves input geometry around an axis, built on a work-plane operation. createPropSet builds
 * the editable settings for revolution angles and for a 2D or 3D axis. doExecute reads those
 * settings back from the feature and revolves each input object. The angles are converted to
 * radians, the chosen axis point and direction are packed into a two-column matrix, and both go
 * into one GeomBuildOptions that is reused for every object. Input comes either from faces or from
 * objects in a named work plane, and overlap flags returned by each revolve become warning
 * features. setRenderBounds sends the same axis data, in work-plane coordinates, to the preview.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleMatrixProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.MatrixSizeCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.RangeCheck;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;

public class Revolve extends WorkPlaneOperation {

    public Revolve(String fnm) {
        super(fnm);
    }

    /**
     * Starts from the work-plane base properties and adds an angle group and an axis group. Props
     * registered on a ChoiceProp under a value belong to that choice: start and end angles hang
     * off "specang", the keep-faces flag off "full", and the 2D and 3D axis pairs off "2d" and
     * "3d".
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet props = super.createPropSet(info);
        // The property default is "specang", while setGuiDefaults switches new GUI features to
        // "full".
        ChoiceProp angType = new ChoiceProp("angtype", "Type_of_specification", "specang", new String[]{"full", "specang"}, new String[]{"Full_revolution", "Angles"});
        angType.annotate().setWidgetType(IAnnotation.WidgetType.RADIO_BUTTONS);
        // One AngleSyncListener on this feature is attached to the angles vector, both single
        // angles and the keep-faces flag, so an edit to any of them goes through the same
        // listener.
        AngleSyncListener angleSync = new AngleSyncListener(this.feature);
        // Shared plane-angle unit check used by the angles vector and by both single angles.
        UnitCheck angleUnitCheck = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), info.uAngleConv, this.feature);
        CheckList anglesChecks = new CheckList();
        anglesChecks.add(new RangeCheck(1, 2, new NonNegativeCheck()));
        anglesChecks.add(angleUnitCheck);
        // Two-element angle vector with defaults 0 and 2*pi, registered directly in the set rather
        // than under a choice.
        VectorProp angles = new VectorProp("angles", "Angles", new String[]{"0", "2*pi"}, anglesChecks);
        angles.addSideEffect(angleSync);
        DoubleProp startAngle = new DoubleProp("angle1", "Start_angle", "0", angleUnitCheck);
        startAngle.getCheck().setAllowedValuesDependProps(new String[]{"angtype"});
        // Disabled when the feature is missing or its angle type is anything other than "specang";
        // the end angle below uses the same rule.
        startAngle.annotate().setDisableCondition(new PropAnnotationInfo.DisableCondition() {
            public boolean isDisabled() {
                return Revolve.this.feature != null && "specang".equals(Revolve.this.feature.getString("angtype")) ? false : true;
            }
        });
        // The end-angle default must describe a full turn in the sequence's angular unit: "360"
        // for deg and "2*pi" for rad; any other unit stops property creation with a runtime
        // exception.
        String endAngleDefault = "";
        if (info.angularUnit.equals("deg")) {
            endAngleDefault = "360";
        } else {
            if (!info.angularUnit.equals("rad")) {
                throw new RuntimeException("Internal geometry unit error.");
            }
            endAngleDefault = "2*pi";
        }
        DoubleProp endAngle = new DoubleProp("angle2", "End_angle", endAngleDefault, angleUnitCheck);
        endAngle.getCheck().setAllowedValuesDependProps(new String[]{"angtype"});
        endAngle.annotate().setDisableCondition(new PropAnnotationInfo.DisableCondition() {
            public boolean isDisabled() {
                return Revolve.this.feature != null && "specang".equals(Revolve.this.feature.getString("angtype")) ? false : true;
            }
        });
        startAngle.addSideEffect(angleSync);
        endAngle.addSideEffect(angleSync);
        angType.registerProp("specang", startAngle);
        angType.registerProp("specang", endAngle);
        // Keep-faces flag, default true; unlike the angles, it is enabled only while the angle
        // type is "full".
        BooleanProp origFaces = new BooleanProp("origfaces", "Keep_original_faces", true, false);
        origFaces.addSideEffect(angleSync);
        origFaces.getCheck().setAllowedValuesDependProps(new String[]{"angtype"});
        origFaces.annotate().setDisableCondition(new PropAnnotationInfo.DisableCondition() {
            public boolean isDisabled() {
                return Revolve.this.feature != null && "full".equals(Revolve.this.feature.getString("angtype")) ? false : true;
            }
        });
        angType.registerProp("full", origFaces);
        // Each setCurrentGroupDescription call comes before the props meant for that group, so
        // angles and angtype precede the axis group.
        props.setCurrentGroupDescription("Revolution_angles");
        props.registerProp(angles);
        props.registerProp(angType);
        props.setCurrentGroupDescription("Revolution_axis");
        ChoiceProp axisType = new ChoiceProp("axistype", "Axis_type", "2d", new String[]{"2d", "3d"}, new String[]{"2D", "3D"});
        // The 2D direction and point are labelled with the first two work-plane coordinate names,
        // and each is checked as a two-component vector.
        String[] axisCoordNames = new String[]{this.getWpCoordName(0), this.getWpCoordName(1)};
        RangeCheck axisCheck = new RangeCheck(2, axisCoordNames, new NonNegativeCheck());
        VectorProp axis = new VectorProp("axis", "Direction_of_revolution_axis", new String[]{"0", "1"}, axisCheck);
        // RevAxisSync is attached to the 2D direction, the 2D point and the hidden revaxis matrix,
        // but not to the 3D pair.
        RevAxisSync revAxisSync = new RevAxisSync(this.feature);
        axis.addSideEffect(revAxisSync);
        axis.annotate().setTitle("Direction_of_revolution_axis");
        String[] posCoordNames = new String[]{this.getWpCoordName(0), this.getWpCoordName(1)};
        CheckList posChecks = new CheckList();
        posChecks.add(new RangeCheck(2, posCoordNames, new NonNegativeCheck()));
        posChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
        VectorProp pos = new VectorProp("pos", "Point_on_the_revolution_axis", new String[]{"0", "0"}, posChecks);
        pos.addSideEffect(revAxisSync);
        pos.annotate().setTitle("Point_on_the_revolution_axis");
        // Hidden 2x2 matrix with the same column layout doExecute builds: column 0 is the point
        // and column 1 the direction. The default {{0,0},{0,1}} is therefore point (0,0) with
        // direction (0,1), matching the 2D defaults above.
        DoubleMatrixProp revAxis = new DoubleMatrixProp("revaxis", "Revolution_axis", new String[][]{{"0", "0"}, {"0", "1"}}, new CheckChain(new PropCheck[]{new MatrixSizeCheck(2, 2), new NonNegativeCheck()}));
        revAxis.addSideEffect(revAxisSync);
        revAxis.annotate().setHidden();
        // One dynamic three-coordinate check serves both axis3 and pos3; its allowed values depend
        // on the workplanesrc and workplane props.
        DynamicCoordProp coordCheck3 = new DynamicCoordProp(3, this.getDynamicCoordNames(), new NonNegativeCheck());
        coordCheck3.setAllowedValuesDependProps(new String[]{"workplanesrc", "workplane"});
        VectorProp axis3 = new VectorProp("axis3", "Direction_of_revolution_axis", new String[]{"0", "1", "0"}, coordCheck3);
        axis3.annotate().setTitle("Direction_of_revolution_axis");
        CheckList pos3Checks = new CheckList();
        pos3Checks.add(coordCheck3);
        pos3Checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
        VectorProp pos3 = new VectorProp("pos3", "Point_on_the_revolution_axis", new String[]{"0", "0", "0"}, pos3Checks);
        pos3.annotate().setTitle("Point_on_the_revolution_axis");
        axisType.registerProp("2d", pos);
        axisType.registerProp("2d", axis);
        axisType.registerProp("3d", pos3);
        axisType.registerProp("3d", axis3);
        // Only axistype and revaxis are registered on the set directly; the four axis vectors are
        // registered only under the axistype choices.
        props.registerProp(axisType);
        props.registerProp(revAxis);
        return props;
    }

    @Override
    public String[] getInputPropNames() {
        return this.getInputPropNamesUsedInExecute();
    }

    @Override
    protected Geom[] doExecute(Geom[] objs, ArrayList<String> objNames, ArrayList<Integer> indices, ArrayList<String> extraNames) {
        GeomBuildOptions options = new GeomBuildOptions();
        // Names handed to propSet.toProp below; origfaces joins the list only in the angle case.
        ArrayList propNames = new ArrayList();
        propNames.add("workplane");
        propNames.add("revolvefrom");
        propNames.add("input");
        propNames.add("inputface");
        propNames.add("inputhandling");
        propNames.add("axistype");
        propNames.add("axis");
        propNames.add("axis3");
        propNames.add("pos");
        propNames.add("pos3");
        propNames.add("angle1");
        propNames.add("angle2");
        propNames.add("angles");
        propNames.add("angtype");
        // Input handling is copied as a raw option value, in addition to appearing in the name
        // list.
        options.setValue("inputhandling", this.feature.getString("inputhandling"));
        String angType = this.feature.getString("angtype");
        // Full revolution unless explicit angles are given
        double startAngle = 0.0D;
        // 6.283185307179586 is 2π, so the default pair (0, 2π) is one full turn in radians.
        double endAngle = 6.283185307179586D;
        if (angType.equals("specang")) {
            // Stored angles are in the sequence's angular unit and go through
            // geomSequence.getRadians, so both ends end up in the same radian form as the
            // full-turn default.
            startAngle = this.geomSequence.getRadians(this.feature.getDouble("angle1"));
            endAngle = this.geomSequence.getRadians(this.feature.getDouble("angle2"));
            propNames.add("origfaces");
            // In the angle case, origfaces is also set to 1 directly in the options.
            options.setInt("origfaces", 1);
        }

        this.propSet.toProp(options, propNames);
        // Set after toProp, which also received the name "angles", so this radian pair is the last
        // value written under that key.
        options.setDoubleArray("angles", new double[]{startAngle, endAngle});
        double[][] revAxis;
        // Any axis type other than "2d" takes the 3D branch.
        if (!"2d".equals(this.feature.getString("axistype"))) {
            double[] axis = this.feature.getDoubleArray("axis3");
            double[] pos = this.feature.getDoubleArray("pos3");
            // Three rows by two columns: row i holds coordinate i, with column 0 the point and
            // column 1 the direction; this reads three entries from each of axis3 and pos3.
            revAxis = new double[3][2];

            for (int i = 0; i < 3; ++i) {
                revAxis[i][0] = pos[i];
                revAxis[i][1] = axis[i];
            }
        } else {
            double[] axis = this.feature.getDoubleArray("axis");
            double[] pos = this.feature.getDoubleArray("pos");
            // The 2D case uses the same column layout in two rows; for example, pos (1,2) and axis
            // (0,1) give {{1,0},{2,1}}.
            revAxis = new double[2][2];
            revAxis[0][0] = pos[0];
            revAxis[1][0] = pos[1];
            revAxis[0][1] = axis[0];
            revAxis[1][1] = axis[1];
        }

        options.setDoubleMatrix("revaxis", revAxis);
        String warningTag;
        // "faces" revolves faces of the inputs; any other value revolves objects that lie in the
        // named work plane.
        if (this.feature.getString("revolvefrom").equals("faces")) {
            int[][] faces;
            if (objs.length > 0) {
                // One empty face row per object is passed, with the options, to
                // checkInputsInWorkPlane before the loop uses faces[i] as that object's face list.
                faces = new int[objs.length][0];
                this.checkInputsInWorkPlane(objs, objNames, faces, options);

                for (int i = 0; i < objs.length; ++i) {
                    // The shared options carry a different face list for each object, so the list
                    // must be set inside the loop before each call.
                    options.setIntArray("faces", faces[i]);
                    // A fresh result per object, so a warning flag from one object is never read
                    // for the next.
                    GeomBuildOptions result = new GeomBuildOptions();
                    objs[i]= ((Geom3) objs[i]).revolveFaces(options, result);
                    // warningoverlap 1 means the output may overlap, and 2 means it does. Each
                    // flagged object adds its own warning under a new unique tag, so several
                    // objects can produce several warnings.
                    if (result.getInt("warningoverlap") == 1) {
                        warningTag = this.feature.problem().uniquetag("warning");
                        GeomProblemFeature warning = (GeomProblemFeature) this.feature.problem().create(warningTag, "GeomWarning");
                        warning.set("message", "Output_may_contain_overlapping_entities");
                    }

                    if (result.getInt("warningoverlap") == 2) {
                        warningTag = this.feature.problem().uniquetag("warning");
                        GeomProblemFeature warning = (GeomProblemFeature) this.feature.problem().create(warningTag, "GeomWarning");
                        warning.set("message", "Output_contains_overlapping_entities");
                    }
                }

                return objs;
            }
        } else {
            // checkObjectsInWorkPlane runs before the work plane's matrix is read and passed on
            // under "wrkpln".
            String workPlaneTag = this.feature.getString("workplane");
            this.checkObjectsInWorkPlane(objNames, workPlaneTag);
            // The referenced feature's operation is cast to WorkPlane, so the tag must name a
            // feature whose operation is a WorkPlane, or the cast throws ClassCastException.
            WorkPlane workPlane = (WorkPlane) this.geomSequence.feature(workPlaneTag).getOperation();
            options.setDoubleMatrix("wrkpln", workPlane.getWorkPlaneMatrix());

            for (int i = 0; i < objs.length; ++i) {
                GeomBuildOptions result = new GeomBuildOptions();
                objs[i]= ((Geom3) objs[i]).revolve(options, result);
                if (result.getInt("warningoverlap") == 1) {
                    warningTag = this.feature.problem().uniquetag("warning");
                    GeomProblemFeature warning = (GeomProblemFeature) this.feature.problem().create(warningTag, "GeomWarning");
                    warning.set("message", "Output_may_contain_overlapping_entities");
                }

                if (result.getInt("warningoverlap") == 2) {
                    warningTag = this.feature.problem().uniquetag("warning");
                    GeomProblemFeature warning = (GeomProblemFeature) this.feature.problem().create(warningTag, "GeomWarning");
                    warning.set("message", "Output_contains_overlapping_entities");
                }
            }

            return objs;
        }

        // Reached only from the faces branch when there are no objects; the empty array is
        // returned unchanged.
        return objs;
    }

    @Override
    protected String getWorkPlanePropName() {
        return "revolvefrom";
    }

    @Override
    protected String getDisplayPropName() {
        return "Revolve_from";
    }

    @Override
    public String getFocusSelection(String tag) {
        // The tag argument is not used; focus always goes to the first input prop name used in
        // execution.
        return this.getInputPropNamesUsedInExecute()[0];
    }

    @Override
    public void setGuiDefaults() {
        // New GUI features start as a full revolution, overriding the "specang" property default.
        this.feature.set("angtype", "full");
    }

    @Override
    public String[] getPropsAffectingRenderWorkPlane() {
        // A change to any of these props changes the revolve preview drawn on the work plane.
        return new String[]{"revolvefrom", "workplane", "inputface", "input", "axistype", "pos", "pos3", "axis", "axis3"};
    }

    @Override
    protected void setRenderBounds(RenderWorkPlane plane, float[] bounds) {
        float[] data;
        if (!"2d".equals(this.feature.getString("axistype"))) {
            double[] pos = this.feature.getDoubleArray("pos3");
            double[] axis = this.feature.getDoubleArray("axis3");
            // The defining points are read as columns: column 0 is the origin, and columns 1 and 2
            // are points along the plane's x and y.
            double[][] points = plane.getDefiningPoints();
            double[] origin = new double[]{points[0][0], points[1][0], points[2][0]};
            double[] xDir = new double[]{points[0][1], points[1][1], points[2][1]};
            double[] yDir = new double[]{points[0][2], points[1][2], points[2][2]};

            // Subtracting the origin turns the two defining points into direction vectors from it.
            int i;
            for (i = 0; i < 3; ++i) {
                xDir[i] -= origin[i];
                yDir[i] -= origin[i];
            }

            // Express the axis point and direction in the work plane's local frame
            double[] xAxis = xDir;
            ArrayUtil.normalize(xAxis);
            // yAxis is rebuilt as normal × xAxis, which gives a right-handed frame that is
            // orthogonal even when yDir is not at a right angle to xDir.
            double[] normal = ArrayUtil.cross(xAxis, yDir);
            ArrayUtil.normalize(normal);
            double[] yAxis = ArrayUtil.cross(normal, xAxis);
            // Only the point is shifted by the origin; the direction is projected unshifted.
            // Example: origin (1,1,0), x point (2,1,0) and y point (1,2,0) give axes (1,0,0),
            // (0,1,0) and (0,0,1). Then pos (3,4,5) becomes (2,3,5), while direction (0,0,1) stays
            // (0,0,1).
            double[] relPos = new double[]{pos[0] - origin[0], pos[1] - origin[1], pos[2] - origin[2]};
            double posX = ArrayUtil.dot(relPos, xAxis);
            double posY = ArrayUtil.dot(relPos, yAxis);
            double posZ = ArrayUtil.dot(relPos, normal);
            double axisX = ArrayUtil.dot(axis, xAxis);
            double axisY = ArrayUtil.dot(axis, yAxis);
            double axisZ = ArrayUtil.dot(axis, normal);
            data = new float[]{(float) posX, (float) posY, (float) posZ, (float) axisX, (float) axisY, (float) axisZ, bounds[0], bounds[1], bounds[2], bounds[3]};
        } else {
            double[] pos = this.feature.getDoubleArray("pos");
            double[] axis = this.feature.getDoubleArray("axis");
            // In the 2D case, pos and axis are already work-plane coordinates, so they pass
            // through with zero z components.
            data = new float[]{(float) pos[0], (float) pos[1], 0.0F, (float) axis[0], (float) axis[1], 0.0F, bounds[0], bounds[1], bounds[2], bounds[3]};
        }

        plane.setRenderOperation(RenderWorkPlane.WorkPlaneRenderOperation.REVOLVE, data);
    }
}
