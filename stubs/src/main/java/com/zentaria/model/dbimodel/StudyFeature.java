// Stand-in for the Zentaria host's study step: its type and the values that callers set (which mesh each geometry uses, ...).
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;

import java.util.Arrays;

public class StudyFeature extends PropFeature {
    public StudyFeature(String tag, IOperation operation) {
        super(tag, operation);
    }

    /** The step's type (Stationary, ...). */
    public String type() {
        return getOperationID();
    }

    /** Makes the step use mesh sequence meshTag for geometry geomTag (a pair in its "mesh" value). */
    public void mesh(String geomTag, String meshTag) {
        String[] pairs = getStringArray("mesh");
        if (pairs.length == 1 && pairs[0].isEmpty()) {
            pairs = new String[0];
        }
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i].equals(geomTag)) {
                pairs[i + 1] = meshTag;
                set("mesh", pairs);
                return;
            }
        }
        pairs = Arrays.copyOf(pairs, pairs.length + 2);
        pairs[pairs.length - 2] = geomTag;
        pairs[pairs.length - 1] = meshTag;
        set("mesh", pairs);
    }
}
