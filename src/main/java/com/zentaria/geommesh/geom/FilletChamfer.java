/*
 * Abstract base for a geometry feature that rounds or cuts selected vertices of two-dimensional
 * objects, with subclasses supplying the size property names, labels and the native operation.
 * createPropSet builds an internal selectinsketch switch, two point selections whose visibility
 * depends on it (geometry "point" and sketch "pointinsketch"), and a length-checked size property.
 * doExecute reads only the "point" selection and the size, and calls applyOperation once per input
 * object with zero-based vertex indices. A warning problem is recorded for each object with
 * vertices the operation could not handle. handlePropertyEvent copies selections between the two
 * point selections while selectinsketch is on, and the updatingSelection flag stops its own
 * updates from re-entering it.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.selections.FilletSelectionFilter;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.model.util.DrawTopo;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom2;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class FilletChamfer extends GeomOpFeature {
    
    public FilletChamfer(String id) {
        super(id);
    }
    
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo geomData) {
        var ps = buildPropSet(geomData);
        spatialDim = geomData.sdim;
        
        // Defaults to false; the visibility conditions, getSelPropToUpdateInCompositeCurves,
        // getDynamicDefaultFocusSelection and handlePropertyEvent all branch on this value.
        var selectInSketchProp = new BooleanProp("selectinsketch", "Select_in_sketch", false);
        selectInSketchProp.annotate().settings().markInternal();
        ps.registerProp(selectInSketchProp);

        // Only the first row of allowed dimensions feeds the filter; the default here is {{0}}, so
        // only dimension 0 entities can be picked.
        final int[][] allowedSelEdims = getAllowedSelectionEdims();
        String[] selectionDescriptions = getSelectionDescriptions();

        // A single filter instance is shared by both the geometry and the sketch point selections.
        var selFilter = new FilletSelectionFilter(geomSequence, feature, allowedSelEdims[0], GeomObjectSelectionFilter.Type.ENTITIESONLY);
        selFilter.setSingleSelection(getOutputSelAssocIds());

        // Point selection
        var pointPS = new PropSet("pointps", "point PropSet");
        pointPS.registerProp(new SelectionProperty("point", selectionDescriptions[0], selFilter));
        // This condition and the one on pointinsketchps are complementary, so exactly one of the
        // two point prop sets is shown at a time.
        pointPS.annotate().setVisibilityCondition((PropAnnotationInfo.VisibilityCondition) propSet -> {
            return !feature.getBoolean("selectinsketch"); // Show if false 
        });
        ps.registerProp(pointPS);

        // Pointinsketch
        var pointinsketchPS = new PropSet("pointinsketchps", "pointinsketch PropSet");
        var pointinsketchProp = new SelectionProperty("pointinsketch", selectionDescriptions[0], selFilter);
        pointinsketchProp.annotate().settings().markInternal();
        pointinsketchPS.registerProp(pointinsketchProp);

        pointinsketchPS.annotate().setVisibilityCondition((PropAnnotationInfo.VisibilityCondition) propSet -> {
            return feature.getBoolean("selectinsketch"); // Show if true 
        });
        ps.registerProp(pointinsketchPS);

        // Radius/Distance
        final DoubleProp sizeProp = new DoubleProp(getSizePropName(), getDisplayName(), 0.0,
            new CheckChain(new PropCheck[]{
                new NonNegativeCheck(),
                new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), geomData.uConv, feature)
            })
        );
        // The size default 0.0 passes NonNegativeCheck, but doExecute rejects any size that is not
        // positive, so the user must enter a value before the feature builds.
        ps.registerProp(createConstraintProp(sizeProp, 1, true));
        ps.registerProp(sizeProp);

        return ps;
    }
    
    
    /**
     * Key under which the size is stored and read back in doExecute; it also names the only item
     * in the size GUI group.
     */
    abstract String getSizePropName();
    
    abstract String getDisplayName();
    
    abstract String getGroupLabel();
    
    /**
     * Every name returned here gets the same one-element size array in the build options, so the
     * operation can read the size under several keys.
     */
    abstract String[] getSizePropNames();
    
    /**
     * Receives "point" indices and the size keys in params; doExecute then reads "warningvertices"
     * from errors after each call.
     */
    abstract Geom applyOperation(Geom2 input, GeomBuildOptions params, GeomBuildOptions errors);

    @Override
    public Geom[] doExecute(
            Geom[] inputGeoms, 
            ArrayList<String> labels, 
            ArrayList<Integer> boundsInInputArr,
            ArrayList<String> outputTags) {
        // Only the geometry selection drives execution; while selectinsketch is on,
        // handlePropertyEvent keeps it in step with pointinsketch.
        var points = feature.selection("point");
        final double size = feature.getDouble(getSizePropName());
        // Zero is rejected as well as negatives, so the 0.0 default fails here.
        if (size <= 0) {
            throw new FlException(getDisplayName() + "_must_be_positive");
        }

        final int nGeom = inputGeoms.length;
        // The array's runtime type is Geom2[], so applyOperation must return a Geom2, or Java
        // throws ArrayStoreException on assignment.
        Geom[] outputGeoms = new Geom2[nGeom];

        int unhandledCount = 0;
        for (int i = 0; i < nGeom; i++) {
            // For each input geometry, process the selected entities
            int[] entities = ArrayUtil.offset(points.entities(labels.get(i), 0), -1);

            // entities holds the object's selected vertex numbers shifted by -1; for example,
            // selection numbers 1 and 3 become 0 and 2 for the operation.
            var params = new GeomBuildOptions();
            // The size is wrapped once and the same array is passed under each size key.
            double[] auxData = new double[]{size};
            params.setIntArray("point", entities);
            for (String sizeProp : getSizePropNames()) {
                params.setDoubleArray(sizeProp, auxData);
            }
            var errors = new GeomBuildOptions();
            outputGeoms[i] = applyOperation((Geom2)inputGeoms[i], params, errors);
            final int[] failedVertices = errors.getIntArray("warningvertices");
            // The pre-increment gives problem ids warning1, warning2 and so on, one per object
            // with failures; for example, 2 failed of 5 selected vertices gives the message suffix
            // "#2#5#" followed by the object label.
            if (failedVertices.length > 0) {
                // Handle unhandled entities.
                var problem = (GeomProblemFeature) feature.problem().create("warning" +
                          ++unhandledCount, "GeomWarning");
                problem.set("message", "Could_not_perform_operation_on_X_of_Y_entities_for_object_Z#" +
                      failedVertices.length + "#" + entities.length + "#" + labels.get(i));
            }
        }
        // Warnings do not stop the loop, so every input object is processed and returned.
        return outputGeoms;
    }

    
    @Override
    public int[][] getAllowedSelectionEdims() {
        // new int[1] is {0}, matching dimension 0 requested from the point selection in doExecute.
        return new int[][]{new int[1]};
    }
    
    
    @Override
    public String[] getSelPropNames(boolean activeFeaturesOnly) {
        return new String[]{"point"};
    }
    
    
    @Override
    public String[] getInputPropNames() {
        return new String[]{"point"};
    }
    
    @Override
    public String[] getSelPropToUpdateInCompositeCurves() {
        // The sketch selection is reported only while selectinsketch is true; otherwise there is
        // nothing to update.
        if (feature.getBoolean("selectinsketch")) {
            return new String[]{"pointinsketch"};
        } else {
            return new String[0];
        }
    }
    
    
    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Vertices_to_" + getID().toLowerCase(Locale.ENGLISH)};
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
       return GeometryOperation.KeepType.NO;
    }
    
    @Override
    public DrawTopo getSelectionDrawTopo(GeomObjectSelection sel) {
        // A selection held by the "point" property draws on the geometry, and any other property,
        // such as pointinsketch, draws on the sketch. A selection with a non-PropValue container
        // falls back to the geometry.
        Object container = sel.getContainer();
        DrawTopo ret;
        if(container instanceof PropValue){
            PropValue selProp = (PropValue) container;
            if("point".equals(selProp.getPropertyName())){
                ret = DrawTopo.GEOM;
            }
            else{
                ret = DrawTopo.SKETCH;
            }
        }
        else{
            ret = DrawTopo.GEOM;
        }
        return ret;
    }    
    
    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List ret = new ArrayList();
        // Both point prop sets share one group; their visibility conditions decide which one
        // appears.
        ret.add(new FeatureGroupInfo("Points", true, true, new String[]{"pointps", "pointinsketchps"}));
        ret.add(new FeatureGroupInfo(getGroupLabel(), true, true, new String[]{getSizePropName()}));
        return ret;
    }
    
    @Override
    public String getDynamicDefaultFocusSelection() {
        // Focus follows whichever point selection is currently visible.
        return feature.getBoolean("selectinsketch") ? "pointinsketch" : "point";
    }
    
    
    /**
     * Set only around a mapping call and cleared in finally, so a failed mapping cannot leave
     * later events ignored.
     */
    private boolean updatingSelection = false;
    
    @Override
    public void handlePropertyEvent(
            EventWrapper onThis, 
            Object oldValue,
            Object newValue) {
        // The base handler runs before the guard check, so it still sees events caused by this
        // class's own mapping.
        super.handlePropertyEvent(onThis, oldValue, newValue);
        if(this.updatingSelection){
            // ignore selection events triggered by our own selection updates
            return;
        }
        // Switching selectinsketch off resets the sketch selection. Other events are ignored,
        // because only the geometry selection matters then.
        if(!feature.getBoolean("selectinsketch")){
            if("selectinsketch".equals(onThis.getPropName())){
                var sel = feature.selection("pointinsketch");
                sel.init(0);
            }else{
                // don't handle other prop events when selectinsketch=false 
            }
        }else{
            switch(onThis.getPropName()){
                // Switching the mode on copies the current geometry selection into the sketch
                // selection.
                case "selectinsketch":
                    this.updatingSelection = true;
                    try{
                        var selGeom = feature.selection("point");
                        var selSketch = feature.selection("pointinsketch");
                        selGeom.mapSelectionToOtherDrawTopo(selSketch);
                    }
                    catch(FlException failedMap){
                        // silently ignore a failed mapping
                    }
                    finally{
                        this.updatingSelection = false;
                    }
                    break;
                // Geometry edits are mirrored into the sketch selection, in the same direction as
                // the switch-on case.
                case "point":
                    this.updatingSelection = true;
                    try{
                        var selSketch = feature.selection("pointinsketch");
                        var selGeom = feature.selection("point");
                        selGeom.mapSelectionToOtherDrawTopo(selSketch);
                    }
                    catch(FlException failedMap){
                        // silently ignore a failed mapping
                    }
                    finally{
                        this.updatingSelection = false;
                    }
                    break;
                // Sketch edits flow the other way into "point", which is the selection doExecute
                // actually reads.
                case "pointinsketch":
                    this.updatingSelection = true;
                    try{
                        var selSketch = feature.selection("pointinsketch");
                        var selGeom = feature.selection("point");
                        selSketch.mapSelectionToOtherDrawTopo(selGeom);
                    }
                    catch(FlException failedMap){
                        // silently ignore a failed mapping
                    }
                    finally{
                        this.updatingSelection = false;
                    }
                    break;
                default:
                    // nothing to do here
                    break;
            }
        }
    }
    
}
