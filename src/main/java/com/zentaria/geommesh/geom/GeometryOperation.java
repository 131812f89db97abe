/*
 * Provides the abstract base for one node of a geometry sequence: a subclass collects input
 * geometries and builds outputs, while this class runs everything around that build. initialize
 * stores the sequence and feature, checks the space dimension and builds the property set, and
 * must run before most other methods because they dereference geomSequence, feature and propSet.
 * execute first tries the CacheManager or the feature's stored imported geometry and otherwise
 * calls buildOutputs. It then sets the feature's cache tag, registers association ids with the
 * geometry managers, replaces the feature's output objects, refreshes result selections and may
 * store the result back in the cache. Result selections flow from buildOutputSelections through
 * propagateSelections into model selection nodes, work planes and cross sections, while the
 * snapshot helpers copy build data to and from a CGHandler, and static helpers build and hash
 * rotation and work plane matrices.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.core.selection.SelectionBuilder;
import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.data.events.NODE_EVENT_TYPES;
import com.zentaria.model.dbimodel.AbstractSelection;
import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.FEATURE_STATUS;
import com.zentaria.model.dbimodel.FunctionFeature;
import com.zentaria.model.dbimodel.GEOMSEQUENCE_TYPES;
import com.zentaria.model.dbimodel.GEOM_OBJECT_STATUS;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomInfoBase;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropFeatureList;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.SEL_TYPES;
import com.zentaria.model.dbimodel.SelectionFeature;
import com.zentaria.model.dbimodel.SketchObject;
import com.zentaria.model.dbimodel.SketchSnapshotData;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ISelectionOperation;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.properties.CumulativeSelectionReferenceCheck;
import com.zentaria.model.selections.ISelectionFilter;
import com.zentaria.model.util.DrawTopo;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.model.util.GeomSequenceUtil;
import com.zentaria.model.util.IParamDatabase;
import com.zentaria.model.util.LinearGeomFeatureList;
import com.zentaria.model.util.MetaModelUtil;
import com.zentaria.model.util.SelectionModelUtil;
import com.zentaria.nativejni.cad.FlCadUtil;
import com.zentaria.nativemph.cache.CacheManager;
import com.zentaria.nativemph.cache.CachedGeom;
import com.zentaria.nativemph.cadkernel.CadKernel;
import com.zentaria.nativemph.geom.CGHandler;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativemph.geom.GeomMatrix;
import com.zentaria.nativemph.util.VectorUtil;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderDraw;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.parser.ParseUtil;
import com.zentaria.nativeutil.properties.ArrayLengthCheck;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.MinValueCheck;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.OnOffCheck;
import com.zentaria.nativeutil.properties.OnOffChoiceProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.ReferenceChoiceProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringListProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.runnable.GeomRunnable;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.classes.exprparser.ExprNode;
import com.zentaria.util.classes.exprparser.ExprParser;
import com.zentaria.util.classes.exprparser.NumberNode;
import com.zentaria.util.classes.exprparser.ParenNode;
import com.zentaria.util.classes.exprparser.SignNode;
import com.zentaria.util.classes.exprparser.SignedNode;
import com.zentaria.util.classes.exprparser.UnitName;
import com.zentaria.util.classes.exprparser.UnitNode;
import com.zentaria.util.classes.symbolic.SymbolicFormatter;
import com.zentaria.util.exceptions.CadKernelException;
import com.zentaria.util.exceptions.CsParserException;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlNumberUtil;
import com.zentaria.util.methods.FlStringUtil;
import com.zentaria.geommesh.mesh.DimensionSpec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Abstract base of geometry operations. Subclasses supply collectInputGeoms, doExecute,
 * createOutputAssoc and getKeepInputObjectsType; most other members are hooks with neutral
 * defaults (false, null, empty arrays, or an FlException with the key
 * Unsupported_geometry_operation) that subclasses override to opt in.
 */
public abstract class GeometryOperation implements IGeomOperation
{
    /**
     * Sequence that holds the feature; set by initializeGeomOp. getWpCoordName and getCoordName
     * tolerate null here, but most other methods dereference it directly.
     */
    protected GeomSequence geomSequence;
    /**
     * Model node this operation computes; side effects and event handlers read its properties,
     * problems, output objects and selections.
     */
    protected GeomFeature  feature;
    /**
     * Starts as the id passed to the constructor and is replaced in initialize by
     * GeomOperationID.ID.trueOperationId of that id; getID, hashes and cache keys read the current
     * value.
     */
    protected String       operationId;
    /**
     * Built by createPropSet during initialize and null until then, so getPropSet, getUnitProps
     * and filteredPropNames need initialize to have run.
     */
    protected PropSet      propSet;

    // True while execute registers the output objects of this operation.
    private boolean updatingGeometry;

    /**
     * Name of the reference property that points at a cumulative selection; the value "none" means
     * no contribution, as checked by contributeTo, getCumulativeSelection and
     * getContributeToNames.
     */
    public static final String CONTRIBUTETO      = "contributeto";
    /**
     * On/off property; when on, or when the feature contributes to a cumulative selection,
     * updateResultSelections builds the output selections.
     */
    public static final String SELRESULT         = "selresult";
    /**
     * Level property registered under the "on" value of SELRESULT; its value, such as "all", "dom"
     * or "off", decides in isShowSelection which output selections become selection nodes.
     */
    public static final String SELRESULTSHOW     = "selresultshow";
    
    /**
     * getCoordName switches to work plane names when workplanesrc holds something other than
     * "this" or workplane something other than "xyplane"; filteredPropNames hides every property
     * whose name starts with workplane.
     */
    protected static final String WORKPLANE_SRC_PROP= "workplanesrc";
    protected static final String WORKPLANE_PROP    = "workplane";

    /**
     * Relative tolerance: setDoubleIfChanged and its array and matrix variants multiply it by a
     * scale, so for scale 1000 values closer than 1e-7 count as unchanged and are not written.
     */
    private static final double TOLERANCE = 1e-10;
    
    /**
     * Selects how execute reuses earlier results. YES looks up CacheManager by computeCacheKey and
     * may store builds there; IMPGEOM reuses and stores the feature's imported geometry; IMPGEOM
     * and SELF_IMPGEOM both make usesImportedCache true, which feeds the imported cache tag into
     * keys and output tags.
     */
    public enum CacheType {
    	YES,        //< Normal caching, keyed on the input objects
    	IMPGEOM,    //< Uses keying based on imported geoms
    	/**
    	 * Counts as an imported cache in usesImportedCache, but execute neither reuses nor stores
    	 * imported geometry for it and skips finalizeGeoms on its outputs.
    	 */
    	SELF_IMPGEOM,
    	/**
    	 * No CacheManager lookup and no imported geometry reuse, so each execute builds again;
    	 * getImportedCacheTag still returns the feature's imported tag for it.
    	 */
    	NO,
    }

    /**
     * Extended by subclasses to also register properties etc.
     * @param sequence
     * @param feature
     */
    public final void initialize(GeomSequence sequence, GeomFeature feature) {
        // The sequence and feature must be stored first: the dimension check calls getID and
        // getDescription, and addSelectionProps and its side effects read geomSequence and feature
        // when the property set is built next.
        initializeGeomOp(sequence, feature);
        this.propSet = createPropSet(new SequenceInfo(feature, sequence));
        // The id is switched only after the property set exists, so everything built above,
        // including the sdim range check, saw the constructor id.
        setOperationId(GeomOperationID.ID.trueOperationId(getID()));
    }

    /**
     * Subclasses may override this to specialize the property set based on the
     * sequence type and/or accessing other feature properties. 
     * @param seqInfo
     * @return property set of this operation node
     */
    public PropSet createPropSet(SequenceInfo seqInfo) {
        // Default delegates to buildPropSet; overrides can inspect seqInfo or other feature
        // properties before choosing what to register.
        return buildPropSet(seqInfo);
    }
    
    /**
     * Get property description, possibly specialized by subclass based on the sequence type.
     * @param sequenceInfo
     * @return description
     */
    protected PropSet buildPropSet(SequenceInfo sequenceInfo) {
        PropSet propSet = new PropSet("Geom_Prop", "Geometry_Operation_Properties");

        // usesUnitConverter defaults to true; an override returning false leaves this set without
        // the sequence's unit converter.
        if ( usesUnitConverter() ) {
            propSet.setUnitConverter(sequenceInfo.uConv);
        }
        addSelectionProps(propSet, sequenceInfo);
        // Operations reporting input selections get a hidden internal cumselkey string with
        // default "0", marked noRebuild so edits to it do not trigger a rebuild; defeaturing
        // sequences never get it.
        if ( hasInputSelections() && !sequenceInfo.isGeomDefeaturing ) {
            Property p = new StringProp("cumselkey", "Input cumulative selection contribution key", "0");
            p.annotate().noRebuild().hidden().internal();
            propSet.registerProp(p);
        }
        return propSet;
    }
    
    protected void addErrorDescriptionProp(PropSet propSet) {
        // Starts with no choices and stays hidden; subclasses call this when they need an error
        // description property.
        MultiChoiceProp props = new MultiChoiceProp("errseldescr", "Error description", new String[0]);
        props.annotate().hidden();
        propSet.registerProp(props);
    }

    protected void addSelectionProps(PropSet propSet, SequenceInfo sequenceInfo) {
        // A negative value from maxEDimFeatureSelections ends the method here, so neither the
        // result selection properties nor addOperationProps are registered for such an operation.
        int maxEDim = maxEDimFeatureSelections(sequenceInfo);
        if ( maxEDim < 0 ) {
            // No selections generated from this feature
            return;
        }
        propSet.setCurrentGroupDescription("Selections_of_resulting_entities");
        // Null when the operation runs without a sequence; the reference check for contributeto
        // then receives null as the list of existing selections.
        GeomObjectSelectionFeatureList existingSelList = geomSequence == null ? null : geomSequence.selection();
        // The plain string property with the single choice none is the default behind the
        // reference property, so an unset contribution reads as "none".
        PropChoices contributeToChoice = new PropChoices(new String[] {"none"}, new String[] {"None"});
        StringProp root = new StringProp(CONTRIBUTETO, "Contribute_to", "none", contributeToChoice);
        CumulativeSelectionReferenceCheck contributeToRefCheck = new CumulativeSelectionReferenceCheck(feature, geomSequence, existingSelList, "none");
        ReferenceProperty contributeToRef = new ReferenceProperty(CONTRIBUTETO, "Contribute_to", contributeToRefCheck);
        // Marked noRebuild and resultSelection: changing the target cumulative selection updates
        // selections through handlePropertyEvent instead of rebuilding geometry.
        ReferenceChoiceProp contributeToProp = new ReferenceChoiceProp(contributeToRef);
        contributeToProp.annotate().noRebuild().resultSelection().referenceType("Cumulative_selection");
        contributeToProp.setDefaultProp(root);
        propSet.registerProp(contributeToProp);
        
        ChoiceProp outputSelProp = new OnOffChoiceProp(SELRESULT, "Resulting_objects_selection", "off");
        outputSelProp.annotate().noRebuild().resultSelection();
        // Toggling SELRESULT recomputes the result selections at once, except while the feature is
        // still initializing and its properties are being filled.
        outputSelProp.addSideEffect(new SideEffect() {
            @Override
            public void activate(Property p) {
                if (!feature.isInitializing()) {
                    updateResultSelections();
                }
            }
        });
        propSet.registerProp(outputSelProp);
        // Registered under the "on" value: levels from 0 up to maxEDim, the object level offered
        // in subsequences and work planes, and "all" not preferred as default.
        outputSelProp.registerProp("on", createShowSelectionProp(SELRESULTSHOW, sequenceInfo, 0, maxEDim, true, false));

        // If edges are included (i.e. maxEDim>1), then add a selection color choice
        if (maxEDim>1 && (sequenceInfo.sequenceType==GEOMSEQUENCE_TYPES.STANDARD ||
                          sequenceInfo.sequenceType==GEOMSEQUENCE_TYPES.WORK_PLANE ||                      
                          sequenceInfo.sequenceType==GEOMSEQUENCE_TYPES.SUBSEQUENCE  )) {
            
            // Only standard, work plane and subsequence sequences get the color choice; other
            // sequence types keep just the on/off and level properties.
            ChoiceProp colorProp = SelectionBuilder.COLOR.createColorProp(propSet, feature);
            SideEffect se = new SideEffect() {
                @Override
                public void activate(Property p) {
                    if (!feature.isInitializing()) {
                        updateSelectionColors();
                    }
                }
            };
            
            // The color choice and its nested customcolor value share one side effect, so editing
            // either repaints the selection nodes through updateSelectionColors without a rebuild.
            Property model=colorProp;
            Property custom=colorProp.getFromAllProperty("customcolor");
            for (Property p: new Property[] { model, custom }) {
                p.addSideEffect(se);
                p.annotate().noRebuild().resultSelection();         
            }            
            
            // Registered under "on" like the level property, so color settings belong to the
            // enabled state of result selections.
            outputSelProp.registerProp("on", colorProp);
        }
        
        // Subclass properties land in the same group because the group description is reset only
        // afterwards.
        addOperationProps(propSet, sequenceInfo);
        // Clearing the group keeps properties registered later by subclasses out of the
        // result-selection group.
        propSet.setCurrentGroupDescription(null);
    }
    
    /**
     * Additional selection properties may be created by the individual operations
     * (by overriding this method). They will be shown in the same group as the output selections.
     * The base class version does nothing.
     * @param propSet
     * @param sequenceInfo
     */
    protected void addOperationProps(PropSet propSet, SequenceInfo sequenceInfo) {
    }
    
    /** Returns the names of the properties that control the selections of the result.
     * @return the property names, empty if the operation has no such properties
     */
    public String [] getSelectionsOfResultProps() {
        // Order is SELRESULT, then subclass additions, then CONTRIBUTETO, each only if the feature
        // has that property; filteredPropNames removes these names from the main settings group.
        ArrayList<String> outSelProps = new ArrayList<String>();
        if ( feature.hasProperty(SELRESULT)) {
            outSelProps.add(SELRESULT);
        }

        addSelectionsOfResultProps(outSelProps);
        
        if ( feature.hasProperty(CONTRIBUTETO)) {
            outSelProps.add(CONTRIBUTETO);
        }

        
        return outSelProps.toArray(new String [outSelProps.size() ] );
    }

    /** Base class implementation does nothing. Derived classes may add their own props.
     * @param outSelProps - add property names to this list
     */
    protected void addSelectionsOfResultProps(ArrayList<String>outSelProps) {
    }

    /**
     * Create SelectionProp with selection of one of the selection levels
     * @param name - name of the property
     * @param sequenceInfo The sequence info. The selections offered are based on this (e.g. "dom" if appropriate if dimension 3) etc.
     * @param minEDim minimum entity dim for native level used directly for the result
     * @param maxEDim maximum entity dim for native level used directly for the result 
     * @param offerObjectSelection extra property for objects handled as well (object sequence)
     * @param offerAllLevelSelection prefer "all" levels as the default value.
     * @return the selection val property 
     */
    final protected Property createShowSelectionProp(String name, SequenceInfo sequenceInfo,int minEDim, int maxEDim, boolean offerObjectSelection, boolean offerAllLevelSelection) {
        // Levels are added in a fixed order: all, obj, dom, bnd, edg, pnt, off. Example: sdim 3,
        // minEDim 0, maxEDim 3 in a standard sequence gives all, dom, bnd, edg, pnt, off, and in a
        // subsequence obj follows all. With sdim 1, minEDim 0, maxEDim 1 the list is all, dom,
        // bnd, off, because pnt needs sdim above 1.
        ArrayList<String> levels = new ArrayList<String>();
        ArrayList<String> levelsNames = new ArrayList<String>();
        levels.add("all");
        levelsNames.add("All_levels");
        if ( offerObjectSelection &&
             ( sequenceInfo.sequenceType==GEOMSEQUENCE_TYPES.SUBSEQUENCE ||
               sequenceInfo.sequenceType==GEOMSEQUENCE_TYPES.WORK_PLANE )) {

            levels.add("obj");
            levelsNames.add("Object_selection");            
        }
        int sdim = sequenceInfo.sdim;
        if ( minEDim <= sdim && sdim <= maxEDim) { 
            levels.add("dom");
            levelsNames.add("Domain_selection");
        }
        // Boundaries have dimension sdim-1, so in a 2D sequence with minEDim 0 and maxEDim 1 the
        // level bnd is offered but dom is not.
        if ( minEDim <= sdim-1 && sdim-1 <= maxEDim ) {
            levels.add("bnd");
            levelsNames.add("Boundary_selection");
        }
        // Edges form a level of their own only in 3D; in 2D entity dimension 1 is already the
        // boundary level.
        if ( sdim==3 && minEDim <= 1 && 1 <=maxEDim ) {            
            levels.add("edg");
            levelsNames.add("Edge_selection");            
        }  
        if ( sdim>1 && minEDim <= 0 && maxEDim>=0) {
            levels.add("pnt");
            levelsNames.add("Point_selection");            
        }
        // Off is always assumed in the set of alternatives
        levels.add("off");
        levelsNames.add("Off");
        SelectionValueProp choices = new SelectionValueProp(this,levels.toArray(new String[levels.size()] ),levelsNames.toArray(new String[levelsNames.size()] ));
        String groupDescr = GeomSequenceUtil.getShowSelectionDescription(sequenceInfo.sequenceType);
        // resolveValue receives the candidate defaults in the order dom, bnd, edg, pnt, with all
        // put in front only when offerAllLevelSelection is set.
        String defaultValue = choices.resolveValue(null, 
                offerAllLevelSelection?new String[]{"all","dom","bnd","edg","pnt"} :
                                       new String[]{"dom","bnd","edg","pnt"});
        StringProp p = new StringProp(name, groupDescr,
                defaultValue, choices);
        
        p.annotate().noRebuild().resultSelection();
        // Changing the level only re-propagates the existing output selections to selection nodes;
        // neither the selections nor the geometry are rebuilt, and nothing happens during
        // initialization.
        p.addSideEffect( new SideEffect() {
            @Override
            public void activate(Property p) {
                if (!feature.isInitializing()) {
                    propagateSelections();
                }
            }
        }
                );
        return p;
        
    }

    /**
     * Initialize geom operation without PropSet/PropValue
     * @param geomSequence
     * @param feature
     */
    public final void initializeGeomOp(GeomSequence geomSequence, GeomFeature feature) {
        this.geomSequence = geomSequence;
        this.feature = feature;        
        // Operations that override skipsDimensionCheck can sit in sequences of any dimension; all
        // others must pass both checks below or initialization fails.
        if (!skipsDimensionCheck()) {
            int sdim = geomSequence.getSDim();
            // A negative space dimension means the sequence itself is inconsistent and is reported
            // as a RuntimeException rather than a user-facing FlException.
            if ( sdim < 0 ) {
                throw new RuntimeException("Internal error in geometry, undefined dimension." );
            }
            // The message key carries the description and the dimension as #-separated arguments;
            // for example an operation whose range is 3 to 3 fails here in a 2D sequence with
            // argument 2.
            if ( ! isDimensionDefined(sdim)) {
                throw new FlException("X_is_not_defined_in_sdim_eq_Y#"+getDescription()+"#"+String.valueOf(sdim) );
            }
        }
    }

    /**
     * Override if you don't want unit conversion
     * @return
     */
    protected boolean usesUnitConverter(){
        return true;
    }

    /**
     * If geometry operations can be used for multiple sequence dimensions
     * @return
     */
    protected boolean skipsDimensionCheck() {
        return false;
    }
    
    /**
     * Dynamic coordinate name provider using referenced work plane.
     * @return
     */
    public CoordStringProp getDynamicCoordNames() {
        return new CoordStringProp(feature,"");
    }

    /**
     * Dynamic coordinate name provider using referenced work plane.
     * @return
     */
    public static CoordStringProp getDynamicCoordNames(GeomFeature feature) {
        return new CoordStringProp(feature,"");
    }

    
    /**
     * Dynamic coordinate name provider using referenced work plane and a property prefix.
     * @param prefix Prefix for property reference
     * @return
     */
    public CoordStringProp getDynamicCoordNames(String prefix) {
        return new CoordStringProp(feature,prefix);
    }

