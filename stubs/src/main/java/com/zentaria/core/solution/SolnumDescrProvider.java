// Stand-in for the Zentaria host's provider of the description of a referred solution's (last) solution.
package com.zentaria.core.solution;

import com.zentaria.model.dbimodel.SolutionNative;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropStringInfo;

public class SolnumDescrProvider implements PropAnnotationInfo.StringProvider {
    private final AbstractSolutionReference reference;

    public SolnumDescrProvider(AbstractSolutionReference reference, boolean forTime) {
        this.reference = reference;
    }

    @Override
    public String getString(PropStringInfo.Context context) {
        SolutionNative sn = reference.getSolution();
        if (sn == null) {
            return null;
        }
        String[] d = sn.getSolnumDescriptions();
        return d.length > 0 ? d[d.length - 1] : null;
    }
}
