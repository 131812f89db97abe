/*
 * Adds work-plane handling to transformation features in 3D sequences. createPropSet registers a
 * work-plane source, a work plane whose allowed values depend on that source, and a hidden key
 * holding a hash of both. extraInputHasChanged compares that key with a fresh hash, and
 * saveExtraInputKey stores it. Event handling keeps listeners on the referenced work plane and
 * refreshes the reference when it changes, while handleMove and copyFeatureReferences repair or
 * remap the two values. In 2D sequences most of these methods return early or defer to the
 * superclass.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.model.operations.ReferenceProperty;
import com.zentaria.model.util.EventManagerWrapper;
import com.zentaria.model.util.EventWrapper;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.ReferencePropWrapper;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.methods.ArrayUtil;

import java.util.Map;

/**
 * Abstract geometry feature for transformations. In 3D, the prop set includes the work plane
 * properties.
 */
public abstract class GeomTransformFeature extends GeomOpFeature {

    // Special values for the work plane source and work plane properties
    private static final String THIS_SOURCE_VALUE  = "this";
    /**
     * xyplane is the default of the workplane property and the value handleMove resets it to when
     * it is no longer allowed; THIS_SOURCE_VALUE plays the same two roles for workplanesrc.
     */
    private static final String XY_PLANE_VALUE     = "xyplane";

    /**
     * Name of the hidden property whose value is the last saved calcExtraInputKey result, written
     * with String.valueOf and read back with Long.parseLong.
     */
    private static final String EXTRA_INPUT_KEY  = "extrainputkey";

    
    public GeomTransformFeature(String id) {
        super(id);
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo seqInfo) {
        PropSet ret = super.createPropSet(seqInfo);
        // Only 3D sequences get work-plane properties. Without a bound feature, the plain
        // StringProps are registered with no reference checks, listeners or nested set.
        if (seqInfo.sdim == 3) {
            PropSet wpset = new PropSet("wpsrc", "dummydescr");

            PropChoices wpChoice = new PropChoices(new String[] {THIS_SOURCE_VALUE},
                                                   new String[] {"This_sequence"});
            StringProp prop = new StringProp("workplanesrc", "Take_work_plane_from",
                                             THIS_SOURCE_VALUE, wpChoice);
            // With a feature, workplanesrc is wrapped as a reference property checked by a
            // SubsequenceReferenceCheck with "this" as the fixed choice. It is placed in the
            // nested set "wpsrc", which is where handleMove later looks up its check.
            if (feature != null) {
                SubsequenceReferenceCheck chk =
                    new SubsequenceReferenceCheck(feature, geomSequence, THIS_SOURCE_VALUE);
                ReferenceProperty rp = new ReferenceProperty("workplanesrc", "Take_work_plane_from",
                                                            chk);
                ReferencePropWrapper pwrp = new ReferencePropWrapper(rp);
                pwrp.setBaseProp(prop);
                pwrp.addSideEffect(new GeomBasePrimFeature.WorkPlaneSourceListener(feature));
                wpset.registerProp(pwrp);

                wpset.annotate().setVisibilityRule(new PropAnnotationInfo
                        .VisibilityRule() {
                            public boolean isVisible(PropSet ps) {
                                // The "wpsrc" set is shown only while the check offers at least
                                // one allowed value.
                                if (chk.getAllowedValues().length > 0) {
                                    return true;
                                }
                                return false;
                            }
                        });
                
                ret.registerProp(wpset);
            } else {
                ret.registerProp(prop);
            }

            PropChoices workplaneChoice = new PropChoices(new String[] {XY_PLANE_VALUE},
                                                          new String[] {"xy-plane"});
            prop = new StringProp("workplane", "Work_plane", XY_PLANE_VALUE, workplaneChoice);
            if (feature != null) {
                ReferencePropCheck wpcheck =
                    new WorkPlaneSubsequenceCheck(feature, geomSequence, "workplanesrc", XY_PLANE_VALUE);
                // Declaring workplanesrc as a dependency lets the allowed work planes follow the
                // chosen source.
                wpcheck.setAllowedValuesDependProps(new String[]{"workplanesrc"});
                ReferenceProperty rp = new ReferenceProperty("workplane", "Work_plane", wpcheck);
                ReferencePropWrapper pworp = new ReferencePropWrapper(rp);
                pworp.annotate().setReferenceTarget(new PropAnnotationInfo.ReferenceTarget() {
                        @Override
                        public Object getTarget() {
                            // Any non-null workplanesrc reference is cast to a subsequence call
                            // feature. When that call has no subsequence, or its subsequence is
                            // loaded, there is no target; otherwise the target is the referenced
                            // work plane.
                            GeomSubsequenceCallFeature featRef =
                                (GeomSubsequenceCallFeature)
                                feature.getPropertyReference("workplanesrc");
                            if (featRef != null) {
                                SubsequenceCall op =
                                    (SubsequenceCall) featRef.getOperation();
                                GeomSubsequence tgParent = op.getSubsequence();
                                if (tgParent == null || tgParent.loaded()) {
                                    return null;
                                }                   
                            }
                            return feature.getPropertyReference("workplane");
                        }
                    });
                pworp.setBaseProp(prop);
                ret.registerProp(pworp);
            } else {
                ret.registerProp(prop);
            }
            
            // Property storing the extra input key, used to detect changes of the extra input
            prop = new StringProp(EXTRA_INPUT_KEY, "Extra input key", "0");
            prop.annotate().visibility().hidden();        
            ret.registerProp(prop);
        }
        return ret;
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.KEEP_PROP;
    }