    /**
     * Get Coordinates names provider. The value will be a coordinate pair, e.g. "x, y"
     * @return {@link PairNameProvider} that implements the coordinate names.
     */
    public PairNameProvider getDynamicCoordPairNames() {
        return new PairNameProvider(feature,"");
    }
    
    /**
     * Get Coordinates names provider. The value will be a coordinate pair, e.g. "x, y"
     * @return {@link PairNameProvider} that implements the coordinate names.
     */
    public static PairNameProvider getDynamicCoordPairNames(GeomFeature feature) {
        return new PairNameProvider(feature,"");
    }

    public String getWpCoordName(int coord)
    {
        // Without a sequence a placeholder "#x" plus the index is returned; otherwise work plane
        // names are always requested, unlike getCoordName which decides per feature.
        if ( geomSequence==null) {
            return("#x"+coord);
        }
        return geomSequence.getCoordName(coord,true);        
    }

    /**
     * Get the name for a coordinate, using work plane names when the feature refers to a work plane.
     * @param coord coordinate direction
     * @return coordinate name
     */
    public String getCoordName(int coord)
    {
        if ( geomSequence==null) {
            return("#x"+coord);
        }
        // Work plane names are used inside a work plane sequence, or when the initialized feature,
        // unless its operation is Revolve, refers to a work plane other than xyplane or to a
        // source other than this. Example: workplane wp1 gives work plane names; workplane xyplane
        // with workplanesrc this gives ordinary names.
        boolean isWorkPlane = geomSequence.isWorkPlane() || 
                (!feature.isInitializing() && !(feature.getOperationID().equals("Revolve")) &&
                ( ( feature.hasPropValue(WORKPLANE_PROP) && !feature.getString(WORKPLANE_PROP).equals("xyplane") ) ||
                  ( feature.hasPropValue(WORKPLANE_SRC_PROP) && !feature.getString(WORKPLANE_SRC_PROP).equals("this") ) ) );
        
        return geomSequence.getCoordName(coord, isWorkPlane);        
    }

    /**
     * Returns the array of displayable coordinate names.
     */
    public String[] getCoordNames() {
        // Unlike getCoordName this needs a sequence, since the array length is the sequence's
        // space dimension.
        String[] coordNames = new String[geomSequence.getSDim()];
        for (int coord = 0; coord < coordNames.length; ++coord) {
            coordNames[coord] = getCoordName(coord);
        }
        return coordNames;
    }

    public void addEventHandlers(EventManagerWrapper eventManager)
    {
        // Both handlers are registered on the feature itself; handlePropertyEvent and
        // handleEntityEvent below receive the resulting events.
        eventManager.addPropertyEventHandler(feature, "geom_feat_any_prop_changed", feature,
                MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT, new String[0]);
        eventManager.addEntityEventHandler(feature, "remove_geom_feature", feature, NODE_EVENT_TYPES.REMOVE,
                MetaModelUtil.META_EVENT_INFO.MODIFY_PERMANENT);
    }
    
    public void handlePropertyEvent(EventWrapper owner, Object oldVal, Object newVal)
    {
        // Only CONTRIBUTETO changes are acted on; all other property events pass through
        // unchanged.
        String changedPropName = owner.getPropName();
        if (CONTRIBUTETO.equals(changedPropName)) {
            // The previous cumulative selection is told its contributions changed only while it is
            // still in the model, so a selection being deleted is left alone.
            if(oldVal instanceof CumulativeSelection && 
                    ((CumulativeSelection) oldVal).isInModel()) {
                ((CumulativeSelection) oldVal).notifyContributionChanged();
            }
            // For a new cumulative selection the output selections are rebuilt first when
            // SELRESULT has a value and the feature is initialized, so the target can see them
            // when it is notified; switching to none skips this block.
            if(newVal instanceof CumulativeSelection){
                if (!(feature.isInitializing()) && feature.hasPropValue(SELRESULT)) {
                    ArrayList<GeomObjectSelectionFeature> allSel = new ArrayList<GeomObjectSelectionFeature>();
                    buildOutputSelections(allSel);    
                    // Updating selection to make sure, that they are registered with cumsel.
                    feature.updateOutputSelections(allSel,0);
                    updateVisibilityFlags();
                }
                ((CumulativeSelection) newVal).notifyContributionChanged();
            }
            // Runs for every contributeto change, including a switch to none, so status, hash keys
            // and later input selections follow the new reference.
            refreshDependents();
        }
    }
    
    protected void refreshDependents()
    {
        // Status is refreshed from the input objects before the sequence hash key is recomputed,
        // so the hash sees the new state.
        feature.updateStatusDueToInputObjects();
        geomSequence.updateHashKey();

		// With no built feature an empty tag is passed to the state check below.
		GeomFeature lastFeature = geomSequence.getLastBuiltFeature();
		String lastFeatureTag = lastFeature != null ? lastFeature.tag() : "";
		if (geomSequence.isCurrentStateCorrectIgnoreCumSelKey(lastFeatureTag)) {
			GeomFeatureList geomFeatureList = geomSequence.feature();
			int thisIndex = geomFeatureList.index(lastFeatureTag);
			// Only the feature right after the last built one refreshes its input selections, and
			// only when this feature is at or before that last built one. Example: features a, b,
			// c, d with c last built and this feature b: index 2, 2+1 < 4 and 2 >= 1, so d
			// updates.
			if (thisIndex + 1 < geomFeatureList.size() && thisIndex >= geomFeatureList.index(feature.tag()))
            {
				((GeomFeature) geomFeatureList.get(thisIndex + 1)).updateInputSelections();
            }
		}
		
		// In a work plane sequence the enclosing work plane feature's operation repeats these
		// steps, so its outer sequence also updates status and hash.
		if ( geomSequence.isWorkPlane()) {
		    WorkPlaneFeature wpFeature = (WorkPlaneFeature)geomSequence.getContainer();
		    GeometryOperation wp = (GeometryOperation)wpFeature.getOperation();
		    wp.refreshDependents();
		}
    }
    
    /**
     * Act on a feature property change during initialization or property changed
     * @param fromDefault
     * @param changedProp property that has changed value
     */
    public void notifyPropertyChanged(boolean fromDefault, PropValue changedProp ) {
    }

    public void handleEntityEvent(EventWrapper object)
    {
        // Only the removal of this operation's own feature is handled; addEventHandlers registers
        // the removal handler on that feature.
        if ( object.getEventType() == NODE_EVENT_TYPES.REMOVE ) {
            if (object.getObject() == this.feature ) {
                // When the sequence is gone from the model no selections are cleaned up here.
                if ( geomSequence == null || geomSequence.isInModel()==false ) {
                    return;
                }
                // Passing null removes every output selection of the feature.
                feature.deleteOutputSelection(null);

                // Each cumulative selection this feature contributed to that still exists is
                // notified, so it can drop the removed contribution.
                String contributesTo[] = getContributeToNames();
                for (String tag:contributesTo) {
                    if (geomSequence.selection().hasTag(tag) ) {
                        ((CumulativeSelection)geomSequence.selection(tag)).notifyContributionChanged();
                    }
                }
            }
        }
    }

    public void handleListEvent(EventWrapper info) {
    }

    /**
     * If geometry operation is valid for dimension
     * @param sdim
     * @return
     */
    protected boolean isDimensionDefined(int sdim)
    {
        // Both ends of the range from GeomOperationID are inclusive: a range {2,3} accepts sdim 2
        // and 3 and rejects 1.
        int[] sdimRange = GeomOperationID.ID.sdimRange(getID());
        if ( sdimRange[0]<=sdim && sdim<=sdimRange[1]) {
            return true;
        }
        return false;
    }

    /**
     * The id given here is only the registration id; initialize replaces it with the true
     * operation id.
     */
    public GeometryOperation(String operationId) {
        this.operationId = operationId;
    }

    /**
     * Unique string id for operation
     * @return
     */
    public final String getID() {
        return operationId;
    }

    /**
     * Sets the id.
     * @param operationId  unique string id for component
     */
    protected final void setOperationId(String operationId)
    {
        this.operationId = operationId;
    }
    
    @Override
    public final PropSet getPropSet()
    {
        return propSet;
    }

    /**
     * List of child error types. 
     * @return
     */
    public String [] getAllowedSubOperations() {
        // Problem node types that may be created as children of this feature, such as the
        // GeomWarning nodes made by warnEmptyObjects and the build tasks.
        return new String[]{"GeomError","GeomWarning",
                "GeomWarningCrd","GeomWarningSel","GeomWarningSel2","GeomWarningObjSel"};
    }

    public boolean hasSelection() {
        return false;
    }

	/**
	 * Find selection to which PreSelection should refer.
	 * @param selFeature
	 * @param partNo
	 * @return the selection of the first geometry selection property, or null if there is none
	 */
	public AbstractSelection getSelectionToApplyPreSelectionTo(GeomFeature selFeature, int partNo) {
		// Properties are scanned in property set order and the first GEOM_SELECTION property wins;
		// partNo is not consulted, and operations without such a property return null.
		Property[] props = getPropSet().getAllProperties();
		for (Property prop : props) {
			if (prop.getType() != Property.PropertyType.GEOM_SELECTION) {
				continue;
			}

			return selFeature.selection(prop.getName());
		}

		return null;
	}	

    protected String makeObjectTag(int index)
    {
        // Tags are the feature tag followed by the one-based index in parentheses; for example
        // feature f1 gives f1(1) for its first output.
        return feature.tag()+"("+index+")";
    }
    
    public boolean isAttributeOperation() {
		return false;
	}
    
    public boolean isSingleton() {
        return false;
    }
    /**
     * Short name for operation
     * @return
     */
    public final String getShortName() {
        return GeomOperationID.ID.shortName(getID());
    }

    /**
     * Get human readable description of operation (e.g. for error reporting)
     * @return String
     */
    @Override
    public String getDescription() {
        return GeomOperationID.ID.description(getID());
    }

    /**
     * Cache key from the cache tags of the input features, the feature position and its key.
     * @return
     */
    protected long computeCacheKey()
    {
    	// Six ordered tag sets, one per input selection property; LinkedHashSet drops duplicate
    	// parent features while keeping first-seen order, which matters because the arrays built
    	// from them are ordered inputs to the key.
    	LinkedHashSet<String> usedFeaturesTags0 = new LinkedHashSet<String>();
    	LinkedHashSet<String> usedFeaturesTags1 = new LinkedHashSet<String>();
    	LinkedHashSet<String> usedFeaturesTags2 = new LinkedHashSet<String>();
    	LinkedHashSet<String> usedFeaturesTags3 = new LinkedHashSet<String>();
    	LinkedHashSet<String> usedFeaturesTags4 = new LinkedHashSet<String>();
    	LinkedHashSet<String> usedFeaturesTags5 = new LinkedHashSet<String>();

    	// Operations that skip the dimension check treat every active feature before this one as
    	// input; the loop stops at this feature, so later features never affect the key.
    	if ( skipsDimensionCheck() )
    	{
    		for ( PropFeature usedFeature : (List<PropFeature>) (List) geomSequence.getActiveFeatures()) {
    			if ( usedFeature == feature ) {
    				break;
    			}
    			usedFeaturesTags0.add(usedFeature.tag());
    		}
    	}
    	else
    	{
			collectInputFeatureSets(usedFeaturesTags0, usedFeaturesTags1, usedFeaturesTags2, usedFeaturesTags3, usedFeaturesTags4, usedFeaturesTags5);
    	}

    	// Each collected tag must exist in the linear feature list, since its cache tag is read
    	// from there.
    	LinearGeomFeatureList linear = geomSequence.getFeatureLinear();
    	// Set 0 gets one extra slot at the end for getExtraCacheKey plus calcExtraInputKey.
    	// Example: two input features give an array of length 3 holding their two cache tags and
    	// then the extra key.
    	long[] cacheTags0 = new long[usedFeaturesTags0.size() + 1];
    	int i=0;
    	for (String tag:usedFeaturesTags0) {
    		cacheTags0[i++] = linear.feature(tag).getCacheTag();
    	}
    	cacheTags0[i] = getExtraCacheKey() + calcExtraInputKey();

    	long[] cacheTags1 = new long[usedFeaturesTags1.size()];
    	i=0;
    	for (String tag:usedFeaturesTags1) {
    		cacheTags1[i++] = linear.feature(tag).getCacheTag();
    	}

    	long[] cacheTags2 = new long[usedFeaturesTags2.size()];
    	i=0;
    	for (String tag:usedFeaturesTags2) {
    		cacheTags2[i++] = linear.feature(tag).getCacheTag();
    	}

    	long[] cacheTags3 = new long[usedFeaturesTags3.size()];
    	i=0;
    	for (String tag:usedFeaturesTags3) {
    		cacheTags3[i++] = linear.feature(tag).getCacheTag();
    	}

    	long[] cacheTags4 = new long[usedFeaturesTags4.size()];
    	i=0;
    	for (String tag:usedFeaturesTags4) {
    		cacheTags4[i++] = linear.feature(tag).getCacheTag();
    	}

    	long[] cacheTags5 = new long[usedFeaturesTags5.size()];
    	i=0;
    	for (String tag:usedFeaturesTags5) {
    		cacheTags5[i++] = linear.feature(tag).getCacheTag();
    	}

    	// Handle parent-child for using CG parent feature
		int cghParentId = getCGHParent();
		// extraPart records where the feature sits: its index in the linear list, or for a
		// composite curve component a mix of its index in the parent list, the parent's id and the
		// parent container's linear index, in int arithmetic that may wrap.
		int extraPart;
		if (cghParentId==-1) {
			extraPart = linear.index(feature.tag());
		} else {
			GeomFeatureList cghParent = (GeomFeatureList)feature.getContainer();
			extraPart = cghParent.index(feature.tag())*(-1640231525) + cghParentId;
			extraPart *= -1650231507;
			extraPart += linear.index(cghParent.getContainer().getTag());
		}
    	
    	// The string part appends feature id, operation id and space dimension to extraPart, so
    	// moving the feature or changing the operation or dimension each yields a different key.
    	long result = CacheManager.getKey(cacheTags0, cacheTags1, cacheTags2, cacheTags3, cacheTags4,
    			cacheTags5, extraPart + "." + feature.getId() + getID()+geomSequence.getSDim(), feature.getKey() );

        // Imported-cache operations also depend on the imported geometry, so its cache tag is
        // mixed in with long arithmetic that may wrap.
        if ( usesImportedCache()) {
            result += 2311L*feature.getCacheTagImported(); // prime
        }
        
        return result;
    }

    /**
     * Update the hash key of the feature (and of its sequence) if it has changed.
     */
    public final void updateHashKey()
    {
        // Inside a work plane the relevant sequence is the one containing the work plane feature,
        // not the work plane's own sequence.
        boolean workPlane = this.geomSequence.isWorkPlane();
        WorkPlaneFeature workPlaneFeature = null;
        GeomSequence actualSequence = this.geomSequence;
        if ( workPlane ) {
            workPlaneFeature = (WorkPlaneFeature)this.geomSequence.getContainer();
            actualSequence = workPlaneFeature.getSequence();
        }
        // Hash keys are updated here only when that relevant sequence is a subsequence; for other
        // sequences the method returns without changes.
        if ( actualSequence.isSubsequence() ) {
            // Components of a composite curve defer to the parent composite feature and return
            // without touching their own key.
            PrimitiveModelEntity container = feature.getContainer().getContainer();
            if (container instanceof GeomFeature && ((GeomFeature)container).getOperation() instanceof PrimCompositeCurve) {
                // Update parent instead
                ((GeomFeature)container).updateHashKey();
                return;
            }
            long hashKey = calcHashKey();
            // The stored key changes only when the computed one differs; then the sequence hash
            // follows, and in a work plane the work plane feature's own hash and its outer
            // sequence are refreshed too.
            if ( hashKey != feature.getHashKey()) {
                feature.setHashKey(hashKey);
                geomSequence.updateHashKey();                        
                if ( workPlane ) {
                    workPlaneFeature.setHashKey(workPlaneFeature.getOperation().calcHashKey());
                    actualSequence.updateHashKey();                        
                }
            }
        }
    }
    /**
     * Calculation the operation hash. Subclasses can't override this.
     * @return Calculated hash value
     */
    @Override
    final public long calcHashKey() {
        // The key is built step by step with multiplier 997: hash of the id, times 997, plus the
        // property hash, times 997, plus the imported cache tag. Example: id hash 1, property hash
        // 2, imported tag 0 gives (1*997+2)*997 = 996003.
        long hashKey = FlStringUtil.getLongHash(getID());
        hashKey *= 997;
        hashKey += feature.calcPropHashKey();
        hashKey *= 997;
        hashKey += getImportedCacheTag();
        // The label is folded in only when the feature has output selections, so renaming a
        // feature without them leaves the hash unchanged.
        if ( !feature.getOutputSelection().isEmpty()) {
            hashKey *= 997;
            hashKey += FlStringUtil.getLongHash(feature.label());
        }		
        
        return hashKey;	
    }

    public GeomSubsequence getSubsequence()
    {
        return null;
    }

    public void setSubsequenceKeyListenerEnabled(boolean a) {
    }

    public void setMeshPartKeyListenerEnabled(boolean a) {
    }
    
    /**
     * Return cache tag for geometries keyed from imported geometry
     * @return
     */
    protected long getImportedCacheTag()
    {
        // YES caching ignores imported geometry; every other cache type, including NO, returns the
        // feature's stored imported tag.
        if (getCacheType() == CacheType.YES) {
            return 0;
        }
        return feature.getCacheTagImported();    
    }

    /*
     * Update cacheTag for this node in GeomFeature
     */
    public final void preExecute()
    {
        // Unbuilt features keep their old cache tag; only built ones get a freshly computed key.
        if ( feature.isBuilt()) {
            feature.setCacheTag(computeCacheKey());
        }
    }


    /**
     * Hook called by execute before the inputs are collected; the base version does nothing.
     */
    protected void executeWorkPlaneSequence(List<GeomFeatureList> seqFeatLists) {
        
    }


    /**
     * Fills three parallel lists for execute: output names, the entity dimensions to match and one
     * association id block per input; an FlException from here aborts execute.
     */
    protected abstract Geom[] collectInputGeoms(ArrayList<String> namesOut, ArrayList<Integer> entityDimToMatch, ArrayList<int[]> inAssocID) throws FlException;

    
    /**
     * Build the output geoms from the inputs.
     * @param namesOut
     * @return
     */
    protected Geom[] buildOutputs(Geom[] inputs, ArrayList<String> namesOut, ArrayList<Integer> entityDimToMatch, ArrayList<String> outputTags, List<GeomFeatureList> seqFeatLists)
    {        
        // Default ignores seqFeatLists and passes the rest to doExecute; outputTags may be left
        // empty, in which case execute names the outputs with makeObjectTag.
        return doExecute(inputs, namesOut, entityDimToMatch, outputTags);
    }
    

    /**
     * Perform create/modify operation
     * @param inputs
     * @param namesOut
     * @param outputTags
     * @return objects
     */
    
    protected abstract Geom[] doExecute(Geom[] inputs, ArrayList<String> namesOut, ArrayList<Integer> entityDimToMatch, ArrayList<String>outputTags);
    
    public Geom doExecutePrimitive() {
        // Only operations that override this support building a single primitive geometry.
        throw new RuntimeException("Internal geometry error.");
    }

    /**
     * Build one association id per output object from the feature id and its cache tag.
     * @param outputObjects
     * @return
     */
    protected int[][] buildOutputAssocIds(Geom[] outputObjects)    {
        // Gives each output an id block {feature id, output index, high half of the cache tag, low
        // half plus the geometry's index offset}; execute sets the feature's cache tag before any
        // of these builders run.
        int [][] outputAssoc;        
        int featureId         = feature.getId();

        long cacheTag = feature.getCacheTag();
        // 64-bit key is split to be used in int[]
        int hashKey   = (int)( cacheTag & 0xffffffffl);
        int replica   = (int)( cacheTag >> 32 );
        
        int nOuts = outputObjects.length;
        outputAssoc = new int[nOuts][];
        for (int i = 0; i < nOuts; i++)         {
            int computedIndex = hashKey + outputObjects[i].getIndexOffset();
            outputAssoc[i]       = new int[] { featureId, i, replica, computedIndex    };
        }

        return outputAssoc;    
    }
    
    
    /**
     * Copy of a single input association block with the index entry set to -1.
     * @param inAssoc
     * @return
     */
    protected int [][] makeUnitAssoc(int [][] inAssoc)
    {
        // Expects exactly one input block; the assert checks this only with assertions enabled.
        assert inAssoc.length==1;
        
        // The deep copy leaves the caller's array unchanged; only the copy's second entry becomes
        // -1.
        int [][] unit = ArrayUtil.deepCopy(inAssoc);
        unit[0][1]=-1;
        return unit;
    }

