/*
 * Builds the property blocks that geometry selection operations present: entity level choices,
 * input selection lists, shape parameters for ball, box, cylinder and disk selections, positions,
 * an axis, an output condition, cumulative-selection output and colors. Each nested block's
 * collectProps creates typed properties with unit and range checks and registers them on the given
 * PropSet. Hidden on/off or choice properties act as switches, and the properties registered under
 * one of their values are grouped with that value. Several blocks implement SideEffect and attach
 * themselves to a property, so a value change rewrites those hidden switches in the operation's
 * own property set. Many blocks accept a null feature and then fall back to fixed defaults.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.props.AxisPropBuilder;
import com.zentaria.core.props.OperationPropBlock;
import com.zentaria.core.props.SequenceUnitCheck;
import com.zentaria.core.selection.AllowedLevels;
import com.zentaria.core.selection.SelectionBuilder;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IGeomOperation.SequenceInfo;
import com.zentaria.model.operations.IPropBlock;
import com.zentaria.model.operations.IPropBlock.IOperationInformation;
import com.zentaria.model.operations.ReferenceArrayProperty;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.properties.CumulativeSelectionReferenceCheck;
import com.zentaria.model.properties.PropBlock;
import com.zentaria.model.savepoint.interfaces.IGeomSequence;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IAnnotation.WidgetSize;
import com.zentaria.nativeutil.properties.IAnnotation.WidgetType;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.IntChoiceProp;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo.DescriptionProvider;
import com.zentaria.nativeutil.properties.PropAnnotationInfo.ListBoxType;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.EntityNames;

import java.util.Locale;

/**
 * Class allowing to build property set for input and modified entity selections
 */
public class GeomSelectionBuilder
{
    /** Default angular tolerance, in degrees */
    public static final double DEFAULT_ANGLE_TOLERANCE = 5.0;

    /**
     * Only static helpers and nested blocks are used, so no instance is ever created.
     */
    private GeomSelectionBuilder() {}

    /** @return Internal unit converter, required frequently by selection property blocks */
    private static IUnitConverter getUnitConverter(SequenceInfo seqInfo)
    {
        // Without sequence info the result is null, and the length UnitCheck built from it
        // receives a null converter.
        return seqInfo != null ? seqInfo.uConv : null;
    }


    /**
     * Wraps the feature in a CoordStringProp with an empty second argument; AxisProps and
     * PositionProps use the result as their coordinate source.
     */
    protected static CoordStringProp createFeatureProps(PropFeature feat)
    {
        return new CoordStringProp(feat, "");
    }

    /**
     * Creates level choice property and appends it to the property set. In case of given feature (!= null),
     *  the allowed levels are taken from the feature's selection operation.
     * @param propSet the property set
     * @param feature the feature
     * @param showExt option passed to the selection options
     * @param showDim uses "Geometric_entity_level" instead of "Level" as description
     * @param isSelection option passed to the selection options
     * @return the level property
     */
    private static IntChoiceProp addLevelProp(PropSet propSet, GeomFeature feature,
                                                    boolean showExt, boolean showDim, boolean isSelection) {
        // The feature's operation is cast to GeomSequenceSelection, so a feature whose operation
        // has another type throws ClassCastException here; with a null feature no options exist.
        AllowedLevels opts =
                feature!=null ? new GeomSelectionOptions((GeomSequenceSelection)feature.getOperation(),
                        showExt, isSelection) : null;
        String propDescr = showDim ? "Geometric_entity_level" : "Level";
        IntChoiceProp levelProp;

        // With options the default is the highest allowed level, e.g. allowed levels {0, 1, 2}
        // give default 2, and only this branch marks the property visible; without options the
        // default is a fixed 0 and no allowed values are attached.
        if (opts!=null) {
            levelProp = new IntChoiceProp("entitydim", propDescr,
                    ArrayUtil.max(opts.getAllowedInts()), opts);
            levelProp.annotate().visible();
        } else
            levelProp = new IntChoiceProp("entitydim", propDescr,
                    0);

        // Registered under the name entitydim, which AdjacentSelectionProps and
        // ContinuousTangentLevel read back by that name in their side effects.
        propSet.registerProp(levelProp);

        return levelProp;
    }


    private static void addSelectionProps(PropSet props, PropFeature feature,
                                                        IPropBlock.IOperationInformation operationInformation) {
        // Input selection lists built here always use the large list-box height and are registered
        // directly, so they are present whatever other switches hold.
        Property[] properties = createInputProps(feature, operationInformation, WidgetSize.LARGE);

        for (int i = 0; i < properties.length; i++) {
            props.registerProp(properties[i]);
        }
    }

