// Stand-in for the Zentaria host's cumulative selection array check: each element one of the fixed values or the tag of a cumulative selection.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.CumulativeSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.nativeutil.properties.PropCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CumulativeSelectionArrayCheck extends PropCheck {
    private final String[] values;
    private final GeomSequence sequence;
    private boolean fullCheckDisabled;

    public CumulativeSelectionArrayCheck(String[] values, String[] descriptions, GeomSequence sequence, int dim, boolean flag) {
        this.values = values.clone();
        this.sequence = sequence;
    }

    /** While disabled, every element is accepted (the values are being brought in line). */
    public void disableFullCheck(boolean disabled) {
        fullCheckDisabled = disabled;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> allowed = new ArrayList<>(Arrays.asList(values));
        if (sequence != null) {
            for (GeomObjectSelectionFeature s : sequence.selection()) {
                if (s instanceof CumulativeSelection) {
                    allowed.add(s.tag());
                }
            }
        }
        return allowed.toArray(new String[0]);
    }

    @Override
    public boolean isValid(String value) {
        return fullCheckDisabled || Arrays.asList(getAllowedValues()).contains(value);
    }

    @Override
    public String[] describeValid() {
        return getAllowedValues();
    }
}