    public int [][] createOutputAssoc(Geom[] result, Geom[]inputObjects,  int[][]inAssoc, List<GeomFeatureList> seqFeatLists, boolean modify) {
        // Default drops inputObjects and modify and defers to the abstract three-argument version.
        return createOutputAssoc(result, inAssoc, seqFeatLists);
    }

    public abstract int [][] createOutputAssoc(Geom[] result, int[][]inAssoc, List<GeomFeatureList> seqFeatLists);

    
    protected final void addOutputAssocs(Geom[] resultObjects, int[][] outAssoc, int[][] inAssoc, int mode, List<GeomFeatureList> seqFeatLists) {
        // The same associations go to the sequence's current geometry manager and to the manager
        // of each extra feature list, so every scene gets them.
        geomSequence.geomManagerNative().getGeomManagerNewVersion().addAssoc(resultObjects, outAssoc, inAssoc, mode);
        for ( GeomFeatureList fl: seqFeatLists) {
            GeomManager geomMan = fl.getGeomManager();
            geomMan.addAssoc(resultObjects, outAssoc, inAssoc, mode);
        }
    }
    
    /**
     * Create association IDs without calling geometry kernel.
     * @param result resulting Objects (in entity dim order)
     * @param inAssoc The list of input assoc IDs of the corresponding input objects.
     * @param nrOutputObjectsForInput array containing the cumulative number of output objects for each input.
     * @param seqFeatLists
     * @return the output association ids
     */
    final protected int[][] createAssocIds(Geom[] result, int[][] inAssoc, int[] nrOutputObjectsForInput, List<GeomFeatureList> seqFeatLists) {
        // nrOutputObjectsForInput holds running totals: entry i counts the outputs of inputs 0 to
        // i. Example: totals {2, 5} assign outputs 0-1 to input 0 and outputs 2-4 to input 1.
        assert(nrOutputObjectsForInput.length==inAssoc.length);
		int[][] outAssoc = buildOutputAssocIds(result);
        // The same grouping is registered with the sequence's manager and then with each extra
        // feature list's manager.
        addAssocInfo(result, outAssoc, nrOutputObjectsForInput, inAssoc,  geomSequence.geomManagerNative().getGeomManagerNewVersion());
        for ( GeomFeatureList fl: seqFeatLists) {
            GeomManager geomManager = fl.getGeomManager();
            addAssocInfo(result, outAssoc, nrOutputObjectsForInput, inAssoc, geomManager);
        }

        return outAssoc;
    }

    private void addAssocInfo(Geom[] result, int[][] outAssoc, int[] nrOutputObjectsForInput, int[][] inAssoc,
            GeomManager geomManager) {
        // iResult carries over between inputs, so the totals must not decrease and the last one
        // must not exceed result.length.
        int iResult=0;
        for (int i=0; i<inAssoc.length; i++) {
            Geom[] theseObs = new Geom[nrOutputObjectsForInput[i] - iResult];
            int [][] thisOutAssoc = new int[theseObs.length][];
            for (int j=0; j<theseObs.length; j++) {
                theseObs[j] = result[iResult];
                thisOutAssoc[j] = outAssoc[iResult++];
            }
            // Each input block is registered with mode 0 together with only the outputs derived
            // from it.
            geomManager.addAssoc(theseObs, thisOutAssoc, new int[][]{inAssoc[i]}, 0);
        }
    }

    /**
     * Create all output objects assoc properties, including the child ids, and register them.
     * @param results - Output Objects.
     * @param seqFeatLists
     * @return The top level output IDs created.
     */
    final protected int [][] createOutputAssocs(Geom[] results, int[][]inAssoc, List<GeomFeatureList> seqFeatLists, boolean modify)    {
        // Used by operations whose outputs have child entities; the child index pattern is chosen
        // by the concrete subclass type below.
        GeomManager geomManagerNativeNewScene = geomSequence.geomManagerNative().getGeomManagerNewVersion();
        
        int  [][]outAssoc;
        int  []assocBuffer = new int[4];
        int  []childBuffer;
        int[][]childOutAssoc;

        int    []computedIndexArray;
        
        outAssoc = new int[results.length][];

        int       computedIndex ;        
        int       featureId         = feature.getId();

        long cacheTag = feature.getCacheTag();
        // 64-bit key is split to be used in int[]
        int hashKey   = (int)( cacheTag & 0xffffffffl);
        int replica   = (int)( cacheTag >> 32 );
        
        // One counter numbers top-level objects and their children alike. Example: a first result
        // with 3 children gets 1 and its children 2, 3, 4; the next result gets 5.
        int    counter  = 0;

        for (int i = 0; i < results.length; i++)        {
           computedIndex = hashKey + results[i].getIndexOffset();
           
            assocBuffer[0] = featureId;
            assocBuffer[1] = ++counter;
            assocBuffer[2] = replica;
            assocBuffer[3] = computedIndex;
            // assocBuffer is reused for every result, so each stored entry is a clone.
            outAssoc[i] = assocBuffer.clone();
            
            int nChildren = results[i].getNumChildren();                
            // Extrude reads its pattern from the baseid property; Revolve and PrimTorus use 0, 1,
            // ... for all but the last child, which gets 10; Thicken uses {0, 1, 2}.
            if (this instanceof Extrude) {
                computedIndexArray = feature.getIntArray("baseid");
            } else if ( this instanceof Revolve || this instanceof PrimTorus) {
                computedIndexArray = new int[nChildren];
                for (int k = 0; k < nChildren-1; k++) {
                    computedIndexArray[k] = k;
                }
                computedIndexArray[nChildren - 1] = 10;
            } else if (this instanceof Thicken) {
               computedIndexArray = new int[] {0,1,2};        
            } else {                
                // Every other subclass is expected to be a sweep or helix with an odd child count;
                // both asserts are checked only with assertions enabled.
                assert this instanceof OpSweep || this instanceof PrimHelix;
                assert nChildren%2 == 1;

                // Pattern for odd counts: first 0, odd positions -1, inner even positions 1, last
                // 2. Example: 5 children give {0, -1, 1, -1, 2}.
                computedIndexArray = new int[nChildren];
                computedIndexArray[0] = 0;
                for (int k = 1; k < nChildren-1; k+=2) {
                    computedIndexArray[k] = -1;
                }
                   
                for (int k=2; k < nChildren-1; k+=2) {
                    computedIndexArray[k] = 1;
                }
               
                computedIndexArray[nChildren-1] = 2;            
            }
            
            assert(computedIndexArray.length == nChildren);
            // Child blocks have five entries: feature id, running counter, pattern value, replica
            // and the parent's computed index.
            childBuffer = new int[5];
            childBuffer[0] = featureId;
            childBuffer[3] = replica;
            childBuffer[4] = computedIndex;
            
            childOutAssoc = new int[nChildren][];
            for (int k = 0; k < nChildren; k++) {
                childBuffer[1] = ++counter;
                childBuffer[2] = computedIndexArray[k];
                childOutAssoc[k] = childBuffer.clone(); 
            }
            // Each result is registered with its child blocks rather than with input blocks;
            // inputs are linked afterwards through addExtraAssoc.
            geomManagerNativeNewScene.addAssoc(new Geom[]{results[i]}, new int[][] {outAssoc[i]}, childOutAssoc,0);
            
            for ( GeomFeatureList fl: seqFeatLists) {
                GeomManager geomManager = fl.getGeomManager();
                geomManager.addAssoc(new Geom[]{results[i]}, new int[][]{outAssoc[i]}, childOutAssoc,0);
            }
        }
        
        // Register all extra associations of this feature
        addExtraAssoc(outAssoc , inAssoc, geomManagerNativeNewScene,feature);

        // Extra feature lists pass their counterpart of this feature, which may be null;
        // addExtraAssoc then uses empty arrays.
        for ( GeomFeatureList fl: seqFeatLists) {
            GeomManager geomManager = fl.getGeomManager();
            addExtraAssoc(outAssoc, inAssoc, geomManager, fl.getCorrespondingFeature(feature));
        }
        // Only freshly built results mark their inputs as modified; results from the cache leave
        // the inputs untouched.
        if (modify) {
            geomManagerNativeNewScene.markModified(inAssoc);
        }
        // Stored after addExtraAssoc ran, so the calls above read the extra ids saved by the
        // previous call on this feature, and this build's inputs serve the next one.
        feature.setExtraAssocIDs(inAssoc);        
        return outAssoc;
    }

    private void addExtraAssoc(int[][] outAssoc, int[][] inAssoc, GeomManager geomManager, GeomFeature feature) {
        // Reads the extra ids from the given feature; a missing feature or missing ids both become
        // an empty array.
        int[][] extraAssoc = feature!=null ? feature.getExtraAssocIDs() : null;
        
        if ( extraAssoc == null ) {
            extraAssoc = new int [0][];
        }
        
        // One selection id per extra id, taken from the feature's output objects in order, so the
        // feature needs at least as many output objects as extra ids.
        int[][]selAssoc = new int[extraAssoc.length][]; 
        if ( feature!=null ) {
            GeomObjectList outGeomList = feature.getGeom();
            for ( int i=0; i<selAssoc.length; i++) {
                selAssoc[i] = outGeomList.get(i).getAssocID();
            }
        }
        // The final flag tells the manager whether the operation is an Extrude.
        geomManager.addExtraAssoc(outAssoc, inAssoc,    
                selAssoc, extraAssoc, this instanceof Extrude);
    }

    /**
     * Create output assoc ids when each input block results in the same number of output objects.
     * The extra assoc ids are not handled.
     * @param results - Output Objects.
     */
    final protected int[][] createPrimAssoc(Geom[] results, int[][] inAssoc, List<GeomFeatureList> seqFeatLists)
    {
        int       featureId         = feature.getId();
        
        long cacheTag = feature.getCacheTag();
        // 64-bit key is split to be used in int[]
        int hashKey   = (int)( cacheTag & 0xffffffffl);
        int replica   = (int)( cacheTag >> 32 );

        // Every input yields the same number of outputs. Example: 6 results from 2 inputs give
        // nReplicates 3; output 4 belongs to input 4/3 = 1 and is replicate 4%3 = 1.
        int nReplicates = results.length!=0?(results.length / inAssoc.length):0;
        
        int[][] outAssoc = new int[results.length][];
        for (int i = 0; i < results.length; i++)        {
            // Five entries: feature id, output index, replicate number, high half of the cache
            // tag, and the low half plus index offset.
            outAssoc[i] = new int[] { featureId, i, i%nReplicates, replica, hashKey + results[i].getIndexOffset() };
        }
        
        // Registered with the sequence's current manager and then with each extra feature list's
        // manager.
        addOutputAssoc(results, outAssoc, inAssoc, results.length, nReplicates, geomSequence.geomManagerNative().getGeomManagerNewVersion());
        for ( GeomFeatureList fl: seqFeatLists) {
            addOutputAssoc(results, outAssoc, inAssoc, results.length, nReplicates, fl.getGeomManager());
        }
        
        return outAssoc;
    }

    private void addOutputAssoc(Geom[ ] results, int [][]outAssoc, int[][]inAssoc, int n, int nReplicates, GeomManager geomManager) {
        // The mode is 6 when the operation keeps its inputs and 5 when it does not.
        int mode = 4 + (keepsInputs()?2:1);
        
        for(int i=0;i<n;i++ ) {
            // Each output links to the single input block it was replicated from.
            geomManager.addAssoc(new Geom[]{results[i]}, new int[][] { outAssoc[i] }, new int[][] { inAssoc[i/nReplicates] }, mode);
        }
    }
    

    public boolean shouldHaveSketchObject() {
        return false;
    }
    
    public boolean shouldHaveSketchObjectAtLastBuild() {
        return shouldHaveSketchObject();
    }
    
    
    /**
     * Default returns no sketch association ids; execute calls this only in 2D sketch mode.
     */
    protected int[][] createSketchAssoc(int[][] outAssoc) {
        return null;
    }

    final public void execute(List<GeomFeatureList> seqFeatLists)
    {
    	// Run order: work plane sequence, inputs, cache or imported lookup, build, cache tag,
    	// associations, output objects, snapshot restore, input cleanup, afterExecute,
    	// empty-output warnings and finally a possible cache store.
    	CacheType cacheType = getCacheType();
    	// With YES caching, non-constraint features clear old problems up front; for the other
    	// cache types they are cleared only when input collection fails or an IMPGEOM build
    	// actually runs, so warnings survive a reuse of imported geometry.
    	if (   cacheType == CacheType.YES && !isConstraintFeature() ) {
    		feature.resetProblems();
    	}
    	// Elapsed time decides below whether a YES result is worth caching.
    	long start=System.currentTimeMillis();
    	boolean trivial=false;
    	
    	executeWorkPlaneSequence(seqFeatLists);    	
    	ArrayList<String> namesOut=new ArrayList<String>();
        ArrayList<Integer> entityDimToMatch = new ArrayList<Integer>();
        ArrayList<int []> inAssoc = new ArrayList<int []>();
        Geom[] inputObjects;
        // If collecting inputs throws, non-YES operations that are not constraint features clear
        // their problems before the exception propagates.
        try {
            inputObjects = collectInputGeoms(namesOut, entityDimToMatch, inAssoc);        	
        } catch (FlException e) {
        	if (    cacheType != CacheType.YES && !isConstraintFeature() ) {
        		feature.resetProblems();
        	}
        	throw e;
        }    	

		long cacheKey=0;
    	CacheManager cacheManager=CacheManager.getCacheManager();
    	CachedGeom cached=null; 
    	// Only YES caching looks up the cache; the state key is saved before the key is computed.
    	if ( cacheType == CacheType.YES) {
    	    feature.saveStateKey();
    		cacheKey = computeCacheKey();
    		cached = cacheManager.getGeom(cacheKey);
    	}
    	
    	Geom[] outputObjects=null;

    	ArrayList<String> outputTags=new ArrayList<String>();
    	boolean modify = false;
    	if ( cached != null ) {
    	    String featureTag = feature.tag();
    	    // Cached entries store tag suffixes, so the feature's current tag is put back in
    	    // front; a cached geometry of another space dimension is reported as an internal cache
    	    // error.
    	    for (int i=0; i<cached.tagSuffixes.length;i++) {
    	        outputTags.add(featureTag+cached.tagSuffixes[i]  );
    	        if ( cached.geoms[i].getSDim() != geomSequence.getSDim() ) {
    	            throw new FlException("Internal cache error");
    	        }
    	    }
    	    // State that getCacheInfo returned when the entry was stored is handed back to the
    	    // subclass.
    	    restoreCacheInfo(cached.info);
    	    outputObjects = cached.geoms;
    	    
    	    // Restore warning
            if ( cached.warning != null ) {
                feature.resetProblems();
                // The cached warning is an array of tag, message and severity, recreated as a
                // GeomWarning child after problems are reset.
                String [] warnInfo = (String[])cached.warning;
                GeomFeature w = feature.problem().create(warnInfo[0],"GeomWarning");
                w.set("message", warnInfo[1]);
                w.set("severity", warnInfo[2]);                
            }
    	    
    	    postTrivialBuild();

    	    // trivial marks a cache hit: modify stays false, so inputs are not marked modified and
    	    // the result is not stored in the cache again.
    	    trivial=true;
    	} else {
    	    // Imported geometry is reused only for IMPGEOM, when the operation allows it, the
    	    // feature is built and it holds at least one imported object.
    	    if ( cacheType == CacheType.IMPGEOM && allowsImportedGeom(seqFeatLists)) {
    	        List importOb = feature.getImportedGeom();
    	        if ( importOb != null && importOb.size() > 0 && feature.isBuilt() ) {
    	            outputObjects = new Geom[importOb.size()];
    	            int idx=0;
    	            for ( GeomObject g : (List<GeomObject>) importOb) {
    	                outputObjects[idx++]= g.getGeom();    	                    
    	            }
    	        }
    	    }
    	    if ( outputObjects == null ) {	

    	        // An IMPGEOM build that found nothing to reuse starts without old problems.
    	        if ( cacheType == CacheType.IMPGEOM ) {
    	            feature.resetProblems();
    	        }
    	        // Building sets modify, so association creation marks the inputs as modified.
    	        outputObjects = buildOutputs(inputObjects, namesOut , entityDimToMatch, outputTags, seqFeatLists);
    	        modify = true;

    	        if ( cacheType != CacheType.SELF_IMPGEOM ) {
    	            finalizeGeoms(outputObjects);
    	        }

    	        // The content hash of the built geometry becomes the imported cache tag, which
    	        // later feeds into computeCacheKey and calcHashKey.
    	        if ( cacheType == CacheType.IMPGEOM) {
    	            feature.setCacheTagImported(geomsHash(outputObjects));
    	        }
    	    }

    		 // For non-YES types the state and hash keys are refreshed after the build, and on
    		 // every path without a cache hit the key is recomputed afterwards so it includes the
    		 // new imported tag.
    		 if ( cacheType != CacheType.YES) {
    		     feature.saveStateKey();
    		     updateHashKey();
    		 }
    		 cacheKey = computeCacheKey();
    	}
    	
    	// Set before any association is created, because the association builders split the
    	// feature's cache tag into its two halves.
    	feature.setCacheTag(cacheKey);
    	
    	// Elapsed milliseconds plus getExtraCacheTime; on a cache hit it is unused because trivial
    	// is set.
    	int cacheKeyTime = (int)(System.currentTimeMillis()-start)+getExtraCacheTime();
    	// The flag is cleared in the finally block, so a failing association or output step cannot
    	// leave isUpdatingGeometry true.
    	updatingGeometry=true;
        try {
        	int[][] outAssocArray = createOutputAssoc( outputObjects, inputObjects, inAssoc.toArray(new int[inAssoc.size()][]), seqFeatLists, modify);
        	
        	// The hook sees the read-only geometry manager after associations are registered;
        	// assembleRenderCache is one helper a subclass can call from it.
        	onAssocRegistered(inputObjects, outputObjects, geomSequence.geomManagerNative().getGeomManagerReadOnly(), 
        	        inAssoc.toArray(new int[inAssoc.size()][]), outAssocArray);
        	
        	// If the build supplied no tags, outputs are named f(1), f(2), ... for a feature
        	// tagged f.
        	if ( outputTags.size()==0 ) {
        		for ( int i=0;i<outputObjects.length;i++ ) {
        			outputTags.add(makeObjectTag(i+1));
        		}
        	}

        	int[][] sketchAssoc = null;
        	// Sketch association ids exist only in sketch mode in 2D sequences.
        	boolean hasSketchCoord = SystemUtil.isGeomSketch() && geomSequence.getSDim()==2;
        	if ( hasSketchCoord ) {
        	    sketchAssoc = createSketchAssoc(outAssocArray);
        	}
            // The snapshot is fetched before the outputs are replaced and restored afterwards, so
            // the constraint handler receives after-build data for the new outputs.
            SketchSnapshotData prevSnapshotData = getSnapshotForFeature();
        	addOutputGeoms(cacheKey, outputObjects, outputTags, 
        	        outAssocArray, sketchAssoc, 
        	        modify, trivial);
            assert(!hasSketchCoord || ( (sketchAssoc!=null && sketchAssoc[0]!= null) == shouldHaveSketchObject()));
        	restoreSnapshotData(prevSnapshotData);

        	// Operations that do not keep their inputs clear the native geometry of the selections
        	// named by getRemovableInputPropNames.
        	if (!keepsInputs()) {
        	    clearRemovableInputs();
        	}
        } finally {
        	updatingGeometry = false;
        }
        // Runs after the flag is cleared; the default updates the result selections.
        afterExecute(inputObjects, outputObjects, outputTags);
        // A cache hit skips the empty-output warning, while builds and imported reuse both check
        // for it.
        if ( cached == null ) {
            warnEmptyObjects(inputObjects,outputObjects);
        }
        
        // Store the result in the cache when the build took more than 50 ms
        if (!trivial && cacheKeyTime > 50 && cacheType == CacheType.YES) {
            // A build without problem nodes is cached as is. With problems it is cached only if
            // the feature has exactly one child, that child has exactly one sub-feature, and its
            // operation returns non-null warning info, which is stored along with the geometry.
            boolean reportWithOutWarning = !feature.hasProblemFeature();
            Object info=null;
            if( !reportWithOutWarning && feature.getFeature().size() == 1 ) {
                PropFeatureList propFeatureList = feature.getFeature().get(0).getFeature();
                if( propFeatureList.size() == 1 ) {
                    GeomFeature op = (GeomFeature)propFeatureList.get(0);
                    info=((GeometryOperation)op.getOperation()).getWarningInfo();
                    if( info != null ) {
                        reportWithOutWarning = true;                                
                    }
                }
            }
            
        	if ( reportWithOutWarning) {
                GeomObjectList geomOb = feature.getGeom();
                ArrayList<Geom> gl = new ArrayList<Geom>(geomOb.size() );
                ArrayList<String> tag = new ArrayList<String>(geomOb.size());
                // Stored tags lose the feature-tag prefix. Example: feature ext1 with object
                // ext1(2) stores (2), which a later hit turns back into the full tag.
                int offs = feature.tag().length();
                for (Iterator itr= geomOb.iterator();itr.hasNext();) {
                    GeomObject go = (GeomObject)itr.next();
                    Geom geo = go.getGeom();
                    // Objects without geometry are left out of the cached entry.
                    if ( geo != null ) {
                        gl.add(geo);
                        tag.add( go.tag().substring(offs));
                    }
                }
                cacheManager.addGeom(cacheKey, cacheKeyTime , gl.toArray( new Geom[gl.size()]),
                        tag.toArray( new String[tag.size()]), getCacheInfo(),info);
        	}
        }
    }
    