    @Override
    public boolean hasCoordinateSystem() {
        return geomSequence.getSDim() == 3;
    }

    @Override
    public boolean hasExtraInput() {
        return geomSequence.getSDim() == 3;
    }

    /**
     * Example: the key starts as "0", so before saveExtraInputKey runs, this reports a change
     * whenever calcExtraInputKey is not 0. After saving, it reports one only when the hash of
     * workplanesrc and workplane moves away from the saved value.
     */
    @Override
    public boolean extraInputHasChanged() {
        if (geomSequence.getSDim() != 3) {
            return false;
        }
        if (Long.parseLong(feature.getString(EXTRA_INPUT_KEY)) != calcExtraInputKey()) {
            return true;
        }
        return false;
    }

    @Override
    public void saveExtraInputKey() {
        // Storing the current hash makes extraInputHasChanged return false until workplanesrc or
        // workplane changes the hash; in 2D nothing is stored.
        if (geomSequence.getSDim() == 3) {
            feature.set(EXTRA_INPUT_KEY, String.valueOf(calcExtraInputKey()));
        }
    }
    
    @Override
    public long calcExtraInputKey() {
        // Outside 3D the key is always 0, and extraInputHasChanged does not consult it there.
        if (geomSequence.getSDim() != 3) {
            return 0L;
        }
        return getTransformHash(feature, "workplanesrc", "workplane");
    }

    @Override
    public void addEventHandlers(EventManagerWrapper em) {
        super.addEventHandlers(em);
        // createPropSet registers the workplane property only for 3D sequences. No previous work
        // plane is passed, so listeners are only added, tagged "showworkplaneChanged" so that
        // handlePropertyEvent can recognize their events.
        if (feature.hasProperty("workplane")) {
            // Register listeners on the referenced work plane
            WorkPlaneSubsequenceCheck.updateEventHandlers(
                null, (WorkPlaneFeature) feature.getPropertyReference("workplane"),
                em, feature, "showworkplaneChanged");
        }
    }
    
    @Override
    public void handlePropertyEvent(EventWrapper evt, Object oldObj, Object newObj) {
        super.handlePropertyEvent(evt, oldObj, newObj);
        if (geomSequence.getSDim() == 3) {
            // Property name and event tag are tested separately: the name covers a change of which
            // plane is referenced, and the tag covers changes inside that plane reported by the
            // listeners added in addEventHandlers.
            if (evt.getPropName().equals("workplane")) {
                // Move the listeners from the old to the new referenced work plane
                WorkPlaneSubsequenceCheck.updateEventHandlers(
                    (WorkPlaneFeature) oldObj,(WorkPlaneFeature) newObj,
                    new EventManagerWrapper(feature), feature, "showworkplaneChanged");
            } else if (evt.getTag().equals("showworkplaneChanged")) {
                WorkPlaneSubsequenceCheck chk =
                    WorkPlaneSubsequenceCheck.getCheck(propSet.getFromAllProperty("workplane"));
                // Update the reference with new content
                chk.updateReference();
            }
        }
    }
    