    /**
     * The unit comes from the feature's sequence, or degrees without a feature; the 5-degree
     * default goes through getRotationFromDegree, so a sequence in radians gets the same angle
     * expressed in its own unit.
     */
    private static DoubleProp createAngleTolerance(GeomFeature feature)
    {
        String angUnit = feature != null ? feature.getSequence().angularUnit() : "deg";
        CheckList chk = new CheckList();

        // The non-negative check is always added, while the sequence unit check needs a sequence
        // and is added only when a feature is given.
        chk.add(new MinValueCheck(0.0));
        if (feature != null)
            chk.add(new SequenceUnitCheck(feature.getSequence(), PhysicalQuantityID.PLANEANGLE.dimension()));
        return new DoubleProp("angletol", "Angular_tolerance",
                GeomSequenceUtil.getRotationFromDegree(DEFAULT_ANGLE_TOLERANCE, angUnit), chk);
    }


    // Creates the selection input properties of the operation
    private static Property[] createInputProps(PropFeature feature,
                                               IPropBlock.IOperationInformation operationInformation,
                                               WidgetSize aListboxHeight) {
        // Stays null without a feature and is then passed as null into every selection check
        // below.
        GeomObjectSelectionFeatureList sourceList = null;

        if (feature != null) {
            sourceList = ((GeomFeature)feature).getSequence().selection();
        }

        // One ReferenceArrayProperty is made per input property name the operation reports, in the
        // same order; an operation reporting no names yields an empty array and nothing is
        // registered.
        GeomSequenceSelection operation = (GeomSequenceSelection) operationInformation.getOperation();
        String[] selectionInputProps =  operation.getSelectionInputProperties();
        Property[] properties = new Property[selectionInputProps.length];

        for (int i = 0; i < selectionInputProps.length; i++) {
            // Each list is validated by a SelectionArrayPropCheck that receives the feature and
            // the sequence's selection list, both possibly null.
            ReferenceArrayProperty prop = new ReferenceArrayProperty(selectionInputProps[i],
                    operation.getSelectionInputPropertyDescr(selectionInputProps[i]),
                    new SelectionArrayPropCheck(feature, sourceList));
            // Every list is shown as a multi-select selection widget whose height is the caller's
            // choice.
            prop.annotate()
                .widget(WidgetType.SELECTION_LIST)
                .listBox(ListBoxType.MULTI_SELECT)
                .size(aListboxHeight);
            properties[i] = prop;
        }

        return properties;
    }

    /**
     * Level block used on its own: it adds only the entitydim property, with the exterior and
     * selection options on and the plain Level description.
     */
    public static class GeometricLevel extends PropBlock {
        public GeometricLevel() {
            super("level", "Geometric_entity_level");
        }

        public void collectProps(PropSet props, PropFeature feature) {
            addLevelProp(props, (GeomFeature)feature, true, false, true);
        }
    }

    /**
     * Shared base for adjacent-selection blocks; the held selection's property set is where
     * activate reads both levels and writes the hidden showextint switch.
     */
    private static abstract class AdjacentSelectionProps
            extends OperationPropBlock implements SideEffect {

        protected GeomSequenceAdjacentSelection selection;

        public AdjacentSelectionProps(String tag, String txt,
                                             GeomSequenceAdjacentSelection selection) {
            super(tag, txt);
            this.selection = selection;
        }

        @Override
        public void activate(Property source) {
            // Compares input level to output level: showextint becomes on only when entitydim is
            // greater, e.g. entitydim 3 and outputdim 2 give on, while 2 and 2 give off, which
            // sets the hidden switch that groups the exterior and interior check boxes.
            int maxDim = selection.propSet.getInt("entitydim");
            int minDim = selection.propSet.getInt("outputdim");
            selection.propSet.set("showextint", maxDim > minDim ? "on" : "off");
        }
    }

    public static class OutputEntitiesProps extends AdjacentSelectionProps {
        public OutputEntitiesProps(GeomSequenceAdjacentSelection selection) {
            super("outputentities", "Output_entities", selection);
        }

        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information) {
            // The operation is cast to GeomSequenceAdjacentSelection; a null feature leaves no
            // options and falls back to a fixed default of 0.
            AdjacentSelectionOption options =
                    feature != null ? new AdjacentSelectionOption(
                            (GeomSequenceAdjacentSelection) feature.getOperation()) : null;
            IntChoiceProp outputdim;

            if (options != null) {
                int[] ints = options.getAllowedInts();
                // The default output level is one below the highest allowed level when that level
                // is allowed, else the first allowed level; e.g. allowed {0, 1, 2, 3} gives max 3,
                // candidate 2, which is present, so default 2, while allowed {0, 3} gives
                // candidate 2, which is absent, so default 0.
                int lastPosition = ArrayUtil.max(ints) - 1;

                int defVal = ArrayUtil.contains(ints, lastPosition) ? lastPosition : ints[0];
                outputdim = new IntChoiceProp("outputdim", "Geometric_entity_level", defVal, options);
                outputdim.annotate().visible();
            } else
                outputdim = new IntChoiceProp("outputdim", "Geometric_entity_level", 0);

            propset.registerProp(outputdim);

            // Exterior defaults to true and interior to false; both declare outputdim as the
            // property their allowed values depend on, and their labels come from a DimensionLabel
            // tied to the current output level.
            BooleanProp showext = new BooleanProp("exterior", "Exterior", true, false);
            showext.getCheck().setAllowedValuesDependProps(new String[]{"outputdim"});
            showext.annotate().visible().description(new DimensionLabel((GeomFeature)feature, "Exterior"));

            BooleanProp showint = new BooleanProp("interior", "Interior", false, false);
            showint.getCheck().setAllowedValuesDependProps(new String[]{"outputdim"});
            showint.annotate().visible().description(new DimensionLabel((GeomFeature)feature, "Interior"));

            // Hidden switch starting at on; exterior and interior are registered under on, and
            // AdjacentSelectionProps.activate turns it on or off from the two level values.
            ChoiceProp extInt = new OnOffProp(
                    "showextint", "Show exterior interior", "on");
            extInt.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(extInt);
            extInt.registerProp("on", showext);
            extInt.registerProp("on", showint);
            // Changing the output level runs this block's activate, which recomputes showextint
            // against entitydim.
            outputdim.addSideEffect(this);
        }