    /**
     * Some operations might want to turn off the reuse of imported geometry.
     * @return
     */
    boolean allowsImportedGeom(List<GeomFeatureList> seqFeatLists) {
    	// Package-private hook; returning false makes IMPGEOM operations rebuild instead of
    	// reusing imported geometry.
    	return true;	
    }

    public void stepInto() {
        GeomSequenceUtil.throwMethodNotAllowed("stepInto");
    }
    
    /** 
     * Derived classes can return false to avoid warnings for empty output objects.
     */
    protected boolean shouldWarnEmptyObjects() {
        return true;
    }
    
    private void warnEmptyObjects(Geom[] inputObjects, Geom[] outputObjects) {
        if ( shouldWarnEmptyObjects() == false) {
            return;
        }

        // Nothing is reported when no output is empty.
        int nEmpty=0;
        for (Geom newOb : outputObjects) {
        	if ( newOb.isEmpty() ) {
        		nEmpty++;
        	}

        }
        if ( nEmpty == 0) {
        	return;
        } else {
            // Empty outputs are not reported again when some input was already empty, nor for
            // GeomOpFeature or GeomEditObject operations that received no inputs.
            if ( inputObjects != null ) {
                // Objects from empty inputs are not warned about again        	
                if ( (this instanceof GeomOpFeature || this instanceof GeomEditObject) && inputObjects.length==0 ) {
                    return;
                }
                for (Geom input : inputObjects) {
                    if ( input.isEmpty() ) {
                        return;
                    }
                }
            }
        }
        // The warning goes to the first free tag warning1, warning2, ...; with warning1 and
        // warning2 present it becomes warning3.
        int nWarn=0;
        HashSet<String> hash=new HashSet<String>();
        for ( String warn : feature.problem().warningNames() ) {
            hash.add(warn);
        }
        String warnMsgKey;
        while ( true ) {
            nWarn++;
            String warnTagKey= "warning"+nWarn;
            if ( !hash.contains(warnTagKey)) {
                // Several empty outputs report their count, one empty object among several outputs
                // reports a single empty object, and a lone empty output uses
                // getEmptyObjectMessage.
                if ( nEmpty > 1) {
                    warnMsgKey= "Created_X_empty_objects#"+nEmpty;
                } else {
                    if ( outputObjects.length > 1 ) {
                        warnMsgKey= "Created_1_empty_object";
                    } else {
                        warnMsgKey=getEmptyObjectMessage();
                    }
                }
                feature.problem().create(warnTagKey, "GeomWarning").set("message", warnMsgKey);
                break;
            }
        }

        return;    
    }

    // This enables warning text differentiation per operation, when warnEmptyObjects has been called.
    protected String getEmptyObjectMessage() { return "Output_object_is_empty"; }

    /**
     * Read from the operation of the single nested problem feature when execute decides about
     * caching; a non-null value lets the build be cached together with that value.
     */
    public Object getWarningInfo() {
    	return null;
    }
    
    /**
     * Restore info to operation. The value returned by getCacheInfo when cached
     * @param info
     */
    protected void restoreCacheInfo(Object info)
    {
    }
    
    /**
     * Whatever this returns is stored with a cached build and handed to restoreCacheInfo on a
     * cache hit; the defaults store and restore nothing.
     */
    protected Object getCacheInfo()
    {
    	return null;
    }
    
    protected void finalizeGeoms(Geom[] objects) {
    	// Applied to freshly built outputs unless the cache type is SELF_IMPGEOM.
    	for ( Geom ob : objects ) {
    		ob.finalizeGeom();
    	}
    }

    /**
     *  Restore the state as if no import was done.
     */
	protected void clearImportedGeomState()
	{
	    // Clears imported geometry and its tag, resets importedgeomscale to 1.0 when present, then
	    // updates the hash key, since calcHashKey reads the imported tag.
	    feature.clearImportedGeom();
        feature.setCacheTagImported(0L);
        if ( feature.hasProperty("importedgeomscale")) {
            feature.set("importedgeomscale",1.0);
        } 
		updateHashKey();
	}

    /**
     * If feature is disabled then this is called to delete output geometries.
     */
    public void executeDisabled() {
        // Problems and imported state are cleared before the cache key is recomputed, so the key
        // reflects the cleared imported tag.
        feature.resetProblems();
        
        clearImportedGeomState();
        
        feature.setCacheTag(computeCacheKey());
        
        // Output objects stay in the list but are deactivated and lose their native geometry.
        GeomObjectList geomOb = feature.getGeom();
        for (int i=0;i<geomOb.size();i++) {
            GeomObject ob = geomOb.get(i);
            ob.active(false);
            ob.getGeomnative().clearNativeGeom();
        }
        
        // If the constraint handler already knows this feature, it receives empty build data in
        // mode 4.
        if ( geomSequence.hasCGHandler() && usesCGHData() ) {
            CGHandler cgHandler = geomSequence.getCgHandlerNative();
            if (cgHandler.hasFeature(feature.getId(), -1)) {
                GeomBuildOptions buildOpt=new GeomBuildOptions();
                com.zentaria.nativejni.geom.Geom[] geoms = new com.zentaria.nativejni.geom.Geom[0];
               
                cgHandler.transferBuildData(feature.getId(), new int[0][], new int[0][],
                        geoms, 4, buildOpt, getCGHParent() );
            }
        }
    }
    
    /**
     * Get the property names that defines the selection value properties 
     * @param activeFeaturesOnly when false then also consider inactive features
     * @return
     */
    public String[] getSelPropNames(boolean activeFeaturesOnly)
    {
    	// Chooses between the feature's active-only and complete lists of selection property
    	// names.
    	if ( activeFeaturesOnly ) {
    	    return feature.getActiveSelPropNames();
    	}
        return feature.getSelPropNames();
    }

    /**
     * Get list of input selection property names in order.
     * @return
     */
    public String[] getInputPropNames() {
        // No input selection properties by default, so hasNoInputs is true and
        // collectInputFeatureSets collects nothing.
        return new String[0]; //Default: no input
    }
    
    /**
     * Get list of selection property names whose native input geometry is cleared after build.
     * @return
     */
    public String[] getRemovableInputPropNames() {
        // Names of input selections whose native geometry clearRemovableInputs frees after a
        // build; none by default.
        return new String[0];
    }

    public String[] getSelPropToUpdateInCompositeCurves()
    {
        // Default: no selection properties need updating in composite curves.
        return new String[0];
    }

    /**
     * Collect the tags of the input features, one set per input selection property (at most six).
     * @param usedFeaturesTags0 for the first selection property
     * @param usedFeaturesTags1 for the second selection property
     * @param usedFeaturesTags2 for the third selection property
     * @param usedFeaturesTags3 for the fourth selection property
     * @param usedFeaturesTags4 for the fifth selection property
     * @param usedFeaturesTags5 for the sixth selection property
     */
	protected void collectInputFeatureSets(LinkedHashSet<String> usedFeaturesTags0,
			LinkedHashSet<String> usedFeaturesTags1, LinkedHashSet<String> usedFeaturesTags2,
			LinkedHashSet<String> usedFeaturesTags3, LinkedHashSet<String> usedFeaturesTags4,
			LinkedHashSet<String> usedFeaturesTags5) {
		// At most six input properties fit the six sets; the assert checks this only with
		// assertions enabled, and properties after the sixth are skipped by the branches below.
		String [] selPropNames = getInputPropNames();
		assert (selPropNames.length<=6);
		// Sets are cleared first, so any content passed in is replaced.
		usedFeaturesTags0.clear();
		usedFeaturesTags1.clear();
		usedFeaturesTags2.clear();
		usedFeaturesTags3.clear();
		usedFeaturesTags4.clear();
		usedFeaturesTags5.clear();
		for ( int i=0; i<selPropNames.length; i++) {
                    for ( GeomObject obj:(List<GeomObject>) (List) feature.selection(selPropNames[i]).getGeomObjects()) {                           
                            GeomFeature parentFeature = obj.getFeature();
                            // Objects without a parent feature, or whose parent is no longer in
                            // the model, do not contribute to the key.
                            if ( parentFeature != null && parentFeature.isInModel() ) {
                                if ( i==0) {
                                    usedFeaturesTags0.add(parentFeature.tag() );
                                } else if( i==1) {
                                    usedFeaturesTags1.add(parentFeature.tag() );
                                } else if( i==2) {
                                    usedFeaturesTags2.add(parentFeature.tag() );
                                } else if( i==3) {
                                    usedFeaturesTags3.add(parentFeature.tag() );
                                } else if( i==4) {
                                    usedFeaturesTags4.add(parentFeature.tag() );
                                } else if( i==5) {
                                	usedFeaturesTags5.add(parentFeature.tag() );
                                }
                            }
                    }
		}

	}
	
	protected GEOM_OBJECT_STATUS getObjectStatus(GeomObject object, String s) {
        // Default status is USUAL, which updateObjectStatus treats as no change.
        return GEOM_OBJECT_STATUS.USUAL;
    }
    
    /**
     * Determine status state of an object based on operation. 
     * @param object
     * @param s
     */
    protected void updateObjectStatus(GeomObject object, String s) {
        // Status only moves up: USED_INCLUDE_NOT replaces only USUAL, USED_INCLUDE replaces
        // anything else, and any other computed status leaves the object unchanged.
        GEOM_OBJECT_STATUS oldStatus = object.objectStatus();
        GEOM_OBJECT_STATUS status = getObjectStatus(object, s);
        
        switch( status) {
        case USED_INCLUDE_NOT:
            if ( oldStatus == GEOM_OBJECT_STATUS.USUAL) {
                object.objectStatus(status);
            }
            break;
        case USED_INCLUDE:
            if ( oldStatus != GEOM_OBJECT_STATUS.USED_INCLUDE) {
                object.objectStatus(status);
            }
            break;
        default:
            break;
        }
        
    }


    /**
     * Register geom objects output to the feature and remove the objects that are no longer produced.
     * @param hashKey - cache key of the feature
     * @param outputObjects - Output Objects
     * @param names List of new Objects created
     * @param modified true if the objects were built now
     * @param cached true if the objects came from the cache
     */
    private void addOutputGeoms(long hashKey,
					Geom[] outputObjects, ArrayList<String> names, int [][]assocIds,
					int[][] sketchAssoc, boolean modified, boolean cached) {
        
        // Names and outputs must match one to one; a mismatch is reported as an internal error.
        int nOuts = outputObjects.length;
        if ( nOuts != names.size() ) {
            throw new IllegalArgumentException("Internal error in geometry creation.");
        }
        
        long cacheTag=0;
        // No outputs leave the tag 0. A cache hit reuses the tag carried by the first geometry;
        // otherwise imported-cache operations use hashKey, and all others add 2311 times the
        // geometry content hash, so equal keys with different geometry give different tags.
        if (  outputObjects.length>0 ) {
        	if ( cached ) {
        	    // Cached replacements geoms are created with proper identifying tag
        		cacheTag = outputObjects[0].getIdentifyingTag();
        		assert(cacheTag == hashKey + 2311L*geomsHash(outputObjects));
        	}

            if ( cacheTag == 0 ) {
                if ( usesImportedCache()) {
                    cacheTag = hashKey;
                } else {
                    cacheTag = hashKey + 2311L*geomsHash(outputObjects);
                }
            }
        }
        
        // The feature takes the new objects; its return value, together with any removals below,
        // decides whether later features must drop dead references.
        boolean addOutputObjects = feature.addOutputObjects(cacheTag, outputObjects, names.toArray(new String[0]), assocIds, sketchAssoc, cached);
        GeomObjectList geoms = feature.getGeom();
        int nObsToRemove = geoms.size()-nOuts;
        // Objects beyond the new count are removed from the end after their association ids, and
        // those of their sketch objects, are cleared. Example: 4 old objects and 2 outputs remove
        // indexes 3 and 2.
        for ( int i=geoms.size()-1; i>=nOuts; i-- ) {
            GeomObject geomObj = geoms.get(i);
            geomObj.setAssocID(null);
            SketchObject sketchOb = geomObj.getSketchObject();
            if(sketchOb != null){
                sketchOb.setAssocID(null);
            }
            geoms.internalRemove(geomObj.tag());
        }
        
    	// Freshly built IMPGEOM outputs replace the stored imported geometry under suffix i.
    	if ( storesImported(modified)) {        
        	feature.clearImportedGeom();
        	feature.storeImportedGeom(cacheTag, outputObjects,"i");
    	}
        
        // Dead references are removed starting at the feature index right after this one.
        if ( nObsToRemove > 0 || addOutputObjects) {
            geomSequence.removeDeadReferences(geomSequence.feature().index(feature.tag())+1);
        }
    }
    
    private boolean usesImportedCache() {
        CacheType cacheType = getCacheType();
        if ( cacheType == CacheType.IMPGEOM || cacheType == CacheType.SELF_IMPGEOM ) {
            return true;
        }
        return false;
    } 

    /**
     * Add hash of all top level objects 
     * @param results
     */
    protected static long geomsHash(Geom[] results) {
        // Order-dependent hash with base 31. Example: content hashes 3 and 4 give 3*31+4 = 97; an
        // empty array gives 0.
        long hash=0;
        for (int i = 0; i < results.length; i++)        	{
            hash *= 31;
            hash += results[i].getContentHash(); 
        }
        return hash;
    }
    
    protected boolean storesImported(boolean modified) {
        // Only IMPGEOM results that were just built are stored as imported geometry.
        if ( modified && getCacheType() == CacheType.IMPGEOM ) {
            return true;
        }
        
        return false;
    
    }

    /** Clear the native geometry of the objects in the removable input selections. */ 
    final void clearRemovableInputs() {
        String[] selProps = getRemovableInputPropNames(); 
        for (String name: selProps) {
            // Properties without a value are skipped.
            if ( feature.getPropValueInternal(name) != null) {      
                for ( GeomObject obj:(List<GeomObject>) (List) feature.selection(name).getGeomObjects()) {
                    obj.getGeomnative().clearNativeGeom();
                }
            }
        }
     }
    
    /**
     * Override if cache should not be used for this Operation
     * @return
     */
    protected CacheType getCacheType()
    {
        // Default is normal caching keyed on the inputs.
        return  CacheType.YES;
    }
    
    /**
     * Any post init after propSet changed or create action
     */
    public void postCreateInit() {
        // Problem features do not get their hash key updated.
        if ( !(feature instanceof GeomProblemFeature) ) {
            updateHashKey();
        }
    }
    
    /**
     * Override if the cache key depends on extra state.
     * @return
     */
    protected long getExtraCacheKey()
    {
        // Added into the last slot of the first cache tag array in computeCacheKey; 0 by default.
        return 0;
    }
    
	public long calcExtraInputKey() {
		return 0;
	}
	
    final public boolean willSwitchActiveState() {
        return willSwitchActiveState(false);
    }
    
    /**
     * Evaluates if the active state of the feature will change with the current branch conditions
     * 
     * @param strict
     *            whether to throw parser errors in the conditions, or to
     *            ignore them and instead return false.
     * @return whether the active state will switch
     */
    public boolean willSwitchActiveState(boolean strict) {
        // A feature without an enclosing if never switches.
        GeomFeature parentIf = feature.getParentIf();
        if ( parentIf == null ) {
            return false;
        }
        return switchesActiveState(parentIf, strict);
    }

    protected final boolean switchesActiveState(GeomFeature parent, boolean strict) {
        boolean willSwitch = true; // Every enclosing branch has to be the active one
        // Walks outward through the enclosing if branches; at each level the branch passed as
        // parent must be the first active branch of its if, or the walk stops with willSwitch
        // false.
        for ( ; parent != null; parent = parent.getParentIf() ) {
            // Without a referenced if feature that has branches, the method answers false.
            GeomFeature ifFeature = (GeomFeature)parent.getPropertyReference("if");
            if ( ifFeature == null || ! ifFeature.hasProperty("branches") ) {
                return false;
            }
            boolean isActiveChild = false;
            for ( GeomFeature feat : (List<GeomFeature>) (List) ifFeature.getReferenceArray("branches")) {
                boolean active;
                try
                {
                    // An Else branch is active without evaluating a condition; any other branch is
                    // active when its condition is nonzero. The first active branch ends the scan.
                    active=!"Else".equals(feat.getOperationID()) && feat.getDouble("condition") == 0 ? false:true;
                }
                catch (CsParserException cspe)
                {
                    // Strict callers get the parse error; others get false, meaning no switch.
                    if (strict)
                    {
                        throw cspe;
                    }
                    return false;
                }
                if ( !active ) {
                    continue;
                }
                if ( feat == parent ) {
                    isActiveChild = true;
                }
                break;
            }
            if ( !isActiveChild ) {
                willSwitch = false; 
                break;
            }
        }
        // The XOR compares the computed state with the current one. Example: computed active
        // (true) and currently not on an active branch (false) gives true.
        return willSwitch^this.feature.isOnActiveBranch();
    }

    /**
     * Provides snap coordinates for geometry. Returns null in 3D.
     * @param infoBase contains coordinates used for snapping 
     * @return coordinate data
     */
    public double[][] getSnapCoord(GeomInfoBase infoBase)
    {
        // 3D sequences return null; otherwise the vertex coordinates of infoBase serve as snap
        // points.
        if ( geomSequence.getSDim()==3 ) {
            return null;
        }
        return infoBase.getVertexCoordReference();
    }
    
    public void fetchRenderFeatureData(RenderDraw renderFeatureData) {
        
    }

    public void updateFromRenderFeatureData(int[] type, double[] data) {
    }

    /**
     * Get array of properties affected by Unit change
     * @return
     */
    public Property[] getUnitProps() {
        // Every property of the set is reported as affected by unit changes.
        return propSet.getAllProperties();
    }

    public void importData() {
        // Operations supporting import override this; the base class rejects the call with an
        // FlException.
        throw new FlException("Unsupported_geometry_operation");
    }

    public void importToTable() {
        throw new FlException("Unsupported_geometry_operation");
    }

    @Override
    public boolean isLiveLink() {
        return false;
    }

    public boolean supportsLLSelectionTransfer() {
        return false;
    }
    
    public int queryCadFeatureVersion(String nodeTag) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public String queryCadFeatureType(String nodeTag) {
        throw new FlException("Unsupported_geometry_operation");
    }
    
    public String[][] getCadParamInfo(String[] ExclusionProperties) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public void updateCadParamTable(boolean resetAll, boolean repeatLast) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public String[] getCadGeomUnits() {
        throw new FlException("Unsupported_geometry_operation");
    }

    public boolean llCadClose() {
        throw new FlException("Unsupported_geometry_operation");
    }

