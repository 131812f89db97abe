/*
 * Base for primitive geometry operations that build their shape from their own properties rather
 * than from input geometry. Input collection yields nothing, and execution wraps the single Geom
 * from doExecutePrimitive. In 3D sequences it adds work-plane properties: a source ("this" or a
 * subsequence call), a work plane defaulting to "xyplane", and a hidden key. The extra-input
 * methods compare a transform hash of the source and plane against that stored key to detect
 * changes. Event, move, copy and render hooks keep the work-plane references in line with the
 * values the checks allow, and all of this is gated on space dimension 3.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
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
import com.zentaria.nativeutil.data.RenderWorkPlane;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.ReferenceStringProp;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.classes.NamedPrimitive;
import com.zentaria.util.methods.ArrayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class GeomBasePrimFeature
extends GeometryOperation {
    private static final String SELF_SOURCE = "this";
    private static final String XY_PLANE = "xyplane";
    private static final String EXTRA_INPUT_KEY_NAME = "extrainputkey";

    public GeomBasePrimFeature(String id) {
        super(id);
    }

    @Override
    protected final Geom[] collectInputGeoms(ArrayList<String> inputTags, ArrayList<Integer> inputSDims, ArrayList<int[]> config) {
        // Primitives consume no input geometry, and the method is final so subclasses cannot add
        // inputs.
        return new Geom[0];
    }

    @Override
    public abstract Geom doExecutePrimitive();

    @Override
    protected Geom[] doExecute(Geom[] inputGeoms, ArrayList<String> inputTags, ArrayList<Integer> inputSDims, ArrayList<String> outputTags) {
        // Always a one-element array, so on this path createOutputAssoc sees exactly one output
        // geometry.
        return new Geom[]{this.doExecutePrimitive()};
    }

    @Override
    public int[][] createOutputAssoc(Geom[] outputGeoms, int[][] inputAssocIds, List<GeomFeatureList> outputLists) {
        int setTag = this.feature.getId();
        int nbGeoms = outputGeoms.length;
        int[][] outputAssocIds = new int[nbGeoms][];
        for (int i = 0; i < nbGeoms; ++i) {
            // Each kind-to-input entry becomes a base-100 digit: {1, 2, 3} gives
            // ((0*100+1)*100+2)*100+3 = 10203, and an empty array leaves kTag at 0.
            int[] kToIn = outputGeoms[i].getKindToInput();
            int kTag = 0;
            for (int j = 0; j < kToIn.length; ++j) {
                kTag = 100 * kTag + kToIn[j];
            }
            // The first geometry gets {setTag, kTag}; later ones append their index i so their ids
            // stay distinct from the first.
            outputAssocIds[i] = i == 0 ? new int[]{setTag, kTag} : new int[]{setTag, kTag, i};
        }
        this.addOutputAssocs(outputGeoms, outputAssocIds, inputAssocIds, 0, outputLists);
        return outputAssocIds;
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        return GeometryOperation.KeepType.YES;
    }

    @Override
    public boolean isPrimitive() {
        return true;
    }

    @Override
    public double getWorkEstimate() {
        return 1.0;
    }

    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo sequenceInfo) {
        PropSet propSet = super.createPropSet(sequenceInfo);
        // Work-plane properties exist only for 3D sequences; other dimensions get the base
        // property set unchanged.
        if (sequenceInfo.sdim == 3) {
            PropSet workPlaneSourcePropSet = new PropSet("wpsrc", "dummydescr");
            PropChoices wpSrcChoices = new PropChoices(new String[]{"this"}, new String[]{"This_sequence"});
            StringProp workPlaneSrc = new StringProp("workplanesrc", "Take_work_plane_from", "this", wpSrcChoices);
            // With a bound feature the source is a reference property validated against
            // subsequences; without one it falls back to a plain string property whose only choice
            // is "this".
            if (this.feature != null) {
                SubsequenceReferenceCheck srcCheck = new SubsequenceReferenceCheck(this.feature, this.geomSequence, "this");
                ReferenceProperty refProp = new ReferenceProperty("workplanesrc", "Take_work_plane_from", srcCheck);
                ReferenceStringProp workPlaneSourceRef = new ReferenceStringProp(refProp);
                workPlaneSourceRef.setStringProp(workPlaneSrc);
                // Changing the source resets the work plane to "xyplane" (see
                // WorkPlaneSourceListener), since the old plane may not exist in the new source.
                workPlaneSourceRef.addSideEffect(new WorkPlaneSourceListener(this.feature));
                workPlaneSourcePropSet.registerProp(workPlaneSourceRef);
                // The nested "wpsrc" set is shown only when the source check offers at least one
                // allowed value.
                workPlaneSourcePropSet.annotate().setVisibilityRule(new PropAnnotationInfo.VisibilityRule(){

                    @Override
                    public boolean isVisible(PropSet ps) {
                        if (srcCheck.getAllowedValues().length > 0) {
                            return true;
                        }
                        return false;
                    }
                });
                // Registered inside the nested "wpsrc" set, which is why handleMove looks the
                // check up through getPropSet("wpsrc").
                propSet.registerProp(workPlaneSourcePropSet);
            } else {
                propSet.registerProp(workPlaneSrc);
            }
            PropChoices wpChoices = new PropChoices(new String[]{"xyplane"}, new String[]{"xy-plane"});
            StringProp wpProp = new StringProp("workplane", "Work_plane", "xyplane", wpChoices);
            if (this.feature != null) {
                // The work-plane check declares a dependency on "workplanesrc", so its allowed
                // values are recomputed whenever the source changes; "xyplane" is passed along as
                // the default choice.
                ReferencePropCheck check = new WorkPlaneSubsequenceCheck(this.feature, this.geomSequence, "workplanesrc", "xyplane");
                check.setAllowedValuesDependProps(new String[]{"workplanesrc"});
                ReferenceProperty workPlaneRefProp = new ReferenceProperty("workplane", "Work_plane", check);
                ReferenceStringProp workPlaneRef = new ReferenceStringProp(workPlaneRefProp);
                workPlaneRef.annotate().setReferenceSource(new PropAnnotationInfo.ReferenceSource(){

                    @Override
                    public Object getReference() {
                        // If the source refers to a subsequence call whose subsequence is null or
                        // loaded, no reference is offered; otherwise the current work-plane
                        // reference is returned.
                        GeomSubsequenceCallFeature ref = (GeomSubsequenceCallFeature)GeomBasePrimFeature.this.feature.getPropertyReference("workplanesrc");
                        if (ref != null) {
                            SubsequenceCall call = (SubsequenceCall)ref.getOperation();
                            GeomSubsequence seq = call.getSubsequence();
                            if (seq == null || seq.loaded()) {
                                return null;
                            }
                        }
                        return GeomBasePrimFeature.this.feature.getPropertyReference("workplane");
                    }
                });
                workPlaneRef.setStringProp(wpProp);
                propSet.registerProp(workPlaneRef);
            } else {
                propSet.registerProp(wpProp);
            }
            // Stored as a decimal string starting at "0"; extraInputHasChanged parses it and
            // saveExtraInputKey overwrites it.
            StringProp extraInputKeyProp = new StringProp("extrainputkey", "Extra input key", "0");
            extraInputKeyProp.annotate().setHidden().setInternal();
            propSet.registerProp(extraInputKeyProp);
        }
        return propSet;
    }

    @Override
    public boolean hasExtraInput() {
        if (this.geomSequence.getSDim() == 3) {
            return true;
        }
        return false;
    }

    @Override
    public boolean extraInputHasChanged() {
        if (this.geomSequence.getSDim() != 3) {
            return false;
        }
        // Long.parseLong throws NumberFormatException if the stored value is not a decimal long;
        // the initial "0" parses to 0.
        long currKey = Long.parseLong(this.feature.getString("extrainputkey"));
        // Reports a change whenever the stored key differs from the current transform hash; after
        // saveExtraInputKey the two match until the source or plane changes.
        if (currKey != this.calcExtraInputKey()) {
            return true;
        }
        return false;
    }

    @Override
    public void saveExtraInputKey() {
        if (this.geomSequence.getSDim() == 3) {
            long currKey = this.calcExtraInputKey();
            this.feature.set("extrainputkey", String.valueOf(currKey));
        }
    }

    @Override
    public long calcExtraInputKey() {
        if (this.geomSequence.getSDim() != 3) {
            return 0L;
        }
        // The key is a transform hash over the feature's source and work-plane properties, so
        // editing either one changes it.
        return this.getTransformHash(this.feature, "workplanesrc", "workplane");
    }

    @Override
    public void addEventHandlers(EventManagerWrapper eventManager) {
        super.addEventHandlers(eventManager);
        // Listeners are attached to the currently referenced work-plane feature under the tag
        // "showworkplaneChanged", the same tag handlePropertyEvent reacts to.
        if (this.feature.hasProperty("workplane")) {
            WorkPlaneSubsequenceCheck.updateEventHandlers(null, (WorkPlaneFeature)this.feature.getPropertyReference("workplane"), eventManager, this.feature, "showworkplaneChanged");
        }
    }

    @Override
    public void handlePropertyEvent(EventWrapper es, Object oldVal, Object newVal) {
        super.handlePropertyEvent(es, oldVal, newVal);
        if (this.geomSequence.getSDim() == 3) {
            // A new work-plane value moves the listeners from the old feature to the new one; the
            // tagged event instead makes the work-plane check refresh its reference.
            if (es.getPropName().equals("workplane")) {
                WorkPlaneSubsequenceCheck.updateEventHandlers((WorkPlaneFeature)oldVal, (WorkPlaneFeature)newVal, new EventManagerWrapper(this.feature), this.feature, "showworkplaneChanged");
            } else if (es.getTag().equals("showworkplaneChanged")) {
                WorkPlaneSubsequenceCheck.getCheck(this.propSet.getFromAllProperty("workplane")).updateReference();
            }
        }
    }

    @Override
    public void updateRefsToWorkPlanes(GeomFeature feat) {
        // Compares by identity: only the feature currently referenced as the work-plane source
        // triggers a refresh.
        if (this.geomSequence.getSDim() == 3 && this.feature.getPropertyReference("workplanesrc") == feat) {
            WorkPlaneSubsequenceCheck.getCheck(this.propSet.getFromAllProperty("workplane")).updateReference();
        }
    }

    @Override
    public void collectWorkPlaneRefs(Map<PropValue, NamedPrimitive<String, String>> refs) {
        if (this.geomSequence.getSDim() == 3) {
            ModelEntity workPlaneFeat = this.feature.getPropertyReference("workplane");
            if (workPlaneFeat != null) {
                // Keys on the internal property value and records the referenced entity's name and
                // tag.
                refs.put(this.feature.getPropValueInternal("workplane"), new NamedPrimitive<String, String>(workPlaneFeat.getEntityName(), workPlaneFeat.tag()));
            }
        }
    }

    @Override
    public void handleMove() {
        if (this.geomSequence.getSDim() == 3) {
            PropSet propset = this.propSet.getPropSet();
            // After a move, any value the checks no longer allow falls back to "this" or
            // "xyplane". The source is handled first because the plane's allowed values depend on
            // it.
            if (!ArrayUtil.contains(propset.getPropSet("wpsrc").getCheck("workplanesrc").getAllowedValues(), this.feature.getString("workplanesrc"))) {
                this.feature.set("workplanesrc", "this");
            }
            if (!ArrayUtil.contains(propset.getCheck("workplane").getAllowedValues(), this.feature.getString("workplane"))) {
                this.feature.set("workplane", "xyplane");
            }
        }
    }

    @Override
    public void copyFeatureReferences(GeomFeature origFeat, Map<String, String> tagMap) {
        if (this.geomSequence.getSDim() != 3) {
            super.copyFeatureReferences(origFeat, tagMap);
        } else {
            String origWorkPlaneSrc = origFeat.getString("workplanesrc");
            // A local source needs only the base reference copy; a subsequence source is remapped
            // through tagMap.
            if (origWorkPlaneSrc.equals("this")) {
                super.copyFeatureReferences(origFeat, tagMap);
            } else {
                String newWorkPlaneSrc = tagMap.get(origWorkPlaneSrc);
                // When the original source tag has no entry in tagMap, both properties are left
                // untouched; the plane string is copied verbatim from the original.
                if (newWorkPlaneSrc != null) {
                    this.feature.set("workplanesrc", newWorkPlaneSrc);
                    this.feature.set("workplane", origFeat.getString("workplane"));
                }
            }
        }
    }

    @Override
    public String[] getPropsAffectingRenderWorkPlane() {
        if (this.geomSequence.getSDim() != 3) {
            // Null for non-3D sequences, meaning no property affects the render work plane.
            return null;
        }
        return new String[]{"workplanesrc", "workplane"};
    }

    @Override
    public RenderWorkPlane getRenderWorkPlane() {
        return this.getRenderWorkPlaneFor("workplanesrc", "workplane");
    }

    @Override
    public boolean hasCoordinateSystem() {
        if (this.geomSequence.getSDim() == 3) {
            return true;
        }
        return false;
    }

    /**
     * Side effect on the source property that resets the work plane to "xyplane" whenever the
     * source changes.
     */
    static class WorkPlaneSourceListener
    implements SideEffect {
        private final GeomFeature feature;

        WorkPlaneSourceListener(GeomFeature feat) {
            this.feature = feat;
        }

        @Override
        public void activate(Property prop) {
            // Skipped while the feature initializes, so loading stored values does not overwrite a
            // saved work plane.
            if (this.feature.isInitializing()) {
                return;
            }
            if (prop.getName().equals("workplanesrc")) {
                this.feature.set("workplane", "xyplane");
            }
        }
    }
}
