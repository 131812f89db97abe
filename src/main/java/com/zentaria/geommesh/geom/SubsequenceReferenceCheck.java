/*
 * Checks a feature property that must reference an earlier feature in the same geometry sequence.
 * The allowed values and their descriptions come from the subsequence-call features that come
 * before the owner feature, in sequence order. When the referenced feature is removed, the
 * property is reset to the supplied default.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequenceCallFeature;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;
import com.zentaria.util.exceptions.UnknownEntityException;

import java.util.ArrayList;
import java.util.List;

public class SubsequenceReferenceCheck
extends ReferencePropCheck {
    private final String defaultValue;
    private final GeomSequence sequence;

    /**
     * The sequence is not cached. Every lookup walks sequence.feature() again, so features added
     * or removed after construction are picked up.
     */
    public SubsequenceReferenceCheck(PropFeature feature, GeomSequence sequence, String defaultValue) {
        super(feature, null);
        this.sequence = sequence;
        this.defaultValue = defaultValue;
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        // Only features that come before the owner feature can be referenced
        for (PropFeature geomfeat : this.sequence.feature()) {
            if (geomfeat == this.ownerFeature) break;
            if (!geomfeat.tag().equals(tag)) continue;
            return geomfeat;
        }
        // Thrown when no feature before the owner has the tag. This includes a null tag, because
        // equals(null) is false. It also covers an owner feature that is first in the sequence.
        throw new UnknownEntityException("Invalid_geometry_feature_type");
    }

    /**
     * Collects the subsequence-call features that come before ownerFeature, in sequence order. The
     * list is empty when the owner is first or when no such call precedes it.
     */
    private List<GeomSubsequenceCallFeature> collectSubsequenceCalls() {
        ArrayList<GeomSubsequenceCallFeature> calls = new ArrayList<GeomSubsequenceCallFeature>();
        for (PropFeature feature : this.sequence.feature()) {
            if (feature == this.ownerFeature) break;
            if (!(feature instanceof GeomSubsequenceCallFeature)) continue;
            calls.add((GeomSubsequenceCallFeature)feature);
        }
        return calls;
    }

    @Override
    public String[] getAllowedValues() {
        List<GeomSubsequenceCallFeature> calls = this.collectSubsequenceCalls();
        // Both getAllowedValues and getDescriptions build their arrays from this same ordered
        // list, so index i in one array matches index i in the other.
        String[] ret = new String[calls.size()];
        int i = 0;
        for (GeomSubsequenceCallFeature gsscf : calls) {
            ret[i++] = gsscf.tag();
        }
        return ret;
    }

    @Override
    public String[] getDescriptions() {
        List<GeomSubsequenceCallFeature> calls = this.collectSubsequenceCalls();
        String[] ret = new String[calls.size()];
        int i = 0;
        for (GeomSubsequenceCallFeature gsscf : calls) {
            ret[i++] = "#" + gsscf.getDisplayString();
        }
        return ret;
    }

    @Override
    public String[] describeValid() {
        return new String[]{"A_reference_to_a_part_instance_feature"};
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        // Writes defaultValue into the named property whatever feature was removed. The reference
        // is then replaced and not left dangling.
        feature.set(propName, this.defaultValue);
    }
}
