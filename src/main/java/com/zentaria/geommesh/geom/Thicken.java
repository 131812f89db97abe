/*
 * Thickens each input object with a symmetric or asymmetric offset, applied along the normal or
 * along a given vector. createPropSet builds the settings and adds a side effect on the offset
 * choice that sets the hidden showfillet switch to "on" only for an asymmetric offset; that switch
 * is what exposes the fillet flag. doExecute checks the design license, converts the inputs,
 * copies every setting into one options object and calls GeomRepairer.thicken for each object with
 * a shared result. A native exception gains the object's name, and an error message in the result
 * becomes an error feature with a locked entity selection before an exception is thrown.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.cad.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.license.LicenseChecker;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.DynamicCoordProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.OnOffChoiceProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.EntityNames;
import com.zentaria.util.methods.FlLocale;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Thicken extends GeomOpFeature {
    public Thicken(String tag) {
        super(tag);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo info) {
        PropSet props = super.createPropSet(info);
        props.setCurrentGroupDescription("Options");
        ChoiceProp offset = new ChoiceProp("offset", "Offset", "symmetric", new PropChoices(new String[]{"symmetric", "asymmetric"}, new String[]{"Symmetric", "Asymmetric"}));
        offset.annotate().setComboBox();
        props.registerProp(offset);
        // One check list is shared by the total, upside and downside thicknesses, each defaulting
        // to 0 and carrying length units.
        CheckList thicknessChecks = new CheckList();
        thicknessChecks.add(new InclusiveRangeCheck(0.0D, false, Double.POSITIVE_INFINITY, true));
        thicknessChecks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), info.uConv, this.feature));
        // Symmetric uses only the total thickness; asymmetric replaces it with separate upside and
        // downside values.
        offset.registerProp("symmetric", new DoubleProp("totalthick", "Total_thickness", 0.0D, thicknessChecks));
        offset.registerProp("asymmetric", new DoubleProp("upthick", "Upside_thickness", 0.0D, thicknessChecks));
        offset.registerProp("asymmetric", new DoubleProp("downthick", "Downside_thickness", 0.0D, thicknessChecks));
        ChoiceProp direction = new ChoiceProp("direction", "Direction", "normal", new PropChoices(new String[]{"normal", "vector"}, new String[]{"Normal[perpendicular]", "Vector"}));
        direction.annotate().setComboBox();
        props.registerProp(direction);
        // The direction vector takes three coordinates named by the dynamic coordinate names,
        // defaults to "0 0 1" and is registered only under the "vector" direction.
        DynamicCoordProp dirCheck = new DynamicCoordProp(3, this.getDynamicCoordNames(), new NonNegativeCheck());
        VectorProp dirVector = new VectorProp("dirvector", "Offset_direction_vector", "0 0 1", dirCheck);
        direction.registerProp("vector", dirVector);
        dirVector.setUnitConverter(info.uConv);
        // Internal on/off switch with no widget; the offset side effect sets it, not the user.
        ChoiceProp showFillet = new OnOffChoiceProp("showfillet", "Show Fillet offset edges check box", "off");
        showFillet.annotate().setWidgetType(IAnnotation.WidgetType.NONE).setInternal();
        props.registerProp(showFillet);
        // The fillet option is only shown for asymmetric offsets
        offset.addSideEffect(new SideEffect() {
            @Override
            public void activate(Property property) {
                // props is the set built here, captured by the anonymous class; any offset other
                // than "asymmetric" turns the switch off.
                boolean asymmetric = "asymmetric".equals(props.getString("offset"));
                props.set("showfillet", asymmetric ? "on" : "off");
            }
        });
        // The fillet flag is registered only under showfillet "on", so it appears only with an
        // asymmetric offset.
        showFillet.registerProp("on", new BooleanProp("fillet", "Fillet_offset_edges", false));
        this.addErrorDescriptionProp(props);
        return props;
    }

    @Override
    public Geom[] doExecute(Geom[] objs, ArrayList<String> objNames, ArrayList<Integer> indices, ArrayList<String> extraNames) {
        // The license check runs before any geometry is touched.
        LicenseChecker.checkLicense(LicenseType.DESIGN);
        this.convertGeoms(objs);
        String offset = this.feature.getString("offset");
        double upThick = this.feature.getDouble("upthick");
        double downThick = this.feature.getDouble("downthick");
        boolean fillet = this.feature.getBoolean("fillet");
        // Every thickness value goes into the options whatever the offset mode, along with the
        // mode itself and both direction settings.
        GeomBuildOptions options = new GeomBuildOptions();
        options.setString("offset", offset);
        options.setDouble("totalthick", this.feature.getDouble("totalthick"));
        options.setDouble("upthick", upThick);
        options.setDouble("downthick", downThick);
        options.setString("direction", this.feature.getString("direction"));
        options.setDoubleArray("dirvector", this.feature.getDoubleArray("dirvector"));
        // The boolean fillet flag is passed as "on" or "off" text.
        options.setString("fillet", fillet ? "on" : "off");
        boolean failed = false;
        // One result object is shared across all objects; an error message in it is handled right
        // after the object that produced it.
        GeomBuildOptions result = new GeomBuildOptions();

        for (int i = 0; i < objs.length; ++i) {
            String objName = objNames.get(i);

            try {
                GeomRepairer.thicken(objs[i], options, result);
            } catch (FlNativeException e) {
                if (objNames.size() > 1) {
                    e.appendMessage("Geometry_object_X#" + objName);
                }

                throw e;
            }

            // An error reported through the result rather than as an exception goes to
            // reportError, with the object's name stored in the result first.
            if (result.has("errormsg")) {
                result.setValue("objname", objName);
                this.reportError(result);
                failed = true;
                break;
            }
        }

        // Warns only after the loop finishes without failure, and only for a filleted asymmetric
        // offset where both thicknesses are positive. For example, upthick 2 with downthick 0
        // gives no warning, while upthick 2 with downthick 1 does.
        if (!failed && fillet && "asymmetric".equals(offset) && upThick > 0.0D && downThick > 0.0D) {
            // This warning uses the fixed tag "warning", unlike the unique tags created per
            // warning in Revolve.
            GeomProblemFeature warning = (GeomProblemFeature) this.feature.problem().create("warning", "GeomWarning");
            warning.set("message", "Fillet_offset_edges_is_only_supported_when_one_thickness_is_zero");
        }

        return objs;
    }

    /**
     * Does nothing without an error message; otherwise it always ends by throwing an FlException
     * that names the object.
     */
    private void reportError(GeomBuildOptions result) {
        if (result.has("errormsg")) {
            String message = result.getString("errormsg");
            String objName = result.getString("objname");
            if (result.has("errorentities")) {
                // Reported entity indices are passed through ArrayUtil.add with 1 before they go
                // into the selection, and dim chooses the entity kind.
                int[] entities = ArrayUtil.add(result.getIntArray("errorentities"), 1);
                int dim = result.getInt("dim");
                // Entity type name for the sequence's space dimension and the error's dimension,
                // lowercased with Locale.ENGLISH so the key does not vary with the default locale,
                // then looked up through FlLocale for the selection description.
                String entityType = EntityNames.getEntityTypeName(this.geomSequence.getSDim(), dim, true).toLowerCase(Locale.ENGLISH);
                this.feature.set("errseldescr", new String[]{"Related_" + FlLocale.getString(entityType)});
                GeomProblemFeature error = (GeomProblemFeature) this.feature.problem().create("error", "GeomErrorSel");
                error.set("message", message);
                // The entity1 selection is initialized for that dimension, filled with the
                // object's entities and locked.
                GeomObjectSelection selection = error.selection("entity1");
                selection.init(dim);
                selection.add(objName, entities);
                selection.setLocked(true);
            }

            // Thrown whether or not entities were attached, so the caller sees the failure after
            // any error feature has been created.
            FlException exception = new FlException(message);
            exception.appendMessage("Geometry_object_X#" + objName);
            throw exception;
        }
    }

    @Override
    public int[][] createOutputAssoc(Geom[] objs, int[][] assoc, List<GeomFeatureList> featureLists) {
        return this.createOutputAssocs(objs, assoc, featureLists, true);
    }

    @Override
    public int[][] getAllowedSelectionEdims() {
        // A single selection slot whose row is left null.
        return new int[1][];
    }

    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
        return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT};
    }

    @Override
    public String[] getInputPropNames() {
        return new String[]{"input"};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Input_objects"};
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.KEEP_PROP;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List groups = new ArrayList();
        groups.add(this.getSnapshotForFeature());
        // The Options group lists only the three top-level choices; the thicknesses, the vector
        // and the fillet flag are registered under them.
        groups.add(new FeatureGroupInfo("Options", true, true, new String[]{"offset", "direction", "showfillet"}));
        return groups;
    }

    @Override
    public boolean requireCad() {
        // CAD is required, alongside the design license that doExecute checks.
        return true;
    }

    @Override
    public LicenseType[] getRequiredLicense() {
        return new LicenseType[]{LicenseType.DESIGN};
    }

}