        /**
         * Computes the check-box label on every request from the feature's current outputdim, so
         * the text follows level changes without rebuilding the property.
         */
        private static class DimensionLabel implements DescriptionProvider {

            private final GeomFeature m_feature;
            private final String m_label;

            private DimensionLabel(GeomFeature feature, String label) {
                m_feature = feature;
                m_label = label;
            }

            public String getDescription() {
                // Without a feature there is no level to inspect and the bare label is returned.
                if (m_feature == null) {
                    return m_label;
                }
                int sdim = m_feature.getSequence().getSDim();
                int entdim = m_feature.getInt("outputdim");

                // An output level equal to the space dimension yields an empty description;
                // otherwise -1 maps to Objects and any other level to the entity name from
                // EntityNames, e.g. label Exterior with level -1 gives Exterior_objects.
                if (entdim == sdim) {
                    return "";
                } else {
                    String s;

                    if (entdim == -1) {
                        s = "Objects";
                    } else {
                        s = EntityNames.forDimension(sdim, entdim, true);
                    }

                    return m_label + "_" + s.toLowerCase(Locale.ENGLISH);
                }
            }
        }
    }

    public static class InputEntitiesAdjacent extends AdjacentSelectionProps {
        public InputEntitiesAdjacent(GeomSequenceAdjacentSelection selection) {
            super("inputentities", "Input_entities", selection);
        }

        public void collectProps(
                PropSet propset, PropFeature feature, IOperationInformation information) {
            // Input-side level uses the Geometric_entity_level description and turns the exterior
            // and selection options off, unlike GeometricLevel.
            IntChoiceProp levelProp = addLevelProp(propset, (GeomFeature)feature, false, true, false);
            addSelectionProps(propset, feature, information);
            // Attached after the selection lists are registered; every change of entitydim then
            // recomputes showextint through AdjacentSelectionProps.activate.
            levelProp.addSideEffect(this);
        }
    }

    public static class OutputEntities extends PropBlock {
        /**
         * Shape of the selection region; it only chooses which set of display labels the condition
         * choice uses.
         */
        public static enum Type {BALL, BOX, CYLINDER, DISK}

        private final Type type;

        public OutputEntities(Type selectionOperationType) {
            super("outputentities", "Output_entities");
            type = selectionOperationType;
        }

        public void collectProps(PropSet props, PropFeature feature) {
            String[] comboValues = null;

            // Picks the four display labels for the chosen shape; the array order must match the
            // stored values below, since label i describes value i.
            switch (type) {
                case BALL:
                    comboValues = new String[]{"Entity_intersects_ball", "Entity_inside_ball",
                            "Some_vertex_inside_ball", "All_vertices_inside_ball"};
                    break;
                case BOX:
                    comboValues = new String[]{"Entity_intersects_box", "Entity_inside_box",
                            "Some_vertex_inside_box", "All_vertices_inside_box"};
                    break;
                case CYLINDER:
                    comboValues = new String[]{"Entity_intersects_cylinder", "Entity_inside_cylinder",
                            "Some_vertex_inside_cylinder", "All_vertices_inside_cylinder"};
                    break;
                case DISK:
                    comboValues = new String[]{"Entity_intersects_disk", "Entity_inside_disk",
                            "Some_vertex_inside_disk", "All_vertices_inside_disk"};
                    break;
            }

            // The stored values are the same four keys for every shape and the default is
            // intersects, so only the shown text depends on the shape.
            ChoiceProp condition = new ChoiceProp(
                    "condition", "Include_entity_if", "intersects",
                    new String[]{"intersects", "inside", "somevertex", "allvertices"}, comboValues);
            condition.annotate().visible();
            props.registerProp(condition);
        }
    }

    public static class DiskSizeAndShape extends OperationPropBlock {
        public DiskSizeAndShape(GeomSequenceSelection operation) {
            super("sizeandshape", "Size_and_shape");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            // Length unit check shared by both radii; its converter comes from getUnitConverter
            // and is null when seqInfo is null.
            UnitCheck unitAndShapeCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), getUnitConverter(seqInfo), feature);

            // Both radii use this same range check from 0 up to positive infinity, combined with
            // the unit check in one shared CheckList.
            InclusiveRangeCheck rangeCheck =
                    new InclusiveRangeCheck(0.0, false, Double.POSITIVE_INFINITY, false);
            CheckList sizeAndShapeCheckList = new CheckList();
            sizeAndShapeCheckList.add(rangeCheck);
            sizeAndShapeCheckList.add(unitAndShapeCheck);
            // Outer and inner radius both default to 0 and are validated by the one CheckList
            // instance built above.
            DoubleProp routAndShape = new DoubleProp("r", "Outer_radius", 0.0, sizeAndShapeCheckList);
            routAndShape.annotate().visible();

            DoubleProp rinAndShape = new DoubleProp("rin", "Inner_radius", 0.0, sizeAndShapeCheckList);
            rinAndShape.annotate().visible();

            // Angle check (+ unit)
            UnitCheck angleCheck = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(),
                    PhysicalQuantityID.PLANEANGLE.fieldName(), seqInfo.uAngleConv, feature);
            // The angle check above reads seqInfo.uAngleConv directly, so this block needs
            // non-null sequence info, unlike the length check; the start angle defaults to the
            // expression string 0.
            DoubleProp angle1Prop = new DoubleProp("angle1", "Start_angle", "0", angleCheck);
            angle1Prop.annotate().visible();

            // Defaults are kept as expression strings so the end angle can default to one full
            // turn in either unit.
            String defEndAngle = "";

            if (angleCheck != null) {
                // One full turn in the sequence's angular unit: 360 for degrees, 2*pi for radians;
                // any other unit name throws a RuntimeException and no property is registered.
                if (seqInfo.angularUnit.equals("deg")) {
                    defEndAngle = "360";
                } else if (seqInfo.angularUnit.equals("rad")) {
                    defEndAngle = "2*pi";
                } else
                    throw new RuntimeException("Internal geometry unit error.");
            }

            DoubleProp angle2Prop = new DoubleProp("angle2", "End_angle", defEndAngle, angleCheck);
            angle2Prop.annotate().visible();

            // All four properties are registered directly on the set, so none of them depends on a
            // hidden switch.
            propset.registerProp(routAndShape);
            propset.registerProp(rinAndShape);
            propset.registerProp(angle1Prop);
            propset.registerProp(angle2Prop);
        }
    }

    public static class CylinderSizeAndShape
            extends OperationPropBlock {

        public CylinderSizeAndShape(GeomSequenceSelection operation) {
            super("sizeandshape", "Size_and_shape");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            // Same length unit check as the disk block, shared by radii, top and bottom distances.
            UnitCheck unitAndShapeCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), getUnitConverter(seqInfo), feature);

            InclusiveRangeCheck rangeCheck =
                    new InclusiveRangeCheck(0.0, false, Double.POSITIVE_INFINITY, false);
            CheckList sizeAndShapeCheckList = new CheckList();
            sizeAndShapeCheckList.add(rangeCheck);
            sizeAndShapeCheckList.add(unitAndShapeCheck);
            // The radii pair repeats the disk block: defaults of 0 checked by a shared range and
            // unit CheckList.
            DoubleProp routAndShape = new DoubleProp("r", "Outer_radius", 0.0, sizeAndShapeCheckList);
            routAndShape.annotate().visible();

            DoubleProp rinAndShape = new DoubleProp("rin", "Inner_radius", 0.0, sizeAndShapeCheckList);
            rinAndShape.annotate().visible();

            // Top and bottom default to positive and negative infinity, so the cylinder is
            // unbounded along its length until set; they carry only the unit check, with no range
            // check.
            DoubleProp top = new DoubleProp("top", "Top_distance", Double.POSITIVE_INFINITY, unitAndShapeCheck);
            top.annotate().visible();

            DoubleProp bottom =
                    new DoubleProp("bottom", "Bottom_distance", Double.NEGATIVE_INFINITY, unitAndShapeCheck);
            bottom.annotate().visible();

            // Angle check (+ unit)
            UnitCheck angleCheck = new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(),
                    PhysicalQuantityID.PLANEANGLE.fieldName(), seqInfo.uAngleConv, feature);
            DoubleProp angle1Prop = new DoubleProp("angle1", "Start_angle", "0", angleCheck);
            angle1Prop.annotate().visible();

            String defEndAngle;

            // Same full-turn default as the disk block: 360 for degrees, 2*pi for radians, a
            // RuntimeException for any other unit.
            if (seqInfo.angularUnit.equals("deg")) {
                defEndAngle = "360";
            } else if (seqInfo.angularUnit.equals("rad")) {
                defEndAngle = "2*pi";
            } else
                throw new RuntimeException("Internal geometry unit error.");

            DoubleProp angle2Prop = new DoubleProp("angle2", "End_angle", defEndAngle, angleCheck);
            angle2Prop.annotate().visible();

            // All six properties are registered directly, so they are present whatever the space
            // dimension.
            propset.registerProp(routAndShape);
            propset.registerProp(rinAndShape);
            propset.registerProp(top);
            propset.registerProp(bottom);
            propset.registerProp(angle1Prop);
            propset.registerProp(angle2Prop);
        }
    }

    public static class BoxLimits
            extends OperationPropBlock {

        public BoxLimits(GeomSequenceSelection operation) {
            super("boxlimits", "Box_limits");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            // Cast without a null test; a null feature stays null and is handled below when
            // reading the space dimension.
            GeomFeature coordFeat = (GeomFeature)feature;
            UnitCheck unitLimits = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(),
                    getUnitConverter(seqInfo), feature);

            // Each limit defaults to an infinity, so an untouched box is unbounded on both sides
            // of every axis; all six share one length unit check.
            DoubleProp xminProp =
                    new DoubleProp("xmin", "X_minimum", Double.NEGATIVE_INFINITY, unitLimits);
            // The first CoordDescriptionProp argument follows the axis: 0 for the x pair, 1 for
            // the y pair, 2 for the z pair.
            xminProp.annotate().visible().coordDescription(new CoordDescriptionProp(0, coordFeat, "X_minimum"));
            DoubleProp xmaxProp =
                    new DoubleProp("xmax", "X_maximum", Double.POSITIVE_INFINITY, unitLimits);
            xmaxProp.annotate().visible().coordDescription(new CoordDescriptionProp(0, coordFeat, "X_maximum"));


            DoubleProp yminProp =
                    new DoubleProp("ymin", "X_minimum", Double.NEGATIVE_INFINITY, unitLimits);
            yminProp.annotate().visible().coordDescription(new CoordDescriptionProp(1, coordFeat, "X_minimum"));
            DoubleProp ymaxProp =
                    new DoubleProp("ymax", "X_maximum", Double.POSITIVE_INFINITY, unitLimits);
            ymaxProp.annotate().visible().coordDescription(new CoordDescriptionProp(1, coordFeat, "X_maximum"));

            DoubleProp zminProp =
                    new DoubleProp("zmin", "X_minimum", Double.NEGATIVE_INFINITY, unitLimits);
            zminProp.annotate().visible().coordDescription(new CoordDescriptionProp(2, coordFeat, "X_minimum"));
            DoubleProp zmaxProp =
                    new DoubleProp("zmax", "X_maximum", Double.POSITIVE_INFINITY, unitLimits);
            zmaxProp.annotate().visible().coordDescription(new CoordDescriptionProp(2, coordFeat, "X_maximum"));

            IGeomSequence seq = coordFeat != null ? coordFeat.getSequence() : null;
            // Space dimension from the sequence, or 3 when there is no feature, so all three axes
            // are offered by default.
            int sdim = seq != null ? seq.getSDim() : 3;

            // Hidden choice whose value is the space dimension as a string; each value has its own
            // registration of limit pairs, so the same property objects appear under several
            // values.
            ChoiceProp dimProp = new ChoiceProp("showdimprops", "Show dim props",
                     Integer.toString(sdim), new String[]{"1", "2", "3"},
                    new String[]{"1D", "2D", "3D"});
            dimProp.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(dimProp);

            // Value 1 groups only the x pair, value 2 adds the y pair, and value 3 adds the z pair
            // as well.
            dimProp.registerProp("1", xminProp);
            dimProp.registerProp("1", xmaxProp);

            dimProp.registerProp("2", xminProp);
            dimProp.registerProp("2", xmaxProp);
            dimProp.registerProp("2", yminProp);
            dimProp.registerProp("2", ymaxProp);

            dimProp.registerProp("3", xminProp);
            dimProp.registerProp("3", xmaxProp);
            dimProp.registerProp("3", yminProp);
            dimProp.registerProp("3", ymaxProp);
            dimProp.registerProp("3", zminProp);
            dimProp.registerProp("3", zmaxProp);
        }
    }

    public static class BallRadius
            extends OperationPropBlock {

        public BallRadius(GeomSequenceSelection operation) {
            super("ballradius",
                    "Ball_radius");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            CheckList listCheck = new CheckList();
            // Radius must lie between 0 and positive infinity and carry a length unit; the default
            // is 0.
            listCheck.add(new InclusiveRangeCheck(0.0, false, Double.POSITIVE_INFINITY, true));
            listCheck.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), getUnitConverter(seqInfo), feature));
            DoubleProp rProp = new DoubleProp("r", "Radius", 0.0, listCheck);
            rProp.annotate().visible();

            propset.registerProp(rProp);
        }
    }

    public static class ResultingSelection
            extends OperationPropBlock {

        public ResultingSelection() {
            super("resultingselection", "Resulting_selection");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            // Both stay null when no feature is given, and the null values are passed on into the
            // reference check.
            GeomSequence geomSequence = (feature == null ? null : ((GeomFeature)feature).getSequence());
            GeomObjectSelectionFeatureList selFeatures =
                    (geomSequence == null ? null : geomSequence.selection());

            // Fallback choice with the single value none, set as the static part of the reference
            // choice below.
            String[] values = {"none"};
            String[] valueDescriptions = {"None"};
            StringProp staticContribute =
                    new StringProp("contributeto",
                            "Contribute_to", "none",
                            new PropChoices(values, valueDescriptions));
            // The reference property shares the name contributeto with the static fallback, and
            // its CumulativeSelectionReferenceCheck is given the sequence's selection list and
            // none.
            CumulativeSelectionReferenceCheck check = new CumulativeSelectionReferenceCheck(feature,
                    geomSequence, selFeatures, "none");
            ReferenceProperty contributeto = new ReferenceProperty("contributeto", "Contribute_to",
                    check);

            ReferenceChoiceProp cumulativeSelectionProp = new ReferenceChoiceProp(contributeto);
            // The combined contribute-to choice is shown in its own group titled
            // Cumulative_selection.
            cumulativeSelectionProp.annotate().grouped().groupTitle("Cumulative_selection");
            cumulativeSelectionProp.setStaticProp(staticContribute);

            // Kept final so the anonymous side effect below can capture the operation.
            final GeomSequenceSelection operation = (GeomSequenceSelection) information.getOperation();
            // Keep-selection switch defaulting to on; noRebuild is set on it, and its change
            // handling is left to the side effect below.
            ChoiceProp showProps =
                    new OnOffProp("selkeep",  "Keep_selection",
                             "on");
            showProps.annotate().noRebuild().grouped();

            showProps.addSideEffect(new SideEffect() {
                @Override
                public void activate(Property property) {
                    // Skipped while the feature is initializing, so setting values during setup
                    // never triggers updates; otherwise visibility flags are updated first and
                    // selections propagated afterwards.
                    if (operation.getFeature().isInitializing()) {
                        return;
                    }

                    operation.updateVisibilityFlags();
                    operation.propagateSelections();

                }
            });
            // The show-selection property from the operation is grouped under on, and its
            // construction reads seqInfo.sdim, so seqInfo must be non-null here.
            showProps.registerProp("on", operation.createShowSelectionProp(
                        "selshow", seqInfo, 0, seqInfo.sdim, true, false));

            propset.registerProp(showProps);
            propset.registerProp(cumulativeSelectionProp);
        }
    }

    public static class ExplicitProps extends PropBlock {
        public ExplicitProps() {
            super("explicitprops", "Explicit_props");
        }

        public void collectProps(PropSet propset, PropFeature feature) {
            // Two hidden switches both start at off, so grouping by continuous tangent and the
            // angular tolerance stay grouped under switches that this block never turns on itself.
            ChoiceProp showContang = new OnOffProp("showcontang",
                    "Show group by continuous tangent option",
                    "off");
            showContang.annotate().widget(WidgetType.HIDDEN);

            propset.registerProp(showContang);
            showContang.registerProp("on", new BooleanProp("groupcontang",
                    "Group_by_continuous_tangent", false));

            ChoiceProp showAngleTol =
                    new OnOffProp("showangletol", "Show angular tolerance check box", "off");
            showAngleTol.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(showAngleTol);
            // Tolerance property from createAngleTolerance, defaulting to 5 degrees in the
            // sequence's angular unit.
            showAngleTol.registerProp("on", createAngleTolerance((GeomFeature)feature));
        }
    }

    public static class AxisProps extends OperationPropBlock {

        public AxisProps(GeomSequenceSelection operation) {
            super("axis", "Axis");
        }

        public void collectProps(PropSet propset, PropFeature feature,
                                        IPropBlock.IOperationInformation information) {
            // Angle converter and angle unit check exist only with a feature; without one both are
            // passed to AxisPropBuilder as null.
            IUnitConverter uAngle = feature!=null ? ((GeomFeature) feature).getSequence().getAngleUnitConverter() : null;
            SequenceUnitCheck angleCheck = null;

            if (feature != null)
                angleCheck = new SequenceUnitCheck(((GeomFeature)feature).getSequence(),
                        PhysicalQuantityID.PLANEANGLE.dimension());

            // AxisPropBuilder adds the axis properties straight into the given set, using the
            // wrapped feature as coordinate source and an empty string argument.
            AxisPropBuilder.addAxisProps(uAngle, angleCheck, null, createFeatureProps(feature), "",
                    feature, propset);
        }
    }

    public static class PositionProps extends OperationPropBlock {
        public PositionProps(GeomSequenceSelection operation) {
            super("position", "Position");
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            UnitCheck uCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), getUnitConverter(seqInfo), feature);
            // Position values are unbounded in every direction and carry a length unit check.
            InclusiveRangeCheck allowedRangeCheck =
                    new InclusiveRangeCheck(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true);
            // A three-component DynamicCoordProp over the feature's coordinate source is added to
            // the check list alongside the range and unit checks.
            DynamicCoordProp dynamicCoordProp = new DynamicCoordProp(3, createFeatureProps(feature));

            CheckList chkList = new CheckList();
            chkList.add(allowedRangeCheck);
            chkList.add(uCheck);
            chkList.add(dynamicCoordProp);
            // Single vector property defaulting to the origin, checked by all three entries of the
            // list.
            Property posProp = new VectorProp("pos", "Position", "0 0 0", chkList);
            posProp.annotate().visible();

            propset.registerProp(posProp);
        }
    }

    public static class DimensionPosition extends OperationPropBlock {
        public DimensionPosition(GeomSequenceSelection operation, String id,
                                          String descrTxt) {
            super(id, descrTxt);
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information, SequenceInfo seqInfo) {
            // Cast without a null test; a null feature is handled below when reading the space
            // dimension.
            GeomFeature coordFeat = (GeomFeature)feature;
            UnitCheck uCheck = new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), getUnitConverter(seqInfo), feature);
            InclusiveRangeCheck rangeCheck =
                    new InclusiveRangeCheck(Double.NEGATIVE_INFINITY, true, Double.POSITIVE_INFINITY, true);
            // One CheckList, unbounded range plus length unit, is shared by all three coordinates.
            CheckList chkList = new CheckList();
            chkList.add(rangeCheck);
            chkList.add(uCheck);

            // X position
            DoubleProp posX = new DoubleProp("posx", "X", 0.0, chkList);
            // Axis index 0 with an empty label; the y and z properties below use indices 1 and 2
            // in the same way.
            CoordDescriptionProp coordDesc = new CoordDescriptionProp(0, coordFeat, "");
            posX.annotate().visible().coordDescription(coordDesc);

            // Y position
            DoubleProp posY = new DoubleProp("posy", "X", 0.0, chkList);
            coordDesc = new CoordDescriptionProp(1, coordFeat, "");
            posY.annotate().visible().coordDescription(coordDesc);

            // Z position
            DoubleProp posZ = new DoubleProp("posz", "X", 0.0, chkList);
            coordDesc = new CoordDescriptionProp(2, coordFeat, "");
            posZ.annotate().visible().coordDescription(coordDesc);

            IGeomSequence seq = coordFeat != null ? coordFeat.getSequence() : null;
            // Space dimension from the sequence, or 3 when there is no feature, as in BoxLimits.
            int sdim = seq != null ? seq.getSDim() : 3;

            // Hidden choice keyed by the space dimension: value 1 groups x, value 2 adds y, value
            // 3 adds z.
            ChoiceProp dimProp = new ChoiceProp("showdimprops", "Show dim props",
                    Integer.toString(sdim), new String[]{"1", "2", "3"},
                    new String[]{"1D", "2D", "3D"});
            dimProp.annotate().widget(WidgetType.HIDDEN);

            propset.registerProp(dimProp);

            dimProp.registerProp("1", posX);

            dimProp.registerProp("2", posX);
            dimProp.registerProp("2", posY);

            dimProp.registerProp("3", posX);
            dimProp.registerProp("3", posY);
            dimProp.registerProp("3", posZ);
        }
    }

    public static class InputEntitiesSimple
            extends OperationPropBlock {

        public InputEntitiesSimple() {
            super("inputentities", "Input_entities");
        }

        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information) {
            // Selection lists use the large height and are registered directly, so they are
            // present whatever other switches hold.
            Property[] properties = createInputProps(feature, information, WidgetSize.LARGE);

            for (Property p : properties) {
                propset.registerProp(p);
            }
        }
    }

    public static class InputEntitiesSelection
            extends OperationPropBlock implements SideEffect {

        /**
         * Operation whose property set and feature the side effect writes into.
         */
        private final GeometryOperation operation;

        public InputEntitiesSelection(GeometryOperation operation) {
            super("inputentities",
                    "Input_entities");
            this.operation = operation;
        }


        public void collectProps(PropSet propset, PropFeature feature,
                                        IOperationInformation information) {
            // Entities choice defaulting to all; the hidden showinputsel switch starts at off,
            // matching that default.
            StringProp inputent = new StringProp("inputent",
                    "Entities", "all",
                    new PropChoices(new String[]{"all", "selections"},
                            new String[]{"All", "From_selections"}));
            propset.registerProp(inputent);
            ChoiceProp showSelectionInputs =
                    new OnOffProp("showinputsel", "Show input selections", "off");
            showSelectionInputs.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(showSelectionInputs);

            // Small selection lists grouped under the on value of showinputsel, so they belong to
            // the From_selections choice.
            Property[] properties =
                    createInputProps(feature, information, WidgetSize.SMALL);

            for (Property prop : properties) {
                showSelectionInputs.registerProp("on", prop);
            }

            // Each change of inputent calls activate below.
            inputent.addSideEffect(this);
        }

        @Override
        public void activate(Property property) {
            // Dispatches on the changed property's name: inputent sets showinputsel to off for all
            // and to on for any other value, e.g. selections; a source named buildpreceding
            // instead sets showlist to on on the operation's feature.
            if ("inputent".equals(property.getName())) {
                String value = operation.propSet.getString("inputent");

                operation.propSet.set(
                        "showinputsel", value.equals("all") ? "off" : "on");
            } else if ("buildpreceding".equals(property.getName())) {
                operation.getFeature().set("showlist", "on");
            }
        }
    }

    public static class ContinuousTangentLevel
            extends GeometricLevel implements SideEffect {

        private final GeomSequenceSelection selection;
        /**
         * Space dimension cached by collectProps and defaulting to 3; activate reads this cache,
         * so collectProps must run first for a 1D or 2D sequence to be judged correctly.
         */
        private int sDim = 3;

        public ContinuousTangentLevel(GeomSequenceSelection selection) {
            this.selection = selection;
        }

        @Override
        public void collectProps(PropSet propset, PropFeature feature) {
            GeomFeature coordFeat = (GeomFeature)feature;
            // Same level options as GeometricLevel: exterior and selection options on, plain Level
            // description.
            IntChoiceProp levelProp = addLevelProp(propset, coordFeat, true, false, true);

            if (coordFeat != null) {
                this.sDim = coordFeat.getSequence().getSDim();
            }

            // Hidden switch starting at off with the grouping check box registered under on;
            // activate decides its value from the level.
            ChoiceProp showContOption =
                    new OnOffProp("showcontangoption", "Show group by continuous tangent option", "off");
            showContOption.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(showContOption);

            BooleanProp groupProp =
                    new BooleanProp("groupcontang", "Group_by_continuous_tangent", false);
            showContOption.registerProp("on", groupProp);

            // Both the level and the grouping check box call activate, so a change to either
            // refreshes both hidden switches.
            levelProp.addSideEffect(this);

            ChoiceProp showAngleTolerance =
                    new OnOffProp("showangletol", "Show angular tolerance check box", "off");
            showAngleTolerance.annotate().widget(WidgetType.HIDDEN);
            propset.registerProp(showAngleTolerance);
            // The tolerance property sits under the on value of showangletol and follows the
            // grouping check box through activate.
            showAngleTolerance.registerProp("on", createAngleTolerance(coordFeat));
            groupProp.addSideEffect(this);
        }

        @Override
        public void activate(Property source) {
            // showcontangoption is set before groupcontang is read from the property set nested
            // under it; showangletol turns on only when the level is groupable and grouping is
            // checked.
            this.selection.propSet.set("showcontangoption", isTangentGroupable() ? "on" : "off");
            boolean active =
                    this.isTangentGroupable() && this.selection.propSet.getProperty("showcontangoption").getPropSet().getBoolean(
                            "groupcontang");
            this.selection.propSet.set("showangletol", active ? "on" : "off");
        }

        private boolean isTangentGroupable() {
            int maxDim = selection.propSet.getInt("entitydim");

            // Groupable means level 1 or 2 in a 3D sequence, or level 1 in a 2D sequence; && binds
            // before ||, so e.g. sDim 3 with entitydim 2 gives true, sDim 3 with entitydim 3 gives
            // false, and sDim 2 with entitydim 2 gives false.
            return this.sDim == 3 && (maxDim == 2 || maxDim == 1) || this.sDim == 2 && maxDim == 1;
        }
    }

    public static class GeomColorBlock extends SelectionBuilder.ColorBlock {
        @Override
        public void collectProps(PropSet propset, final PropFeature feature,
                                        IPropBlock.IOperationInformation information) {
            // The parent block registers the color properties first; they are then looked up by
            // name across all properties of the set.
            super.collectProps(propset, feature, information);

            // Lets the geometry operation update its colors when a color property changes
            SideEffect colorEffect = new SideEffect() {
                @Override
                public void activate(Property property) {
                    // Skipped while the feature is initializing; otherwise the feature's
                    // operation, cast to GeometryOperation, recomputes its selection colors.
                    if (!feature.isInitializing()) {
                        ((GeometryOperation)feature.getOperation()).updateSelectionColors();
                    }
                }
            };
            Property colorProp = propset.getFromAllProperty("color");
            Property customColorProp = propset.getFromAllProperty("customcolor");

            // One shared side effect is attached to both color properties, and both are marked
            // noRebuild, leaving the color refresh to the side effect.
            for (Property prop : new Property[]{colorProp, customColorProp}) {
                prop.addSideEffect(colorEffect);
                prop.annotate().noRebuild();
            }
        }
    }

}