    public void llCadOpenModel(String filePath) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public boolean llCadSaveModel(String filePath) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public boolean llCadQuit() {
        throw new FlException("Unsupported_geometry_operation");
    }

    @Override
    public double[][] getWorkPlaneMatrix() { return null; }

    public String[] getPropsAffectingRenderWorkPlane() { return null; }

    @Override
    public RenderWorkPlane getRenderWorkPlane() {
        return null;
    }

    /** 
     * @param callProp The name of the subsequence call property
     * @param wpProp
     * @return
     */
    protected RenderWorkPlane getRenderWorkPlaneFor(String callProp, String wpProp) {
        // Uses this operation's own sequence and feature.
        return getRenderWorkPlaneForCoordSys(callProp, wpProp, this.geomSequence, feature);
        
    }
    
    /** 
     * This general method can be used by external work plane features as well.
     * @param callProp The name of the subsequence call property
     * @param wpProp
     * @param geomSequence The geometry sequence containing feature.
     * @param feature the feature with the references
     */
    static public RenderWorkPlane getRenderWorkPlaneForCoordSys(String callProp, String wpProp, GeomSequence geomSequence, PropFeature feature) {
        // Only 3D sequences produce a render work plane; others return null, as does a feature
        // without a referenced work plane.
        if ( geomSequence.getSDim() != 3 ) {
            return null;
        }
        WorkPlaneFeature wpFeat = (WorkPlaneFeature)feature.getPropertyReference(wpProp);
        if ( wpFeat == null ) {
            return null;
        }
        GeomSubsequenceCallFeature callFeature = (GeomSubsequenceCallFeature)feature.getPropertyReference(callProp);
        double[][] combinedMat = null; 
        // Without a subsequence call the work plane operation's own render data is used.
        if ( callFeature == null ) {
            RenderWorkPlane wpProperties = ((WorkPlane)wpFeat.getOperation()).getRenderWorkPlane();                        
            return wpProperties;
        } else {
            // A failure while combining transforms is treated like a missing transform and yields
            // null.
            try {
                combinedMat = getInputWorkPlaneTransformation(feature, callProp, wpProp);
            } catch ( FlException e ) {
            }

            if ( combinedMat == null ) {
                return null;
            }

            // Each row becomes the origin coordinate, origin plus the first axis and origin plus
            // the second axis, so the columns are three points of the plane. Example: identity
            // rotation with translation (1,2,3) gives columns (1,2,3), (2,2,3) and (1,3,3).
            double[][] tCombinedMat = new double[3][];
            double d;
            for (int i = 0; i < 3; i++) {
                d = combinedMat[i][3];
                tCombinedMat[i] = new double[] { d, d + combinedMat[i][0], d + combinedMat[i][1] };
            }
            RenderWorkPlane wpProperties = new RenderWorkPlane(tCombinedMat  ,  
                  geomSequence.getRenderWorkPlane2DBox(tCombinedMat, callFeature)
                  );
            return wpProperties;
        }
    }

    public boolean hasDefeaturingDetail() {
        return false;
    }
    
    
    /**
     * Max Dimension that a feature can add output selection for. 
     * @param seqInfo
     * @return Default returns sdim of sequence
     */
    public int maxEDimFeatureSelections(SequenceInfo seqInfo) {
        // Default allows selections up to the sequence's space dimension; buildOutputSelections
        // also caps the value at sdim.
        return seqInfo.sdim;
    }
    public void updateVisibleFlag(GeomObjectSelectionFeature sel) {
    	// Visibility follows SELRESULT; the assert states that the property must exist.
    	assert feature.hasProperty(SELRESULT);
        sel.setVisible(feature.getBoolean(SELRESULT));
    }

