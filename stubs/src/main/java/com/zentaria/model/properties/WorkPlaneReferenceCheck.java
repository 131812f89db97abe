// Stand-in for the Zentaria host's work plane reference check: the tag of a work plane feature of a sequence, or the none value.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.WorkPlaneFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

public class WorkPlaneReferenceCheck extends ReferencePropCheck {
    protected final PropFeature h;
    private final String noneValue;

    public WorkPlaneReferenceCheck(PropFeature h, String noneValue) {
        super(h, null);
        this.h = h;
        this.noneValue = noneValue;
    }

    /** The sequence whose work planes can be referred to: the feature's own. */
    protected GeomSequence resolveSequence() {
        return h instanceof GeomFeature ? ((GeomFeature) h).getSequence() : null;
    }

    /** Whether the referred work plane is shown with the feature. */
    protected boolean isWorkPlaneShown(PropFeature h) {
        return true;
    }

    /** Brings the reference up to date after the work plane's display changed: the stand-in shows nothing, so nothing changes. */
    public void updateReference() {
    }

    /** The tags of the work plane features before the feature, then the none value. */
    @Override
    public String[] getAllowedValues() {
        List<String> tags = new ArrayList<>();
        GeomSequence seq = resolveSequence();
        if (seq != null) {
            for (GeomFeature f : seq.feature().geomFeatures()) {
                if (f == h) {
                    break;
                }
                if (f instanceof WorkPlaneFeature) {
                    tags.add(f.tag());
                }
            }
        }
        tags.add(noneValue);
        return tags.toArray(new String[0]);
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        GeomSequence seq = resolveSequence();
        if (seq == null || tag.equals(noneValue) || !seq.feature().hasTag(tag)) {
            return null;
        }
        ModelEntity f = seq.feature().get(tag);
        return f instanceof WorkPlaneFeature ? f : null;
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        feature.set(propName, noneValue);
    }
}
