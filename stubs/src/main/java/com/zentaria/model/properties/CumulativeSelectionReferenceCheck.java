// Stand-in for the Zentaria host's cumulative selection reference check: the none value or the tag of a cumulative selection.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeatureList;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

public class CumulativeSelectionReferenceCheck extends ReferencePropCheck {
    private final GeomObjectSelectionFeatureList<?> selections;
    private final String noneValue;

    public CumulativeSelectionReferenceCheck(PropFeature feature, GeomSequence sequence,
            GeomObjectSelectionFeatureList<?> selections, String noneValue) {
        super(feature, selections);
        this.selections = selections;
        this.noneValue = noneValue;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> values = new ArrayList<>();
        values.add(noneValue);
        if (selections != null) {
            for (GeomObjectSelectionFeature s : selections) {
                if (s instanceof CumulativeSelection) {
                    values.add(s.tag());
                }
            }
        }
        return values.toArray(new String[0]);
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        return selections == null || !selections.hasTag(tag) ? null : selections.get(tag);
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        feature.set(propName, noneValue);
    }
}