    protected final void updateVisibilityFlags() {
        // No visibility updates while the model is in create reset.
        if (feature.getModel().isCreateReset()) {
            return;
        }
        
        for ( GeomObjectSelectionFeature sel:(List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
        	updateVisibleFlag(sel);
        }
    }
    
    
    public String getSelShowProperty(GeomObjectSelectionFeature sel) {
        return SELRESULTSHOW;
    }
    
    
    /**
     * Check if the output selection should be shown as a selection node.
     * @param objSel
     * @return
     */
    public boolean isShowSelection(GeomObjectSelectionFeature objSel) {
        // Object-level selections, dimension -1, never become nodes in sequences that support
        // physics.
        int entityDim = objSel.getDim();
        if ( entityDim == -1 ) {
            if ( geomSequence.supportsPhysics() ) {
                return false;
            }
        }
        String selShowSelProp = getSelShowProperty(objSel);        
        String selectionLevel = feature.getString(selShowSelProp);

        // The level off hides all selections of the feature.
        if ( selectionLevel.equals("off")) {
            return false;
        }
        // Inside a work plane whose unite setting is on, object selections are not shown.
        if ( geomSequence.isWorkPlane() && 
             objSel.getSelType() == SEL_TYPES.OBJECT ) {
            WorkPlaneFeature wpFeature =(WorkPlaneFeature)geomSequence.getContainer();
            if ( wpFeature.getBoolean("unite") ) {
                return false;
            }
        }
        
        // A selection is shown when its level label matches the chosen level, or when the level is
        // all or on.
        String levelLabel = GeomSequenceUtil.getLevelLabel(geomSequence.getSDim() , entityDim);
        if ( !levelLabel.equals(selectionLevel) &&
             !selectionLevel.equals("all") &&
             !selectionLevel.equals("on")) {
            return false;
        }
  
        return true;
    }
    
	public boolean isFullCumulativeContribution() {
	    return true;
	}
	
    public boolean isFullCumulativeContribution(GeomObjectSelectionFeature sel) {
        return isFullCumulativeContribution();
    }

    @Override
    public boolean comesFromFullSelection(GeomObjectSelectionFeature sel) {
    	return true;
    }

    /**
     * Which cumulative selection is used by output selection
     * @return the cumulative selection tag or "none". 
     */
    public String contributeTo(GeomObjectSelectionFeature sel) {
    	// Features without the property report none.
    	if ( false == feature.hasProperty(CONTRIBUTETO) ) {
    		return "none";
    	}
        return feature.getString(CONTRIBUTETO);
    }
    
    protected CumulativeSelection getCumulativeSelection() {
        // A missing value or none means no cumulative selection; otherwise the tag is looked up in
        // the sequence's selections and cast.
        if ( ! feature.hasPropValue(CONTRIBUTETO) ) {
            return null;
        }
        String tag = feature.getString(CONTRIBUTETO);
        if ( "none".equals(tag)) {
            return null;
        }
        return (CumulativeSelection)geomSequence.selection(tag);        
    }
    
    public void find(boolean onlyInit) {
        throw new FlException("Unsupported_geometry_operation");
    }

    public abstract KeepType getKeepInputObjectsType();

    /**
     * True only for KeepType.NO; KEEP_PROP and OTHER give false.
     */
    protected final boolean removesInputObjects() {
        if ( getKeepInputObjectsType() == KeepType.NO ) {
            return true;
        }
        return false;
    }

    /**
     * Does operation never remove objects
     */
    public final boolean neverRemoveInputObjects() {
        // True only for KeepType.YES.
        if ( getKeepInputObjectsType() == KeepType.YES ) {
            return true;
        }
        return false;
    }

    public boolean neverHasOutputObjects() {
        return false;
    }

    
    
    public boolean isBuiltVariant() {
        return feature.isBuilt();
    }

    @Override
    public boolean isWarning() {
        return false;
    }
    
    public boolean isError() {
        return false;
    }


    public int getDefeatureSelectionDimension() {
        throw new RuntimeException("Bad method");
    }
    
    /**
     * Does this operation keep its input objects 
     */
    public boolean keepsInputs() {
        // KEEP_PROP defers to the boolean keep property; OTHER reaches the default branch and
        // throws.
        switch( getKeepInputObjectsType() ) {
        case YES:
            return true;
        case NO:
            return false;
        case KEEP_PROP:
            return feature.getBoolean("keep");
        default:
            throw new RuntimeException("keepsInputs not implemented");
        }
    }

    /**
     * If operation has a dynamic type, get the current ID
     * @return
     */
    public String getDynamicOperationID() {
        return null;
    }
    
    public void reInitializeThis( PropFeature op) {}
    public void postLoadInitializeThis( ) {}
    
    public String [][] getLayers() {
        throw new FlException("Unsupported_operation");
    }

    
    public boolean isUpdatingGeometry() {
        return this.updatingGeometry;
    }

    public boolean isPrimitive() {
        return false;
    }
    
    public boolean isVirtual() {
        return false;
    }

    /**
     * Indicate placement of features during creation
     * @return
     */
    public InsertionType getInsertionType() {
    	// canCopyTo reads this: any type except General keeps copies on the same side of the
    	// finalize node.
    	return InsertionType.BeforeFinalize;
    }
    

    public LicenseType[] getRequiredLicense()
    {
        // Only 3D sequences need a license here. A CAD import license is needed when the operation
        // requires CAD, its geomrep property is cadps, or any existing output object has a CAD
        // representation; otherwise null.
        if ( geomSequence.getSDim() == 3 ) {
            if ( requireCad() || (propSet.getProperty("geomrep") != null && "cadps".equals(feature.getString("geomrep")))  ) {
                return new LicenseType[]{ LicenseType.CADIMPORT };
            } else {            
                for ( Iterator itr = feature.getGeom().iterator(); itr.hasNext(); ) {
                    GeomObject ob = (GeomObject)itr.next();
                    if ( ob.hasCadRep() && ob.exists() ) {
                        return new LicenseType[]{ LicenseType.CADIMPORT };
                    }
                }
                return null;
            }
        }
        return null;
    }

    public void disposeThis() {}
    public void prepareParametricSweep() {}
    
    public void updateImportedGeomScale( double scaling ) {}
    
    protected void afterExecute(Geom[] inputObjects, Geom[] outputObjects, ArrayList<String> outputTags)
    {
        // Default refreshes the result selections once the new outputs are registered.
        updateResultSelections();
    }


    private int[][][] getOutputSelAssocIds() {
        // Snapshot of the selection association ids, compared before and after a rebuild.
        List<GeomObjectSelectionFeature> outputSelection = (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection();
        int[][][] ids = new int[outputSelection.size()][][];
        for ( int i=0;i<outputSelection.size();i++ ) {
            ids[i] = outputSelection.get(i).getSelAssocIDs();
        }
        return ids;
        
    }

    final protected void updateResultSelections()
    {
    	// Nothing happens for features without a SELRESULT value.
    	if ( feature.hasPropValue(SELRESULT)) {
    	    CumulativeSelection cumSel = getCumulativeSelection();
    	    // The before-state is recorded only when a cumulative selection would need notifying.
    	    int[][][] before = cumSel != null ? getOutputSelAssocIds(): null;
    		// Selections are rebuilt when SELRESULT is on, or when the feature contributes to a
    		// cumulative selection even with SELRESULT off.
    		if ( feature.getBoolean(SELRESULT) || cumSel != null ) { // forced if contributing to a cumulative selection
    			ArrayList<GeomObjectSelectionFeature> allSel = new ArrayList<GeomObjectSelectionFeature>();
    			buildOutputSelections(allSel);    
    			feature.updateOutputSelections(allSel,0);
    		}
    		// Visibility and propagation run in both cases, so switching SELRESULT off hides the
    		// selections and, once geometry is finalized, removes their nodes.
    		updateVisibilityFlags();
    		propagateSelections();
    		// The cumulative selection is notified only if the association ids actually changed.
    		if ( cumSel != null && !ArrayUtil.deepEquals(getOutputSelAssocIds(), before)) {
    		    cumSel.notifyContributionChanged();
    		}
    	}
    }



    public void postTrivialBuild()
    {
    }
    
    public String [] setupCadIdsFile () throws IOException{
        return null;
    }
    public void copyCadIdsFile () throws IOException    {
    }
           
    public String [] getCadIdsFileInfo() {            
        return null;          
    }

    private void initOutputSelection(GeomObjectSelectionFeature selection, int entityDim) {
        // For entity levels the selection is reinitialized only if its dimension or object list
        // changed, then set to all entities of the objects; the object level -1 holds the object
        // tags.
        String[] objectTags = feature.objectTags();
        if (entityDim >= 0) {
            if (selection.getDim() != entityDim || !FlStringUtil.equals(selection.objects(), objectTags)) {
                selection.init(entityDim);
            }
            selection.all(objectTags);
        } else {
            if (selection.getDim() != -1) {
                selection.init();
            }
            selection.set(objectTags);
        }
    }

    /**
     * Create or update the object selection and the entity level selections of the output.
     * @param selections the selections are added to this list
     */
    protected final void buildOutputSelections(List<GeomObjectSelectionFeature> selections) {
        int sdim = geomSequence.getSDim();
        // The loop runs from the object level -1 up to min(maxEDim, sdim). Example: sdim 3 and
        // maxEDim 3 give five selections: objects, then levels 0 to 3.
        int maxEDim = Math.min(maxEDimFeatureSelections(new SequenceInfo(feature, geomSequence)), sdim);
        for (int entityDim = -1; entityDim <= maxEDim; entityDim++) {
            String suffix = getSelectionSuffix(entityDim);
            // Selections are fetched or created by feature tag and suffix, so repeated calls reuse
            // the same selection features.
            GeomObjectSelectionFeature selection = feature.getCreateObjectSelection(feature.getTag(), suffix);
            selections.add(selection);
            initOutputSelection(selection, entityDim);
            // An existing output selection tagged tag_suffix is also added and reinitialized, so
            // the list can hold it in addition to the one fetched above.
            if (entityDim >= 0) {
                String tag = feature.getTag() + "_" + suffix;
                for (GeomObjectSelectionFeature existing : (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
                    if (tag.equals(existing.tag())) {
                        selections.add(existing);
                        initOutputSelection(existing, entityDim);
                        break;
                    }
                }
            }
        }
    }

    protected String getSelectionSuffix(int entityDim) {
        // The object level has no suffix; entity levels use the sequence's level label.
        if (entityDim == -1) {
            return null;
        }
        return GeomSequenceUtil.getLevelLabel(geomSequence.getSDim(), entityDim);
    }

    @Override
    public final void propagateSelections() {
        propagateSelections(feature.getOutputSelection());
    }

    @Override
    public final void propagateSelections(List<? extends GeomObjectSelectionFeature> selections) {
        // Selections of a work plane's sequence are mapped into the enclosing 3D sequence and
        // propagated there by the work plane operation; the work plane then refreshes its plane
        // geometry selections.
        if (geomSequence.isWorkPlane()) {
            WorkPlaneFeature wpFeature = (WorkPlaneFeature) geomSequence.getContainer();
            List<GeomObjectSelectionFeature> selections3D = new ArrayList<GeomObjectSelectionFeature>(selections.size());
            for (GeomObjectSelectionFeature sel : selections) {
                if (sel.isVisible() && isShowSelection(sel)) {
                    selections3D.add(GeomSequenceUtil.get3DSelection(wpFeature, sel, true));
                }
            }
            wpFeature.getOperation().propagateSelections(selections3D);
            wpFeature.updateOutputSelections(geomSequence.getPlaneGeometryOutputSelections(), 6);
        }
        // In 3D, later work planes recompute the 2D selections of their children, and cross
        // sections in ordinary 2D sequences are refreshed when their work plane lies in this
        // sequence after this feature.
        if (geomSequence.getSDim() == 3) {
            // Update the 2D selections of later work planes and cross sections
            LinearGeomFeatureList linear = geomSequence.getFeatureLinear();
            int thisIndex = linear.index(feature.tag());
            for (int i = thisIndex + 1; i < linear.size(); i++) {
                GeomFeature laterFeature = linear.get(i);
                if (laterFeature instanceof WorkPlaneFeature) {
                    LinearGeomFeatureList wpLinear = ((WorkPlaneFeature) laterFeature).getSequence2D().getFeatureLinear();
                    for (int j = 0; j < wpLinear.size(); j++) {
                        GeomFeature wpChild = wpLinear.get(j);
                        List<GeomObjectSelectionFeature> selections2D = wpChild.getOperation().get2DSelectionsFrom3D(true);
                        if (selections2D != null) {
                            wpChild.updateOutputSelections(selections2D, 7);
                        }
                    }
                }
            }
            for (Iterator itr = geomSequence.getModel().geom().iterator(); itr.hasNext();) {
                GeomSequence sequence = (GeomSequence) itr.next();
                if (sequence.getSDim() == 2 && !sequence.isSubsequence()) {
                    LinearGeomFeatureList linear2D = sequence.getFeatureLinear();
                    for (int i = 0; i < linear2D.size(); i++) {
                        GeomFeature feature2D = linear2D.get(i);
                        if (feature2D.getOperation() instanceof OpCrossSection) {
                            WorkPlaneFeature workPlaneFeature = feature2D.getOperation().getWorkPlaneFeature();
                            if (workPlaneFeature != null && workPlaneFeature.getSequence() == geomSequence
                                    && linear.index(workPlaneFeature.tag()) > thisIndex) {
                                feature2D.updateOutputSelections(feature2D.getOperation().get2DSelectionsFrom3D(true), 7);
                                feature2D.getOperation().propagateSelections();
                            }
                        }
                    }
                }
            }
        }
        // Selection nodes are created or removed only once the sequence has finalized geometry.
        if (!geomSequence.hasFinalizedGeometry()) {
            return;
        }
        for (GeomObjectSelectionFeature sel : selections) {
            SelectionFeature selectionFeature = sel.getSelectionFeature();
            if (sel.isVisible() && isShowSelection(sel)) {
                if (selectionFeature == null) {
                    // Creating the node needs a unique tag derived from the selection tag; the
                    // named-selection check is bypassed for the creation and restored only if it
                    // was not bypassed before.
                    String tag = GeomSequenceUtil.makeUniqueTagForSelectionFromGeom(geomSequence, sel.tag(), null);
                    int entityDim = sel.getDim();
                    boolean wasBypassed = SelectionModelUtil.byPassUsedNamedSelectionCheck(geomSequence.getModel(), true);
                    try {
                        selectionFeature = geomSequence.getModel().selection().create(tag, "FromGeom");
                        // NOREMOVE is set on the node while it mirrors this selection and cleared
                        // again before the node is removed below.
                        selectionFeature.addFlag(ModelEntity.Flags.NOREMOVE);
                        String selectionModel = selectionFeature.model();
                        String featureModel = feature.model();
                        // A node created in another model component is unlocked and moved to the
                        // feature's component.
                        if (!selectionModel.equals(featureModel)) {
                            selectionFeature.setLocked(false);
                            selectionFeature.model(featureModel);
                        }
                        ((ISelectionOperation) selectionFeature.getOperation()).setNoDependentUpdate(true);
                        // entitydim is set with dependent updates suppressed; the finally block
                        // re-enables them even if setting fails.
                        try {
                            selectionFeature.set("entitydim", entityDim);
                        } finally {
                            ((ISelectionOperation) selectionFeature.getOperation()).setNoDependentUpdate(false);
                        }
                    } finally {
                        if (!wasBypassed) {
                            SelectionModelUtil.byPassUsedNamedSelectionCheck(geomSequence.getModel(), false);
                        }
                    }
                    // Links both ways, refreshes the content and locks the node; nodes created by
                    // a subsequence call are not moved to their sorted position.
                    selectionFeature.setSourceSelection(sel);
                    sel.setSelectionFeature(selectionFeature);
                    selectionFeature.setDirty();
                    selectionFeature.updateSelection();
                    selectionFeature.setLocked(true);
                    if (!(this instanceof SubsequenceCall)) {
                        geomSequence.getModel().selection().moveLastToCorrectPosition();
                    }
                }
                // The label is reapplied when it differs from the entity name.
                String label = selectionFeature.label();
                if (!label.equals(selectionFeature.getEntityName())) {
                    selectionFeature.label(label);
                }
                updateSelectionColor(sel);
            } else if (selectionFeature != null) {
                // Hidden selections lose their node: the flag and both links are cleared before
                // the node is removed by tag.
                selectionFeature.removeFlag(ModelEntity.Flags.NOREMOVE);
                selectionFeature.setSourceSelection(null);
                String tag = selectionFeature.tag();
                sel.setSelectionFeature(null);
                geomSequence.getModel().selection().remove(tag);
            }
        }
    }

    protected final void updateSelectionColor(GeomObjectSelectionFeature sel) {
        SelectionFeature selectionFeature = sel.getSelectionFeature();
        if (selectionFeature == null) {
            return;
        }
        // A null color sets the node's color to none.
        String color = getColor(sel);
        if (color != null) {
            // A comma separated value is a custom color
            if (color.contains(",")) {
                selectionFeature.set("color", "custom");
                selectionFeature.set("customcolor", color);
            } else {
                selectionFeature.set("color", color);
            }
        } else {
            selectionFeature.set("color", "none");
        }
    }

    protected final void updateSelectionColors() {
        // In a work plane only visible, shown selections are recolored, through their 3D
        // counterparts.
        if (geomSequence.isWorkPlane()) {
            WorkPlaneFeature wpFeature = (WorkPlaneFeature) geomSequence.getContainer();
            for (GeomObjectSelectionFeature sel : (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
                if (sel.isVisible() && isShowSelection(sel)) {
                    updateSelectionColor(GeomSequenceUtil.get3DSelection(wpFeature, sel, true));
                }
            }
            return;
        }
        for (GeomObjectSelectionFeature sel : (List<GeomObjectSelectionFeature>) (List) feature.getOutputSelection()) {
            updateSelectionColor(sel);
        }
    }

    /**
     * Finds the key whose id lists best match ids and ids1, trying the pair both ways round. The
     * two reverse maps are owned by the caller and filled only while empty, so later calls reuse
     * them.
     */
    @Override
    public int[] findMatchingPair(int[] ids, int[] ids1, HashMap<Integer, int[]> map, HashMap<Integer, int[]> map1,
            HashMap<Integer, HashSet<Integer>> reverseMap, HashMap<Integer, HashSet<Integer>> reverseMap1, HashSet<Integer> used,
            HashSet<Integer> preferred) {
        // Build the reverse lookups on first use
        if (reverseMap.size() == 0) {
            // Each id maps to the set of keys whose list contains it.
            for (Map.Entry<Integer, int[]> entry : map.entrySet()) {
                for (int id : entry.getValue()) {
                    if (!reverseMap.containsKey(id)) {
                        reverseMap.put(id, new HashSet<Integer>());
                    }
                    reverseMap.get(id).add(entry.getKey());
                }
            }
        }
        if (reverseMap1.size() == 0) {
            for (Map.Entry<Integer, int[]> entry : map1.entrySet()) {
                for (int id : entry.getValue()) {
                    if (!reverseMap1.containsKey(id)) {
                        reverseMap1.put(id, new HashSet<Integer>());
                    }
                    reverseMap1.get(id).add(entry.getKey());
                }
            }
        }
        int[] match = scoreMatchingPair(ids, ids1, map, map1, reverseMap, reverseMap1, used, preferred);
        // The second pass swaps the id lists, checking ids1 against map and ids against map1.
        int[] reversedMatch = scoreMatchingPair(ids1, ids, map, map1, reverseMap, reverseMap1, used, preferred);
        // The swapped result wins only when strictly better; its second entry 1 tells the caller
        // the swap was used, and ties keep the original order with 0.
        if (reversedMatch[1] < match[1]) {
            return new int[]{reversedMatch[0], 1};
        }
        return new int[]{match[0], 0};
    }

    private int[] scoreMatchingPair(int[] ids, int[] ids1, HashMap<Integer, int[]> map, HashMap<Integer, int[]> map1,
            HashMap<Integer, HashSet<Integer>> reverseMap, HashMap<Integer, HashSet<Integer>> reverseMap1, HashSet<Integer> used,
            HashSet<Integer> preferred) {
        // Candidates share at least one id with ids through reverseMap.
        HashSet<Integer> candidates = new HashSet<Integer>();
        for (int id : ids) {
            if (reverseMap.containsKey(id)) {
                candidates.addAll(reverseMap.get(id));
            }
        }
        HashSet<Integer> candidates1 = new HashSet<Integer>();
        for (int id : ids1) {
            if (reverseMap1.containsKey(id)) {
                candidates1.addAll(reverseMap1.get(id));
            }
        }
        int best = -1;
        int bestScore = Integer.MAX_VALUE;
        for (Integer candidate : candidates) {
            // A candidate must appear in both sets and not yet be used.
            if (candidates1.contains(candidate) && !used.contains(candidate)) {
                int score = 0;
                int[] mapped = map.get(candidate);
                score += ArrayUtil.union(ids, mapped).length - ArrayUtil.intersection(ids, mapped).length;
                int[] mapped1 = map1.get(candidate);
                // Scores add the union minus intersection sizes for both lists, capped at
                // 999999999, and non-preferred candidates add 1000000000, so any preferred
                // candidate beats any other; the largest total, 1999999999, stays below
                // Integer.MAX_VALUE.
                int total = Math.min(score
                        + (ArrayUtil.union(ids1, mapped1).length - ArrayUtil.intersection(ids1, mapped1).length),
                        999999999) + (preferred.contains(candidate) ? 0 : 1000000000);
                if (total < bestScore) {
                    best = candidate;
                    bestScore = total;
                }
            }
        }
        // With no candidate the result is {-1, Integer.MAX_VALUE}.
        return new int[]{best, bestScore};
    }

    FunctionFeature[] getFunctionDependencies() {
        // Functions referenced by any property value of the feature, looked up in the feature's
        // parameter database for evaluation.
        IParamDatabase paramDatabase = feature.getParamDatabaseForEval();
        HashSet propValues = new HashSet<>();
        propValues.addAll(feature.getPropValues());
        return (FunctionFeature[]) paramDatabase.getFunctionDependencies(propValues).toArray(new FunctionFeature[0]);
    }

    public void enableCADKernel() {
        // A cadps sequence just loads the kernel; otherwise the switch to cadps happens only if
        // the sequence allows it, and a CadKernelException naming the feature and sequence is
        // thrown if not.
        if (geomSequence.geomRep().equals("cadps")) {
            CadKernel.load();
        } else {
            if (!geomSequence.isAllowAutoSwitchToCad()) {
                throw new CadKernelException(feature.label(), geomSequence.label());
            }
            CadKernel.load();
            geomSequence.geomRep("cadps");
        }
    }

    public boolean canPaste(GeomFeatureList list, boolean atStart) {
        // The finalize node fin and problem features can never be pasted; others follow their
        // insertion rule.
        if (feature.tag().equals("fin")) {
            return false;
        }
        if (feature instanceof GeomProblemFeature) {
            return false;
        }
        return GeomOperationID.ID.insertionRule(getID()).canInsert(list, atStart, true);
    }

    public boolean canCopyTo(GeomFeatureList list, GeomFeature after, boolean atStart) {
        GeomSequence targetSequence = list.getSequence();
        // atStart is passed on only when there is no preceding feature or the target sequence is
        // empty.
        if (!canPaste(list, (after == null || targetSequence.isEmptySequence()) && atStart)) {
            return false;
        }
        // Applies only when the insertion type is not General and the target list belongs directly
        // to a sequence.
        if (getInsertionType() != InsertionType.General && list.getContainer() instanceof GeomSequence) {
            // Both positions must be on the same side of the finalize node
            GeomSequence sourceSequence = feature.getSequence();
            int index = sourceSequence.getFeatureLinear().index(feature.tag());
            int finIndex = sourceSequence.getFeatureLinear().index("fin");
            // The target index is just after the feature it follows, or 0 at the start.
            int targetIndex = after == null ? 0 : targetSequence.getFeatureLinear().index(after.tag()) + 1;
            int targetFinIndex = targetSequence.getFeatureLinear().index("fin");
            // A sequence without fin counts as before finalize. Example: source at index 5 with
            // fin at 3 is after finalize; a target after index 1 gives 2, before fin at 4, so the
            // copy is refused.
            boolean beforeFinalize = !(finIndex >= 0 && index > finIndex);
            boolean targetBeforeFinalize = !(targetFinIndex >= 0 && targetIndex > targetFinIndex);
            if (beforeFinalize != targetBeforeFinalize) {
                return false;
            }
        }
        return true;
    }

    public boolean canMoveTo(GeomFeatureList list, GeomFeature after) {
        return canCopyTo(list, after, true);
    }

    public boolean hasNoInputs() {
        // No input selection property names means no inputs.
        if (getInputPropNames().length == 0) {
            return true;
        }
        return false;
    }

    public boolean hasInputSelections() {
        return false;
    }

    public void setGuiDefaults() {}

    public void handleMove() {}

    public String getGeomViewTag() {
        return feature.getOperationID() + "_" + geomSequence.getSDim();
    }

    public boolean requireCad() {
        return false;
    }

    public boolean isNativeImport() {
        return false;
    }

    public boolean moveObjectsByTransformingProps(double[] displacement, boolean check) {
        return false;
    }

    public boolean scaleObjectsByTransformingProps(double[] factors, boolean check, double[] center, boolean isotropic) {
        return false;
    }

    /**
     * Checks if the expression is a plain number, possibly in parentheses, signed or with a unit.
     */
    protected static boolean isSimpleNumber(String expr) {
        // Accepts optional outer parentheses, then an optional unit node whose second child is a
        // unit name, then an optional + or - sign, then a number node; any other shape or a parse
        // error gives false.
        try {
            ExprNode node = ExprParser.parse(expr, true);
            if (node instanceof ParenNode) {
                node = node.getChild(0);
            }
            if (node instanceof UnitNode) {
                if (node.getChildCount() != 2 || !(node.getChild(1) instanceof UnitName)) {
                    return false;
                }
                node = node.getChild(0);
            }
            if (node instanceof SignedNode) {
                if (node.getChildCount() != 2 || !(node.getChild(0) instanceof SignNode)
                        || !"-".equals(node.getChild(0).getText()) && !"+".equals(node.getChild(0).getText())) {
                    return false;
                }
                node = node.getChild(1);
            }
            return node instanceof NumberNode;
        } catch (FlException e) {
            return false;
        }
    }

    /**
     * Returns the expression for expr*scale+offset. A plain number with a known value is evaluated directly.
     */
    protected static final String scaleExpression(String expr, double value, double scale, double offset) {
        // A plain number with a known value is evaluated directly. Example: expr 3 with value 3,
        // scale 2 and offset 1 yields the formatted value 7.
        if (!Double.isNaN(value) && isSimpleNumber(expr)) {
            return FlNumberUtil.formatNumber(value * scale + offset, 14, 1e-50);
        }
        String scaleStr = FlNumberUtil.formatNumber(scale, 14, 1e-50);
        // A scale formatting as 1, or an expression 0, is left unscaled.
        if (!scaleStr.equals("1") && !expr.equals("0")) {
            expr = "(" + expr + ")*" + scaleStr;
        }
        String offsetStr = FlNumberUtil.formatNumber(offset, 14, 1e-50);
        if (!offsetStr.equals("0")) {
            // A zero expression becomes just the offset; negative offsets are written as
            // subtraction of their absolute value. Example: expr a, scale 2, offset -1 gives
            // ((a)*2)-1 before simplification.
            if (expr.equals("0")) {
                expr = offsetStr;
            } else if (offset > 0.0) {
                expr = "(" + expr + ")+" + offsetStr;
            } else {
                expr = "(" + expr + ")-" + FlNumberUtil.formatNumber(-offset, 14, 1e-50);
            }
        }
        return new SymbolicFormatter().simplify(expr, false, false);
    }

    protected void scaleProperty(String name, double scale, double offset) {
        // Scale 1 with offset 0 leaves the property untouched.
        if (scale == 1.0 && offset == 0.0) {
            return;
        }
        // Braces make the property text parse as an array; a value that is not a single expression
        // is scaled element by element, using the evaluated doubles for the plain-number shortcut.
        String arrayExpr = "{" + feature.getString(name) + "}";
        String[] values = feature.getStringArray(name);
        double[] doubleValues = feature.getDoubleArray(name);
        if (!ParseUtil.isSingleExpression(ExprParser.parse(arrayExpr, true))) {
            for (int i = 0; i < values.length; i++) {
                values[i] = scaleExpression(values[i], doubleValues[i], scale, offset);
            }
            feature.set(name, values);
            return;
        }
        // A single expression is scaled as a whole; NaN as value disables the plain-number
        // shortcut.
        String scaled = scaleExpression(arrayExpr, Double.NaN, scale, offset);
        feature.set(name, scaled);
    }

    public GeomSequence getGeomSequence() {
        return geomSequence;
    }

    public GeomFeature getFeature() {
        return feature;
    }

    public void deserializeDrawEditData(ByteBuffer buffer) {}

    public int getCGHParent() {
        // Composite curve components report their composite's feature id; everything else, or a
        // component without a composite, reports -1.
        if (this instanceof AbstractCompositeCurveComponent) {
            GeometryOperation composite = ((AbstractCompositeCurveComponent) this).getComposite();
            if (composite != null) {
                return composite.getFeature().getId();
            }
        }
        return -1;
    }

    public boolean hasCGHData() {
        return true;
    }

    protected boolean usesCGHData() {
        return hasCGHData();
    }

    public boolean cgHandlerMissingAfterBuildData() {
        // Operations without constraint-handler data are never reported as missing it.
        if (!usesCGHData()) {
            return false;
        }
        CGHandler cgHandler = geomSequence.getCgHandlerNative();
        int cghParent = getCGHParent();
        // Components are checked under the parent's id.
        return cgHandler.isAfterBuildDataMissing(cghParent == -1 ? feature.getId() : cghParent);
    }

    public final SketchSnapshotData updateCGHFeature(CGHandler handler) {
        if (!hasCGHData()) {
            return null;
        }
        // The sequence refreshes the stored snapshot for this feature, which is then pushed to the
        // handler.
        SketchSnapshotData data = geomSequence.updateSketchSnapshot(feature.tag());
        updateCGHFeature(handler, data, false);
        return data;
    }

    public static void updateCGHFeature(CGHandler handler, SketchSnapshotData data, boolean updateAll) {
        int id = data.getId();
        int parentId = data.getParentId();
        boolean featureActive = data.isFeatureActive();
        String operationID = data.getOperationID();
        // Existence is tested before creating and decides below whether the active state is
        // updated or initialized.
        boolean exists = handler.hasFeature(id, parentId);
        if (!exists) {
            handler.createFeature(id, operationID, parentId);
        }
        // Registered updaters copy the snapshot data into the handler.
        SketchSnapshotRegistry.getInstance().applyUpdater(handler, data, updateAll);
        if (exists) {
            handler.updateActive(id, featureActive, parentId);
        } else {
            handler.initActive(id, featureActive, parentId);
        }
        // Build state and symbol data are applied last.
        handler.setBuildState(data.getId(), data.inBuildState(), parentId);
        SketchSnapshotRegistry.getInstance().applySymbolUpdater(handler, data, true);
    }

    public void prepareSetCGHandlerProperties(CGHandler handler) {}

    public final void collectSnapshotData(SketchSnapshotData data, boolean featureActive, boolean inBuildState) {
        // Common fields are filled before the subclass hook adds its own.
        data.setOperationID(getID());
        data.setId(feature.getId());
        data.setParentId(getCGHParent());
        data.setLabel(feature.label());
        data.setFeatureActive(featureActive);
        data.setInBuildState(inBuildState);
        collectSnapshotData(data);
    }

    protected void collectSnapshotData(SketchSnapshotData data) {}

    public void updateFromCGHandler(CGHandler handler, boolean updateProps, boolean updateSelections, SketchSnapshotData data) {}

    public void updateSymbolPropertiesFromCGHandler(CGHandler handler, SketchSnapshotData data) {}

    public void updateSnapshotSelectionsFromCGHandler(CGHandler handler, SketchSnapshotData data) {}

    public boolean isConstraintFeature() {
        return false;
    }

    @Override
    public boolean isUsedInBuild() {
        return true;
    }

    public void checkConstraintSelections() {}

    protected final int[] getConstrFlags(String name) {
        // One flag per entry of the constraint array property: "on" gives 1, anything else 0.
        String[] values = feature.getStringArray(SketchPropUtil.constraintName(name));
        int[] flags = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            flags[i] = "on".equals(values[i]) ? 1 : 0;
        }
        return flags;
    }

    protected final int getConstrFlag(String name) {
        return feature.getBoolean(SketchPropUtil.constraintName(name)) ? 1 : 0;
    }

    protected void addAfterBuildData(GeomBuildOptions afterBuildData) {}

    private SketchSnapshotData getSnapshotForFeature() {
        // Without a constraint handler there is no snapshot.
        if (!geomSequence.hasCGHandler()) {
            return null;
        }
        SketchSnapshotData snapshot = geomSequence.getSketchSnapshot().getById(feature.getId(), getCGHParent());
        // After-build data is read from the handler lazily, only when the snapshot lacks it and
        // the handler holds it.
        if (snapshot != null && snapshot.getAfterBuildData() == null && usesCGHData() && !cgHandlerMissingAfterBuildData()) {
            CGHandler cgHandler = geomSequence.getCgHandlerNative();
            SketchSnapshotRegistry.getInstance().initSnapshotAfterBuildData(cgHandler, snapshot);
        }
        return snapshot;
    }

    private void restoreSnapshotData(SketchSnapshotData data) {
        if (data == null) {
            return;
        }
        // The snapshot is recollected and pushed to the handler first.
        updateSnapshot(data);
        if (usesCGHData()) {
            // The after-build data starts marked invalid; storeAfterBuildData sets it valid only
            // if every output object has native geometry.
            GeomBuildOptions afterBuildData = new GeomBuildOptions();
            afterBuildData.setInt("restoreDataValid", 0);
            data.setAfterBuildData(afterBuildData);
            storeAfterBuildData(data);
            storeConstrStatus(data);
            // Components skip the snapshot selection update, which is done only for top-level
            // features.
            if (getCGHParent() == -1) {
                geomSequence.updateSnapshotSelections(feature.tag());
            }
        }
    }

    protected void updateSnapshot(SketchSnapshotData data) {
        collectSnapshotData(data, data.isFeatureActive(), data.inBuildState());
        updateCGHFeature(geomSequence.getCgHandlerNative(), data, false);
    }

    private void storeAfterBuildData(SketchSnapshotData data) {
        if (geomSequence.hasCGHandler() && hasCGHData()) {
            GeomObjectList geomOb = feature.getGeom();
            int size = geomOb.size();
            // Features without output objects store nothing.
            if (size > 0) {
                int[][] outAssoc = new int[size][];
                int[][] sketchAssoc = new int[size][];
                Geom[] geoms = new Geom[size];
                boolean valid = true;
                for (int i = 0; i < size; i++) {
                    GeomObject ob = geomOb.get(i);
                    // A single object without native geometry makes the whole set invalid, and
                    // nothing is transferred.
                    if (!ob.hasGeomNative()) {
                        valid = false;
                        break;
                    }
                    outAssoc[i] = ob.getAssocID();
                    sketchAssoc[i] = ob.getRepInSketch().getAssocID();
                    geoms[i] = ob.getGeom();
                    if (geoms[i] == null) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    GeomBuildOptions afterBuildData = data.getAfterBuildData();
                    afterBuildData.setIntMatrix("outAssocIDs", outAssoc);
                    afterBuildData.setIntMatrix("sketchAssocIDs", sketchAssoc);
                    addAfterBuildData(afterBuildData);
                    // Marked valid before the transfer, so restoreCGHandlerAfterBuild can use the
                    // data later.
                    afterBuildData.setInt("restoreDataValid", 1);
                    CGHandler cgHandler = geomSequence.getCgHandlerNative();
                    com.zentaria.nativejni.geom.Geom[] nativeGeoms = Geom.toNative(geoms);
                    geomSequence.geomManagerNative().getGeomManagerReadOnly();
                    // Mode 3 hands the association ids, sketch association ids and native geometry
                    // to the handler.
                    cgHandler.transferBuildData(feature.getId(), outAssoc, sketchAssoc, nativeGeoms, 3, afterBuildData, getCGHParent());
                }
            }
        }
    }

    public static void restoreCGHandlerAfterBuild(CGHandler handler, SketchSnapshotData data) {
        GeomBuildOptions afterBuildData = data.getAfterBuildData();
        // Only data marked valid is restored.
        if (afterBuildData != null && afterBuildData.getInt("restoreDataValid") == 1) {
            int id = data.getId();
            int parentId = data.getParentId();
            int[][] outAssoc = afterBuildData.getIntMatrix("outAssocIDs");
            int[][] sketchAssoc = afterBuildData.getIntMatrix("sketchAssocIDs");
            // The geometry array is sized but left with null entries; only ids and options carry
            // data.
            com.zentaria.nativejni.geom.Geom[] geoms = new com.zentaria.nativejni.geom.Geom[outAssoc.length];
            handler.transferBuildData(id, outAssoc, sketchAssoc, geoms, 1, afterBuildData, parentId);
            // Features in build state get a second transfer in mode 2 after mode 1.
            if (data.inBuildState()) {
                handler.transferBuildData(id, outAssoc, sketchAssoc, geoms, 2, afterBuildData, parentId);
            }
        }
    }

    public void cghGeomConstrStatusUpdate() {
        // Skipped when the handler lacks after-build data for this feature.
        if (cgHandlerMissingAfterBuildData()) {
            return;
        }
        SketchSnapshotData snapshot = geomSequence.getSketchSnapshotGen().getById(feature.getId(), getCGHParent());
        if (snapshot != null) {
            storeConstrStatus(snapshot);
        }
    }

    private void storeConstrStatus(SketchSnapshotData data) {
        if (!usesCGHData()) {
            return;
        }
        CGHandler cgHandler = geomSequence.getCgHandlerNative();
        GeomBuildOptions status = new GeomBuildOptions();
        // Mode 3 reads the edge and vertex constraint status from the handler into the snapshot.
        cgHandler.transferConstrStatus(feature.getId(), data.getParentId(), 3, status);
        data.set("edgConstrStatus", status.getIntMatrix("edgConstrStatus"));
        data.set("vtxConstrStatus", status.getIntMatrix("vtxConstrStatus"));
    }

    public static void restoreCGHandlerGeomConstrStatus(CGHandler handler, SketchSnapshotData data) {
        // Restores the stored status with mode 1, only for snapshots that have after-build data.
        if (data.getAfterBuildData() != null) {
            GeomBuildOptions status = new GeomBuildOptions();
            status.setIntMatrix("edgConstrStatus", data.getIntMatrix("edgConstrStatus"));
            status.setIntMatrix("vtxConstrStatus", data.getIntMatrix("vtxConstrStatus"));
            handler.transferConstrStatus(data.getId(), data.getParentId(), 1, status);
        }
    }

    /**
     * Create the constraint property for a property.
     * @param property the constrained property
     * @param size 1 for a single value, -1 for a list, otherwise the number of values
     * @param editable selects the button type
     */
    protected final Property createConstraintProp(Property property, int size, boolean editable) {
        String name = property.getName();
        String constrName = SketchPropUtil.constraintName(name);
        // isConstrainedProp decides the initial value; the base class returns false, so new
        // constraint properties start off.
        boolean constrained = isConstrainedProp(name);
        String description = FlLocale.getString(property.getDescription());
        String constrDescription = "Constrain_X#" + description;
        String tooltip = constrDescription;
        Property constrProp;
        PropAnnotationInfo.AssociatedButtonInfo.Type type;
        if (size == 1) {
            constrProp = new BooleanProp(constrName, constrDescription, constrained, false);
            type = editable ? PropAnnotationInfo.AssociatedButtonInfo.Type.SINGLE_EDITABLE : PropAnnotationInfo.AssociatedButtonInfo.Type.SINGLE;
        } else if (size != -1) {
            // Fixed-size arrays get one on/off entry per value. Example: size 3 unconstrained
            // gives {off, off, off} with a length check of 3.
            String[] values = new String[size];
            for (int i = 0; i < size; i++) {
                values[i] = constrained ? "on" : "off";
            }
            constrProp = new MultiChoiceProp(constrName, constrDescription, values, new ArrayLengthCheck(size, OnOffCheck.getInstance()));
            type = editable ? PropAnnotationInfo.AssociatedButtonInfo.Type.ARRAY_EDITABLE : PropAnnotationInfo.AssociatedButtonInfo.Type.ARRAY;
        } else {
            // Size -1 gives an empty string list whose new entries default to on or off.
            constrProp = new StringListProp(constrName, constrDescription, new String[0], constrained ? "on" : "off");
            type = PropAnnotationInfo.AssociatedButtonInfo.Type.LIST;
        }
        // The button is attached to the constrained property itself and is visible only when the
        // sequence has a constraint handler.
        property.annotate().associatedButton(new ConstraintButtonInfo(geomSequence, type, constrName, "geom_prop_unconstrained.png", "geom_prop_constrained.png", tooltip));
        constrProp.annotate().constraint();
        return constrProp;
    }

    protected boolean isConstrainedProp(String name) {
        return false;
    }

    protected void setDoubleIfChanged(String name, double value, double scale) {
        // The tolerance scales with |scale|; the value, rounded by SketchPropUtil, is written only
        // if it differs by more than that. Example: scale 100 gives tolerance 1e-8.
        if (!ArrayUtil.approxEquals(value, feature.getDouble(name), Math.abs(scale) * TOLERANCE)) {
            feature.set(name, SketchPropUtil.roundValue(value, scale));
        }
    }

    protected void setDoubleArrayIfChanged(String name, double[] values, double scale) {
        if (!ArrayUtil.approxEqualsArray(values, feature.getDoubleArray(name), scale * TOLERANCE)) {
            feature.set(name, SketchPropUtil.roundValues(values, scale));
        }
    }

    protected void setMatrixIfChanged(String name, double[][] values) {
        // The tolerance scales with the largest absolute entry of the matrix.
        double scale = ArrayUtil.maxAbs(values);
        if (!ArrayUtil.approxEqualsMatrix(values, feature.getDoubleMatrix(name), scale * TOLERANCE)) {
            feature.set(name, SketchPropUtil.roundMatrix(values, scale));
        }
    }

    protected void setBooleanIfChanged(String name, boolean value) {
        // Written only on a real change.
        if (value != feature.getBoolean(name)) {
            feature.set(name, value);
        }
    }

    public boolean isGeomSelection() {
        return false;
    }

    public boolean isIfOperation() {
        return false;
    }

    public boolean isProgramming() {
        return false;
    }

    public boolean isGeomNonExplicitSelection() {
        return false;
    }

    public boolean isGeomCoordinateSelection() {
        return false;
    }

    public FlException postUpdateInputSelection() {
        return null;
    }

    public void setUsedSelectionDimCache(Integer dim) {}

    public Integer getUsedSelectionDimCache() {
        return null;
    }

    public int getUsedDim() {
        return -2;
    }

    public int[] getAllowedEdimsForSelection() {
        return null;
    }

    public String[] getSelectionInputProperties() {
        return new String[0];
    }

    public String getSelectionInputPropertyDescr(String name) {
        return null;
    }

    public FEATURE_STATUS getDisplayStatus() {
        return feature.getStatus();
    }

    public boolean hasExtraInput() {
        return false;
    }

    public boolean extraInputHasChanged() {
        return false;
    }

    public void saveExtraInputKey() {}

    public void setGeomRep2D(GeomSequence sequence) {}

    public boolean ignoreSelectionInStatusUpdate(boolean check) {
        return false;
    }

    @Override
    public String getTrueOperationId() {
        return GeomOperationID.ID.trueOperationId(getID());
    }

    public String getType() {
        return feature.getOperationID();
    }

    public boolean selectNewlyCreatedNode() {
        // Without problems the new node is selected unless it is a subsequence call.
        if (!feature.hasProblemFeature()) {
            return !(feature instanceof GeomSubsequenceCallFeature);
        }
        for (Iterator itr = ((GeomFeatureList) feature.problem()).iterator(); itr.hasNext();) {
            GeomFeature problem = (GeomFeature) itr.next();
            // With problems it is selected only if some warning has a severity other than
            // information; problems whose operation is not a warning do not count.
            if (problem.getOperation().isWarning() && !"information".equals(problem.getString("severity"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Support to apply pre selection.
     * @param filter
     * @param selection
     * @param partNo
     * @param objOrVertexes
     * @param assocIDs
     * @return false if not accepted
     */   
    public boolean doApplyPreSelection(ISelectionFilter filter,
            GeomObjectSelection selection, int partNo, String[] objOrVertexes,
            int[][] assocIDs) {

        int nLabels = objOrVertexes.length;
        // Empty input is rejected; a single-selection filter also needs exactly one label whose
        // first association id list has one entry.
        if ( nLabels <=0 || ( filter.singleSelection() && ( nLabels != 1 || assocIDs[0].length != 1 ) ) ) {
            return false;
        }
        // The selection is reinitialized for the given part before the labels and ids are set.
        selection.init(partNo);
        selection.setNiceLog(objOrVertexes,assocIDs);
        return true;
    }

    /**
     * Apply selection
     * @param selection
     * @param objOrVertexes tags to set as selection list 
     */
    public void doApplyPreSelection(GeomObjectSelection selection, String[] objOrVertexes)
    {
        selection.init();
        selection.set(objOrVertexes);        
    }

    public boolean autoBuild() {
        return false;
    }
    public GeomFeature getSelectionEnd() {
        return null;
    }

    
    /**
     * Get the property groups for the settings page.
     * @return a list with the group descriptions and property names
     */
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        // First group: the operation's own properties minus result-selection and coordinate-system
        // ones; a second Coordinate_system group is added when hasCoordinateSystem is true.
        List<FeatureGroupInfo> guiInputProperties = new ArrayList<FeatureGroupInfo>(2);
        String [] props = filteredPropNames();
        guiInputProperties.add(new FeatureGroupInfo(feature.getOperation().getDescription(), true, true, props));
        
        if ( hasCoordinateSystem() ) {
            guiInputProperties.add(new FeatureGroupInfo("Coordinate_system", true, true, new String []{"wpsrc","workplane"}));
        }

        return guiInputProperties;
    }

    public String [] filteredPropNames() {
        String[] selectionsOfResultProps = getSelectionsOfResultProps();
        ArrayList<String> newProps = new ArrayList<String>();

        for ( String prop:propSet.getNames()) {
            // Excluded: result-selection properties, names ending in constr or starting with
            // workplane or selcad, and wpsrc.
            if ( !ArrayUtil.contains(selectionsOfResultProps, prop) &&
                 (!prop.endsWith("constr")) && 
                 (!prop.startsWith("workplane")) &&
                 (!prop.equals("wpsrc")) &&
                 (!prop.startsWith("selcad")) 
            
                ) {
                newProps.add(prop);
            }
        }
        String []p= newProps.toArray(new String[newProps.size()]);
        return p;
    }

    protected String[] getContributeToNames() {
        // Zero or one tag: the contributeto value unless it is none.
        if ( feature.hasProperty(CONTRIBUTETO)) {
			String tag = feature.getString(CONTRIBUTETO);
			if (!("none".equals(tag))) {
				return new String[]{ tag };        
			}
		}
		return new String[]{};
	}
	
    static double[] getAxis( GeomFeature feature) {
		return getPrefixedAxis(feature, "");
	}

    static double[] getPrefixedAxis( GeomFeature feature, String prefix) {
        // Cartesian axes are read from ax3; otherwise the first two entries of ax2 are converted
        // to radians in the returned array.
        if ( feature.getString(prefix + "axistype").equals("cartesian")) {
            return feature.getDoubleArray(prefix + "ax3");
        } else {
            double[] ax = feature.getDoubleArray(prefix + "ax2");
            ax[0] = feature.getSequence().getRadians( ax[0] );
            ax[1] = feature.getSequence().getRadians( ax[1] );
            return ax;
        }
    }

	static double getRotation( GeomFeature feature) {
        return feature.getSequence().getRadians( feature.getDouble("rot") ) ;
    }	

	static double getPrefixedRotation( GeomFeature feature, String prefix) {
        return feature.getSequence().getRadians( feature.getDouble(prefix + "rot") ) ;
    }	
	
	static double[][] getFrameTransform( GeomFeature feature, String prefix) {
        double[] pos = feature.getDoubleArray(prefix + "displ");
        double rot = getPrefixedRotation(feature, prefix);
        
        double cosRot = Math.cos(rot);
        double sinRot = Math.sin(rot);

        // Three-component positions select the 3D branch; any other length produces a 2D rotation
        // plus translation.
        if ( pos.length == 3 ) {
        	if ( feature.getString(prefix +"specify").equals("axis")) {
        		double[] ax = getPrefixedAxis(feature, prefix);
        		double[] axis;
        		// Two components are angles passed to VectorUtil.sphericalToUnit; three are
        		// divided by their norm, so their length must not be zero.
        		if ( ax.length == 2 ) {
        			axis = VectorUtil.sphericalToUnit(ax);
        		} else {
        			axis = ArrayUtil.scale(ax, 1.0/ArrayUtil.norm(ax) );
        		}
        		
        		// Rotation about the axis (Rodrigues' formula) and translation
        		double[][] mat = new double[][] 
        		             {{cosRot,  -sinRot*axis[2], sinRot*axis[1], pos[0]},
        		              {sinRot*axis[2], cosRot, -sinRot*axis[0], pos[1]},
        		              {-sinRot*axis[1], sinRot*axis[0], cosRot, pos[2] },
        		              {0.0, 0.0, 0.0, 1.0}};
        		
        		// The literal holds cos times the identity, the sine cross-product terms and the
        		// translation; this loop adds (1-cos)*axis*axis^T. Example: 90 degrees about z
        		// gives rotation rows (0,-1,0), (1,0,0), (0,0,1).
        		for (int i = 0; i < 3; i++) {
        			for (int j = 0; j < 3; j++) {
        				mat[i][j] += (1.0 - cosRot) * axis[i] * axis[j];
        			}
        		}       		
        		return mat;        		
        	} else if (feature.getString(prefix +"specify").equals("eulerang")) {
        	    // Euler angles are read from entries 0, 1 and 2 of eulerang and converted to
        	    // radians by the sequence.
        	    double phi = feature.getSequence().getRadians( feature.getDouble(prefix+"eulerang",0) );
                double theta = feature.getSequence().getRadians( feature.getDouble(prefix+"eulerang",1) );
                double psi = feature.getSequence().getRadians( feature.getDouble(prefix+"eulerang",2) );
        	    return eulerToMatrix(phi, theta, psi, pos);
            } else {
        		// Any other specify value is an internal error.
        		throw new RuntimeException("Internal geometry error");
        	}
        } else {
        	return new double[][]
        	         {{cosRot, -sinRot, pos[0]},
        	          {sinRot, cosRot,  pos[1]},
        	          {0.0,0.0,1.0}};
        }
	}

    /**
     * Euler Rotation Matrix with Z-X-Z convention
     * @param a angle1
     * @param b angle2
     * @param g angle3
     * @param pos origin translation 
     * @return transformation matrix
     */
    static double[][] eulerToMatrix(double a, double b, double g, double[] pos) {
        // Only 3D translations are accepted; the result is a 4x4 homogeneous matrix.
        if ( pos.length != 3 ) {
            throw new RuntimeException("Internal geometry error");
        }
        // With all three angles 0 the rotation block is the identity and only pos remains as
        // translation.
        return new double[][] { { Math.cos(a) * Math.cos(g) - Math.sin(a) * Math.cos(b) * Math.sin(g),
                -Math.cos(a) * Math.sin(g) - Math.sin(a) * Math.cos(b) * Math.cos(g), Math.sin(b) * Math.sin(a),
                pos[0] }, // x
                { Math.sin(a) * Math.cos(g) + Math.cos(a) * Math.cos(b) * Math.sin(g),
                        -Math.sin(a) * Math.sin(g) + Math.cos(a) * Math.cos(b) * Math.cos(g), -Math.sin(b) * Math.cos(a),
                        pos[1] }, // y
                { Math.sin(b) * Math.sin(g), Math.sin(b) * Math.cos(g), Math.cos(b), pos[2] }, // z
                { 0.0, 0.0, 0.0, 1.0 } }; // homogeneous coordinates
    }
    
    static double[][] identityMatrix(double scale, int dimension) {
        // Homogeneous scaling matrices: dimension 1 gives 2x2, 2 gives 3x3 and any other value
        // 4x4. Example: scale 2, dimension 2 gives rows (2,0,0), (0,2,0), (0,0,1).
        if ( dimension==1) {
            return new double[][]{{scale,0.0},
                                  {0.0,1.0} };
        }
        if ( dimension==2) {
            return new double[][]{{scale,0.0,0.0},
                                  {0.0,scale,0.0},
                                  {0.0,0.0,1.0} };
        }
        return new double[][]{{scale,0.0,0.0,0.0},
                                  {0.0,scale,0.0,0.0},
                                  {0.0,0.0,scale,0.0},
                                  {0.0,0.0,0.0,1.0} };
    }
    
    /**
     * Get transformation of a work plane, as stored in the call feature or from the work plane itself.
     * @param callFeat the call feature or null, if it doesn't exists
     * @param wpFeat work plane feature or null, if it doesn't exists
     * @return the transform
     */
    static double[][] getOutputWorkPlaneMatrix(GeomSubsequenceCallFeature callFeat, WorkPlaneFeature wpFeat) {
        // No work plane means the 4x4 identity.
        if ( wpFeat == null) {
            return identityMatrix(1.0,3);
        }
        double[][] wpMat = null;
        if (callFeat != null)  {
            // The call feature stores one matrix per output work plane tag; an unknown tag or an
            // empty row falls back to the work plane's own matrix.
            int iWpAssocDB = FlStringUtil.indexOf(callFeat.getStringArray("outputwptag"),wpFeat.tag() );
            if ( iWpAssocDB>=0) {
                double[] matrix = callFeat.getDoubleMatrix("outputwpmatrix")[iWpAssocDB];
                // A non-empty row holds nine values read column by column: entries 0 to 2 become
                // the first column.
                if ( matrix.length > 0) {
                    wpMat = new double[][]{{matrix[0],matrix[3],matrix[6]},
                                           {matrix[1],matrix[4],matrix[7]},
                                           {matrix[2],matrix[5],matrix[8]}};
                }
            }        
        } 
        // If the work plane has no matrix either, null is returned.
        if ( wpMat == null) {
            wpMat = wpFeat.getWorkPlaneMatrix();            
            if ( wpMat == null ) {
                return null;
            }
        }
        
        return GeomMatrix.create(wpMat).toTransform();
        
    }
    
	    
	    /**
	     * Get work plane matrix combined with the transformation of the subsequence call
	     * @param feature feature with the references
	     * @param subsequenceCallProp
	     * @param workPlaneProp
	     * @return
	     */
	    public static double[][] getInputWorkPlaneTransformation(PropFeature feature, String subsequenceCallProp, String workPlaneProp) {
	        GeomSubsequenceCallFeature callFeat = (GeomSubsequenceCallFeature)feature.getPropertyReference(subsequenceCallProp);
            double[][] wpMat = getOutputWorkPlaneMatrix(callFeat, (WorkPlaneFeature)feature.getPropertyReference(workPlaneProp));
            
            // Without a call feature or a work plane matrix, the work plane transform is returned
            // as is.
            if ( callFeat != null && wpMat != null) {
                // The call operation's getOutputSelAssocIds result is used as the call transform;
                // null makes the whole result null.
                double [][]wpTran = (( SubsequenceCall )callFeat.getOperation()).getOutputSelAssocIds();
                if ( wpTran == null) {
                    return null;
                }
                
                // The call transform is applied after the work plane transform, and the product is
                // then rescaled by the reciprocal of its first column's length. Example: a first
                // column of length 2 scales the three linear columns by 0.5 while the translation
                // column stays.
                double [][]combinedMat = ArrayUtil.multiply(wpTran,wpMat);
                // Remove the scaling of the first axis
                return ArrayUtil.multiply(combinedMat,
                        identityMatrix(1.0/ArrayUtil.norm(ArrayUtil.transpose(combinedMat)[0]),3));
            }
            return wpMat; 
	    }
	        
		static double[][] getCombinedTransform(GeomFeature feature, String subsequenceCallProp, String workPlaneProp, String xysProp) {
		    // Null if the input transform is unavailable; otherwise the frame from the
		    // xysProp-prefixed properties is applied after it.
		    double[][] combinedInputTransform = getInputWorkPlaneTransformation(feature, subsequenceCallProp, workPlaneProp);
	        if ( combinedInputTransform == null ) {
	            return null;
	        }
            return ArrayUtil.multiply(combinedInputTransform, getFrameTransform(feature, xysProp) );
	    }
		
		static long getWorkPlaneHash(GeomFeature feature, String workPlaneProp) {
	        // The work plane's own cache key with argument true identifies it; no work plane gives
	        // 0.
	        WorkPlaneFeature wpFeat = (WorkPlaneFeature)feature.getPropertyReference(workPlaneProp);
	        if ( wpFeat!=null) {
	            return ((WorkPlane)wpFeat.getOperation()).computeCacheKey(true);
	        }
	        return 0L;
		}
		
		/** Identify matrix transforms. 0 means no transform.
		 * @param feature
		 * @param subsequenceCallProp
		 * @param workPlaneProp
		 * @return number identifying the transform
		 */
		static long getTransformHash(GeomFeature feature, String subsequenceCallProp, String workPlaneProp) {
		    // Without a subsequence call the work plane hash is used.
		    if ( (GeomSubsequenceCallFeature)feature.getPropertyReference(subsequenceCallProp) == null) {
		        return getWorkPlaneHash(feature, workPlaneProp);
		    }
		    
		    double[][] combinedInputTransform = null;
		    try {
		        combinedInputTransform = getInputWorkPlaneTransformation(feature, subsequenceCallProp, workPlaneProp);
            } catch ( FlException e ) {
                // Just treat as not set
            }
	        if ( combinedInputTransform == null ) {
	            return 0L;
	        }
	        long transformHash = 0L;
	        for (int i=0;i<combinedInputTransform.length;i++) {
                for (int j=0;j<combinedInputTransform[i].length;j++) {                    
                    // Entries are hashed row by row with multiplier 997, so a change in any entry
                    // or its position changes the result; the long may wrap.
                    transformHash = transformHash*997L + Double.hashCode(combinedInputTransform[i][j]);
                }
            }

	        return transformHash;
	    }
    
    public String getDocMarker() {
        return feature.getOperationID();
    }

    public String getDynamicDefaultFocusSelection() {
        return null;
    }

    public String getFocusSelection(String reason) {
        return null;
    }

    public DrawTopo getSelectionDrawTopo(GeomObjectSelection objSel) {
        return DrawTopo.GEOM;
    }

    public void compositeCurves(String... selection)
    {
        throw new FlException("Unsupported_geometry_operation");
    }

    public boolean allowDuplicating() {
        // Only features stored in a PropFeatureList can be duplicated.
        if ( ! (feature.getContainer() instanceof PropFeatureList)) {
            return false;
        }
        return true;
        
    }

    @Override
    public void postDuplicate(GeomFeature original)
    {
    }

    public String[] deleteEdges(int[] id)
    {
        throw new FlException("Unsupported_geometry_operation");
    }
    
    public String [] removeCurveComponents (int []id) {
        return null;    
    }

    @Override
    public void updateRefsToWorkPlanes(GeomFeature replacementFeature) {

    }

    public enum KeepType {
        YES,     // Input objects are kept
        NO,      // Input objects are removed
        KEEP_PROP, // Decided by the "keep" property
        /**
         * OTHER is not handled by keepsInputs, which throws for it.
         */
        OTHER
    }

    public void collectWorkPlaneRefs(Map<PropValue, NamedPrimitive<String, String>> ids) {
    }
    public void notifySubsequenceChanged(String featureTag) {
    }

    @Override
    public double getWorkEstimate() {
    	return 0.0;
    }

	public void notifyImportMeshAssocChanged(String newName, int[][] assocIDs) {
	}
	
	public List<String> updateDerivedEntities(Set<String> baseSkewedTags) {
		return null;
	}

	public boolean hasOwnUnit(String rule) {
		return false;
	}

	public void createResetPre(GeomFeature replacementFeature) {
		
	}

	public void createResetPost(GeomFeature replacementFeature) {
		
	}

	
    /**
     * Copy the work plane reference, replacing it when it is in the map
     * @param src
     * @param tagMap
     */
    public void copyFeatureReferences(GeomFeature src, Map<String, String> tagMap) {
        if ( feature.hasProperty(WORKPLANE_PROP) ) {
            // The work plane reference is remapped only when the source tag is in the map;
            // otherwise the existing value stays.
            String mappedTag = tagMap.get(src.getString(WORKPLANE_PROP));
            if ( mappedTag !=null ) {
                feature.set(WORKPLANE_PROP,mappedTag);
            }                                    
        }        
    }

    /**
     * Copy the cumulative selection reference, replacing it when it is in the map
     * @param source
     * @param tagMap
     */
    public void copyCumSelReferences(GeomFeature source, Map<String, String> tagMap) {
        // Same remapping for the cumulative selection reference.
        if ( feature.hasProperty(CONTRIBUTETO) ) {
            String mappedTag = tagMap.get(source.getString(CONTRIBUTETO));
            if ( mappedTag !=null ) {
                feature.set(CONTRIBUTETO,mappedTag);
            }                                    
        }        
    }

    public String getOutputSelectionDimProp() {
        return null;
    }

    /**
     * Create the repair tolerance properties.
     * @param sInfo sequence info with the default values and unit conversion
     * @return the created property
     */
    protected ChoiceProp createRepairTolProp(SequenceInfo sInfo) {        
        // The choice starts from the sequence's default type; relative and absolute each carry
        // their own value property.
        ChoiceProp useRepairTol = new ChoiceProp("repairtoltype", "Repair_tolerance",
                sInfo.repairTolType, new String[] { "auto", "relative", "absolute" }, new String[] {
                        "Automatic", "Relative", "Absolute" });

        // Use this list to change the type when a property is modified.
        SideEffect se = new SideEffect() {
            @Override
            public void activate(Property p) {
                String name = p.getName();
                // Editing a tolerance value switches the type to match, so entering an absolute
                // value selects absolute.
                if ( name.equals("repairtol")) {
                    feature.set("repairtoltype", "relative");
                } else if ( name.equals("absrepairtol")) {
                    feature.set("repairtoltype", "absolute");                    
                }
            }
        };
        
        CheckList repairTolCheckList = new CheckList();
        // The relative value gets a range check between 0.0 and 0.1 and a unit check.
        repairTolCheckList.add(new InclusiveRangeCheck(0.0, true, 0.1, false));
        repairTolCheckList.add(new UnitCheck(sInfo.uConv,this.feature));        
        Property rprop = new DoubleProp("repairtol", "Relative_repair_tolerance",
                sInfo.repairTol,
                repairTolCheckList);
        rprop.addSideEffect(se);
        useRepairTol.registerProp("relative", rprop );
        
        CheckList absRepairTolCheckList = new CheckList();
        // The absolute value has a minimum of 0.0 and is unit checked as a length.
        absRepairTolCheckList.add(new MinValueCheck(0.0));
        absRepairTolCheckList.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(),sInfo.uConv,this.feature));
		Property absoluteProp = new DoubleProp("absrepairtol", "Absolute_repair_tolerance",
                sInfo.absRepairTol, absRepairTolCheckList );
        absoluteProp.addSideEffect(se);
		useRepairTol.registerProp("absolute", absoluteProp );
        
        return useRepairTol;
    }
    
    protected void writeRepairTolerance(GeomBuildOptions buildOpt) {
        String tolType = feature.getString("repairtoltype");
        // Only the selected type's value is written; auto writes no tolerance.
        if ( tolType.equals("relative")) {
            buildOpt.setDouble("repairtol", feature.getDouble("repairtol") );
            
        } else if ( tolType.equals("absolute")) {
        	buildOpt.setDouble("absrepairtol", feature.getDouble("absrepairtol"));            
        }
    }

    protected void readRepairTolerance(GeomBuildOptions op) {
    	Property repairTolProp = propSet.getFromAllProperty("repairtol");
    	Property absRepairTolProp = propSet.getFromAllProperty("absrepairtol");
    	// Both properties are muted while used values are written back and unmuted in finally even
    	// if a set throws; each carries the side effect from createRepairTolProp that sets
    	// repairtoltype.
    	repairTolProp.mute();
    	absRepairTolProp.mute();
    	try {
			String tolType = feature.getString("repairtoltype");
			// Write back the used values of the types that are not selected
			if ( op.has("usedrepairtol") && !tolType.equals("relative") ) {
				// A used relative tolerance is written back only when the type is not relative and
				// the value lies in (0, 0.10]. Example: type absolute and used 0.2 writes nothing
				// because it exceeds 0.10.
				double d = op.getDouble("usedrepairtol");
				if ( d > 0 && d <= 0.10 ) {		        	
					feature.set("repairtol", FlNumberUtil.roundSignificant(d, 2));
				}        
			}
			if ( op.has("usedabsrepairtol") && !tolType.equals("absolute")) {
				double d = op.getDouble("usedabsrepairtol");
				// A used absolute tolerance is written back when positive and the type is not
				// absolute.
				if ( d > 0 ) {
					feature.set("absrepairtol", FlNumberUtil.roundSignificant(d, 2));
				}        
			}
    	}
    	finally {
    	   	repairTolProp.unmute();
        	absRepairTolProp.unmute();
    	}
    }
    
    /**
     * Take the result options of a build task: the repair tolerances used are written back.
     * @param results result options of the task
     */
    protected void buildOutputAssocIds(GeomBuildOptions results) {
        // Only the repair tolerance write-back is done with these build results.
        readRepairTolerance(results);
    }
    
    public boolean hasEditableDimensionSymbol()
    {
        return false;
    }
    
    public void update3DSelection(GeomObjectSelectionFeature selection) {
		
	}

	public void update2DSelection(GeomObjectSelectionFeature selection) {
		
	}

	public GeomObjectSelectionFeature get2DSelection(GeomObjectSelectionFeature selection, boolean focusWbObject) {
		return null;
	}

	@Override
	public List<GeomObjectSelectionFeature> get2DSelectionsFrom3D(boolean maxEdimSubselection) {
		return null;
	}

	@Override
	public WorkPlaneFeature getWorkPlaneFeature() {
        return null;
	}

	 public void addAdditionalKeyData(StringBuilder sb) {
		 
	 }

    public boolean allowSubFeatures() {
        return false;
    }

    public boolean hideChildren() {
        return false;
    }

    public PreBuildInfo preBuild(double productionTimeout, double buildTime) {
        return null; 
    }

    public double initializeBuilding() {
        return 0.0;
    }

    protected int getExtraCacheTime() {
        return 0;
    }

    @Override
    public boolean automaticMode() {
        return false;
    }
  
    /**
     * Does this operation support custom coordinate systems 
     * @return hasCoordinateSystem
     */
    public boolean hasCoordinateSystem() {
        return false;
    }
    
    public DimensionSpec[] getErrorCoordinates() {
        return null;
    }

    public String getSingleObjectName() {
        // Name of the first output as produced by makeObjectTag.
        return makeObjectTag(1);        
    }
    
    public boolean removeFeatureConstraint( int index) {
        return false;
    }

    public int[] sketchEntityToGeom(int dim, int id)
    {
        GeomObjectList geomObjects = feature.getGeom();
        // Only a feature with exactly one output object that has a sketch object maps ids;
        // otherwise the id is returned unchanged.
        if ( geomObjects.size() != 1 ) {
            return new int[] { id };
        }
        SketchObject ob = geomObjects.get(0).getSketchObject();
        if ( ob == null ) {
            return new int[] { id };
        }
        // The geometry manager maps the entity id of the given dimension from the sketch object's
        // association to the output object's.
        return geomSequence.geomManagerNative().getGeomManagerReadOnly().mapEntities(new int[][]{ob.getAssocID()},
                        new int[][]{{ id}},
                        dim,2,new int[0][],new int[][]{geomObjects.get(0).getAssocID()},0)[0];
    }

    public boolean supportsColor(boolean condition) {
    	// Color requires a color property; with condition true SELRESULT must also be on, with
    	// false it only has to exist.
    	if ( false == feature.hasProperty("color") ) {
            return false;
    	}
    	if ( feature.hasProperty(SELRESULT) && ( (false==condition) || feature.getBoolean(SELRESULT)) ) {
            return true;
    	}
    	return false;
    }
    
    @Override
    public String getColor(GeomObjectSelectionFeature selFeature) {
        // Returns null when color is not supported; custom color returns the customcolor value,
        // otherwise the choice itself.
        if ( ! supportsColor(true) ) {
            return null;
        }
        String colorStr = feature.getString("color");
        if ( "custom".equals(colorStr) ) {
            return feature.getString("customcolor");
        }
         return colorStr;
    }

    public boolean isColorAllSelections() {
    	return false;
    }

    public boolean affectsColoring(String selSpecifyProp) {
        // Properties that change coloring: color, customcolor and SELRESULT.
        if ( ("color".equals(selSpecifyProp)) || ("customcolor".equals(selSpecifyProp)) || (SELRESULT.equals(selSpecifyProp)) ) {
        	return true;
        }
        return false;
    }

	public MeshSequence getDependentMesh() {
		return null;
	}

    protected void onAssocRegistered(Geom[] inputObs, Geom[] resultObs, GeomManager geomManager, int[][] inAssoc, int[][] outAssoc) {
        
    }
    
    protected final void assembleRenderCache(Geom[] inputObs, Geom[] resultObs, GeomManager geomManager, int[][]inAssoc, int [][]outAssoc) {
        // One options object is shared; thisAssocID is overwritten for each result before its
        // render mesh cache is assembled.
        GeomBuildOptions options = new GeomBuildOptions();
        options.setIntMatrix("inAssocIDs", inAssoc);
        options.setIntMatrix("outAssocIDs", outAssoc);
        
        for (int i=0;i < resultObs.length;i++) {
            options.setIntArray("thisAssocID", outAssoc[i]);
            resultObs[i].getRenderData().assembleRenderingMeshCache(Geom.toNative(inputObs), geomManager.getNative(), options.toNative());                
        }
    }

    public boolean showConstrDimSymbol(int dim) {
        return false;
    }

    public void adjustAfterEdgeReversal(String tag) {
    }

	public String getEditableDimensionInputPropName() {
		return null;
	}

    public String getSymbolCouplingPanelName() {
        return "symbolcouplingpanel";
    }

    // Button next to a property that toggles its constraint; shown only when the sequence has a constraint handler.
    private static final class ConstraintButtonInfo extends PropAnnotationInfo.AssociatedButtonInfo {
        /**
         * Queried each time the button's visibility is asked for, so the button follows the
         * sequence's current handler.
         */
        private final GeomSequence sequence;

        public ConstraintButtonInfo(GeomSequence sequence, PropAnnotationInfo.AssociatedButtonInfo.Type type, String propName,
                String icon, String selectedIcon, String tooltip) {
            super(type, propName, icon, selectedIcon, tooltip);
            this.sequence = sequence;
        }

        @Override
        public boolean isVisible() {
            return sequence.hasCGHandler();
        }
    }

    // Build task that, while a CAD kernel is loaded, polls for user cancellation in a background thread.
    protected abstract static class CancellableBuild extends GeomRunnable {
        /**
         * Shared by all instances: the poller waits on it and stopCancelCheck wakes it.
         */
        private static Object lock = new int[0];
        protected Geom[] inputs;
        protected int mode;
        protected GeomBuildOptions options;
        protected Geom result = null;
        protected GeomBuildOptions resultOptions = new GeomBuildOptions();
        /**
         * Cached pool shared by all builds; each prepare submits at most one poller.
         */
        private static ExecutorService executor = Executors.newCachedThreadPool();
        /**
         * Volatile because it is written and read from different threads; null when no poller
         * runs.
         */
        private volatile Future<?> cancelChecker = null;
        /**
         * Set by stopCancelCheck; the poller leaves its loop once it sees it.
         */
        private volatile boolean done = false;
        /**
         * Extra messages a build adds, reported by addWarnings after the result's own warning.
         */
        protected List<String> warnings = new ArrayList<>();

        CancellableBuild(Geom[] inputs, int mode, GeomBuildOptions options) {
            this.inputs = inputs;
            this.mode = mode;
            this.options = options;
        }

        protected abstract void doBuild() throws FlException;

        public boolean isInterruptible() {
            return false;
        }

        public boolean isCancellable() {
            return true;
        }

        Geom getResult() {
            return result;
        }

        GeomBuildOptions getResultOptions() {
            return resultOptions;
        }

        /**
         * The warning entry of resultOptions comes first, then the collected messages.
         */
        void addWarnings(GeomFeature feature) {
            if (resultOptions.has("warning")) {
                addWarning(feature, resultOptions.getString("warning"));
            }
            for (String warning : warnings) {
                addWarning(feature, warning);
            }
        }

        public void addWarning(GeomFeature feature, String message) {
            // Uses the first free tag warning1, warning2, ... and marks the warning as
            // information.
            int index = 1;
            String tag = "warning" + index;
            while (feature.problem().hasTag(tag)) {
                index++;
                tag = "warning" + index;
            }
            GeomFeature warning = feature.problem().create(tag, "GeomWarning");
            warning.set("message", message);
            warning.set("severity", "information");
        }

        protected final void runBuild() throws FlException {
            try {
                // The poller is stopped in finally, so it ends whether doBuild succeeds or throws.
                doBuild();
            } finally {
                stopCancelCheck();
            }
        }

        @Override
        public void prepare() throws FlException {
            super.prepare();
            // The poller starts after the base preparation.
            startCancelCheck();
        }

        private synchronized void startCancelCheck() {
            // Polling runs only while a CAD kernel is loaded.
            if (CadKernel.isLoaded()) {
                cancelChecker = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (!done) {
                            try {
                                synchronized (lock) {
                                    // Waits up to 1000 ms or until stopCancelCheck notifies, then
                                    // checks for cancellation unless the build finished meanwhile.
                                    lock.wait(1000L);
                                }
                                if (!done) {
                                    // An exception thrown here ends the poller and is rethrown
                                    // from stopCancelCheck through Future.get.
                                    FlCadUtil.checkUserCancel();
                                }
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                });
            }
        }

        private synchronized void stopCancelCheck() {
            try {
                // done is set before notifying, so the woken poller leaves its loop.
                done = true;
                if (cancelChecker != null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                    try {
                        // Waits for the poller to finish; an interruption is ignored, and a poller
                        // failure is rethrown as an FlException, wrapped if needed.
                        cancelChecker.get();
                    } catch (InterruptedException e) {
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof FlException) {
                            throw (FlException) cause;
                        }
                        throw new FlException(cause);
                    }
                }
            } finally {
                // Cleared even when the poller's failure is rethrown.
                cancelChecker = null;
            }
        }

        public boolean requiresMainThread() {
            return false;
        }
    }

    // Build task of an operation: the hook builds from the input geometries; the kernel's result options are kept.
    protected abstract static class BuildTask extends GeomRunnable {
        protected Geom[] inputGeoms;
        protected int spaceDim;
        protected GeomBuildOptions options;
        /**
         * Result options filled by doRun; addWarnings reads their warning entry.
         */
        protected GeomBuildOptions results = new GeomBuildOptions();
        protected Geom resultGeom = null;

        BuildTask(Geom[] inputs, int spaceDim, GeomBuildOptions options) {
            this.inputGeoms = inputs;
            this.spaceDim = spaceDim;
            this.options = options;
        }

        protected abstract void doRun() throws FlException;

        @Override
        protected void execute() throws FlException {
            // execute simply runs the subclass hook.
            doRun();
        }

        Geom getGeomResult() {
            return resultGeom;
        }

        GeomBuildOptions getResults() {
            return results;
        }

        void addWarnings(GeomFeature feature) {
            // At most one warning, from the results, under the first free tag warningN with
            // severity information.
            if (results.has("warning")) {
                int index = 1;
                while (feature.problem().hasTag("warning" + index)) {
                    index++;
                }
                GeomFeature warning = feature.problem().create("warning" + index, "GeomWarning");
                warning.set("message", results.getString("warning"));
                warning.set("severity", "information");
            }
        }
    }

    // Build task whose hook sets geom.
    protected abstract static class GeomTask<T extends Geom> extends BuildTask {
        protected Geom[] geoms;
        protected int dimension;
        protected T geom = null;

        GeomTask(Geom[] inputs, int dimension, GeomBuildOptions options) {
            super(inputs, dimension, options);
            // geoms refers to the same array as inputGeoms.
            this.geoms = inputs;
            this.dimension = dimension;
        }

        /**
         * Narrows the result type to T and returns geom instead of resultGeom.
         */
        @Override
        T getGeomResult() {
            return geom;
        }
    }
    
}