    @Override
    public void updateRefsToWorkPlanes(GeomFeature wpfeature) {
        if (geomSequence.getSDim() != 3) {
            return;
        }

        // Only a feature whose workplanesrc reference is the given feature, compared by identity,
        // refreshes its workplane reference.
        if (feature.getPropertyReference("workplanesrc") == wpfeature) {
            WorkPlaneSubsequenceCheck chk =
                WorkPlaneSubsequenceCheck.getCheck(propSet.getFromAllProperty("workplane"));
            chk.updateReference();
        }
    }

    @Override
    public void collectWorkPlaneRefs(Map<PropValue, NamedPrimitive<String, String>> wpnames) {
        if (geomSequence.getSDim() == 3) {
            // Work plane property
            ModelEntity ref = feature.getPropertyReference("workplane");
            // Nothing is recorded when no work plane is referenced; otherwise the stored property
            // value maps to the plane's entity name and tag.
            if (ref != null) {
                wpnames.put(feature.getPropValueInternal("workplane"),
                            new NamedPrimitive<String, String>(ref.getEntityName(), ref.tag()));
            }
        }
    }

    @Override
    public void handleMove() {           
        if (geomSequence.getSDim() == 3) {
            // Check allowed values of relevant props
            PropSet ps = propSet.getPropSet();
            // The source is checked before the plane because the plane's allowed values are
            // declared to depend on workplanesrc. A value that is no longer allowed falls back to
            // "this" for the source and "xyplane" for the plane.
            if (!ArrayUtil.contains(ps.getPropSet("wpsrc").getCheck("workplanesrc").getAllowedValues(),
                             feature.getString("workplanesrc"))) {
                feature.set("workplanesrc", THIS_SOURCE_VALUE);
            }
            if (!ArrayUtil.contains(ps.getCheck("workplane").getAllowedValues(),
                             feature.getString("workplane"))) {
                feature.set("workplane", XY_PLANE_VALUE);
            }
        }
    }

    @Override
    public void copyFeatureReferences(GeomFeature above, Map<String, String> aboveTags) {
        if (geomSequence.getSDim() != 3) {
            super.copyFeatureReferences(above, aboveTags);
            return;
        }

        // In 2D, or when the feature above uses its own sequence, the default copy applies.
        // Otherwise the source tag from above is mapped through aboveTags: with source "sc1" and
        // aboveTags mapping "sc1" to "sc3", this feature gets source "sc3" and the work plane name
        // from above. With no mapping, both values stay unchanged.
        String aboveWpSrc = above.getString("workplanesrc");
        if (aboveWpSrc.equals(THIS_SOURCE_VALUE)) {
            super.copyFeatureReferences(above, aboveTags);
        } else {
            String newSrc = aboveTags.get(aboveWpSrc);
            if (newSrc != null) {
                // Update work plane source and name
                feature.set("workplanesrc", newSrc);
                feature.set("workplane", above.getString("workplane"));
            }
        }
    }

    @Override
    public String[] getPropsAffectingRenderWorkPlane() {
        if (geomSequence.getSDim() != 3) {
            return null;
        }
        return new String[] {"workplanesrc", "workplane"};
    }
    
    @Override
    public RenderWorkPlane getRenderWorkPlane() {
        return getRenderWorkPlaneFor("workplanesrc", "workplane");
    }
    
    @Override
    protected void onAssocRegistered(Geom[] inputs, Geom[] outputs, GeomManager mgr,
                                       int[][] before, int[][] after) {
        // Assemble the rendering mesh cache of all output (transformed) objects
        GeomBuildOptions opts = new GeomBuildOptions();
        // Each output k gets after[k] as its own association row, so after needs at least
        // outputs.length rows. Every call receives all inputs plus both full association matrices,
        // and the transform flag is set to 1 before each call.
        opts.setIntMatrix("inAssocIDs", before);
        opts.setIntMatrix("outAssocIDs", after);
        for (int k = 0; k < outputs.length; k++) {
            opts.setInt("transform", 1);
            opts.setIntArray("thisAssocID", after[k]);
            outputs[k].getNativeGeom().assembleRenderingMeshCache(
                Geom.toNativeArray(inputs), mgr.getNativeManager(), opts.build());
        }
    }
    
}
