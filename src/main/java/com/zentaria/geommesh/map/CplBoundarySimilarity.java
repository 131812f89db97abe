/*
 * Adapts boundary similarity to coupling features and turns its kernel transform into element
 * syntax. initialize finds the feature's single geometry, builds the base property set in coupling
 * mode and adds a name plus the common extrusion properties. toElementSyntax inverts the linear
 * part of the kernel matrix and writes an expression map record, followed by either a source-map
 * record or a unit record. The plotting methods let the source and destination selections be shown
 * separately or together.
 */
package com.zentaria.geommesh.map;

import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.ElemFeature;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.model.dbimodel.Frame;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.cpl.CplOperation;
import com.zentaria.model.operations.cpl.CplOperationID;
import com.zentaria.model.operations.cpl.ExtrusionOperation;
import com.zentaria.model.operations.cpl.ICplOperation;
import com.zentaria.nativeutil.properties.NameCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.DoubleVariable;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.StringArrayOps;

import java.util.Vector;

public class CplBoundarySimilarity extends BoundarySimilarity implements ICplOperation {
    /**
     * Kept so that the description and short name come from the ID this instance was created with.
     */
    CplOperationID.ID operationId;

    public CplBoundarySimilarity(CplOperationID.ID opId) {
        super(opId);
        operationId = opId;
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    @Override
    public void initialize(Cpl feature) {
        propFeature = feature;
        if (feature != null) {
            Model model = feature.getModel();
            String[] geoms = feature.selection().getSelectionFilter().getAllowedGeometries();
            // The coupling's selection filter must name exactly one geometry, because the
            // dimension and frame are taken from it.
            if (geoms.length != 1) {
                throw new RuntimeException("Internal error in similarity initialize.");
            }
            GeomSequence gsq = model.geom(geoms[0]);
            this.initPropSets(feature, gsq, gsq.getSDim());
        } else {
            // With no feature the 2D layout is built without a geometry, which includes the
            // direction property.
            this.initPropSets(null, null, 2);
        }

        // The tag becomes the default operator name; "aa" is used only when there is no feature.
        String tag = feature == null ? "aa" : feature.tag();
        StringProp nameProp = new StringProp("opname", "Operator_name", tag, new NameCheck());
        nameProp.annotate().nameEntry().noUnits().plainText();
        propSet.registerProp(nameProp);
        ExtrusionOperation.addCommonExtrProps(propSet);
        if (feature != null) {
            propSet.setUnitConverter(feature.getConverter());
        }

    }

    @Override
    public void postCreateInitGUI(Cpl propertyFeature) {
    }

    @Override
    public String[] getAllowedSubOperations() {
        // Sub-operations are offered only in 3D and only while the feature has no children yet, so
        // at most one can be added through this list.
        return dimension == 3 && ((Cpl) propFeature).feature().size() == 0 ? CplOperationID.ID.getSubOperations() : new String[0];
    }

    @Override
    public boolean hasSelection() {
        return true;
    }

    @Override
    public final String getDescription() {
        return operationId.getDescription();
    }

    @Override
    public final String getShortName() {
        return operationId.getShortName();
    }

    @Override
    public Element toElementSyntax() {
        Cpl elemfeat = (Cpl) propFeature;
        Element element = ExtrusionOperation.getPartElemSyntax(elemfeat);
        GeomSequence gs = elemfeat.getModel().geom(elemfeat.selection().geom());
        // The geometry scale factor is applied only to the translation column below, not to the
        // linear part.
        double cf = gs.geomScaleFactor();
        Frame frame = gs.getMeshFrame();
        String frameid = frame.identifier();
        int dim = gs.getSDim();
        double[][] mat = new double[dim][dim];
        double[] trans = new double[dim];

        double[][] invmat;
        try {
            double[][] trmat = this.getTransformationMatrix(elemfeat, gs);

            // trmat has dim + 1 columns: columns 0..dim-1 form the linear part and column dim is
            // the translation. For dim 2, row {1, 0, 3} gives mat row {1, 0} and trans 3 * cf.
            for (int expr = 0; expr < dim; ++expr) {
                trans[expr] = trmat[expr][dim] * cf;

                for (int i = 0; i < dim; ++i) {
                    mat[expr][i] = trmat[expr][i];
                }
            }

            DoubleVariable mpEle = new DoubleVariable(mat);
            // If the kernel fails or the matrix is singular, the FlException is tagged with this
            // feature's identifier and rethrown.
            invmat = mpEle.inverse().toArray(new int[0]);
        } catch (FlException e) {
            e.addParameterPair("Boundary_similarity", elemfeat.accessGetIdentifier());
            throw e;
        }

        int[] ppEle = null;
        int[] rpEle = null;
        String[] input = new String[dim];
        String[] axes = frame.inPlaneCoord();

        int expr;
        int i;
        // Inverse affine map: invmat * (x - trans)
        for (expr = 0; expr < dim; ++expr) {
            // Each row becomes a sum over axes; for dim 2 with identity invmat and trans {2, 0}
            // the first entry is "1.0*(x-2.0)+0.0*(y-0.0)".
            input[expr] = String.valueOf(invmat[expr][0]) + "*(" + axes[0] + "-" + String.valueOf(trans[0]) + ")";

            for (i = 1; i < dim; ++i) {
                input[expr] = input[expr] + "+" + String.valueOf(invmat[expr][i]) + "*(" + axes[i] + "-" + String.valueOf(trans[i]) + ")";
            }
        }

        // The map array always holds two records: the local expression map first, then either the
        // source map or a unit record.
        ElemFeature mapField = element.field().create("map", "array");
        ElemFeature mapRecord = mapField.pos().create("record");
        mapRecord.set("type", "local");
        ElemFeature exprField = mapRecord.field().create("expr", "array");

        for (i = 0; i < input.length; ++i) {
            exprField.pos().create("string", input[i]);
        }

        mapRecord.set("frame", frameid);
        if (elemfeat.getString("usesrcmap").equals("on")) {
            IVariableData varData = elemfeat.getModel().physics().getVarData();
            IUnitConverter converter = elemfeat.getConverter();
            String[] srcMap = elemfeat.getStringArray("srcmap");
            ElemFeature srcRecord = mapField.pos().create("record");
            srcRecord.set("type", "local");
            exprField = srcRecord.field().create("expr", "array");

            for (i = 0; i < srcMap.length; ++i) {
                // Each source-map entry has its variable names completed in the feature's scope
                // and the root prefix removed, and is then converted to an expression with the
                // feature's unit converter.
                String checked = varData.replaceWithCompleteNames(srcMap[i], elemfeat.shortScopeDot());
                checked = varData.checkRemoveRoot(checked);
                String expression = StringArrayOps.toExpression(checked, converter, new boolean[]{false});
                exprField.pos().create("string", expression);
            }

            srcRecord.set("frame", frameid);
        } else {
            ElemFeature unitRecord = mapField.pos().create("record");
            unitRecord.set("type", "unit");
            unitRecord.set("frame", frameid);
        }

        return element;
    }

    @Override
    public Vector<Vector<String>> getPropGroups() {
        // Properties are grouped under the "Destination_boundary" heading, the same heading used
        // when the destination selection is registered.
        return CplOperation.getStdPropGroups((Cpl) propFeature, "Destination_boundary");
    }

    @Override
    public void addCustomPlotProperties(PropSet props) {
        StringProp prop = new StringProp("selection", "Selection", "srcanddst", new PropChoices(new String[]{"srcanddst", "source", "destination"}, new String[]{"Source_and_destination", "Source", "Destination"}));
        prop.annotate().setPlotOnly(true);
        props.registerProp(prop);
    }

    @Override
    public Selection[] getConfirmedSelectionsToPlot(PropSet props, PropFeature propFeat) {
        // "source" is the feature's main selection, while "destination" is the named selection;
        // "srcanddst" returns null here and is handled by getFeatureSelectionsToPlot.
        switch (props.getFromAllProperty("selection").getString()) {
            case "destination":
                return new Selection[]{(Selection) propFeat.selection("destination")};
            case "source":
                return new Selection[]{propFeat.selection()};
            default:
                return null;
        }
    }

    @Override
    public Selection[][] getFeatureSelectionsToPlot(PropSet props, PropFeature propFeat) {
        if ("srcanddst".equals(props.getFromAllProperty("selection").getString())) {
            // Two groups, source first, so the two sides can be told apart when plotted.
            return new Selection[][]{{propFeat.selection()}, {(Selection) propFeat.selection("destination")}};
        } else {
            return null;
        }
    }
}
