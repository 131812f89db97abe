// Stand-in for the Zentaria host's solver reference check: a property's value is "none" or the tag of a solver sequence of the model.
package com.zentaria.core;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.SolverSequenceList;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

public class SolverReferenceTarget extends ReferencePropCheck {
    private final SolverSequenceList solvers;
    private final String noneValue;

    public SolverReferenceTarget(PropFeature feature, SolverSequenceList solvers, String noneValue, boolean a, boolean b,
            Object filter, boolean c) {
        super(feature, solvers);
        this.solvers = solvers;
        this.noneValue = noneValue;
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        return tag == null || tag.equals(noneValue) ? null : solvers.get(tag);
    }

    @Override
    public String[] getAllowedValues() {
        List<String> v = new ArrayList<>();
        v.add(noneValue);
        v.addAll(List.of(solvers.tags()));
        return v.toArray(new String[0]);
    }

    @Override
    public void handleRemove(PropFeature feature, String propName) {
        feature.set(propName, noneValue);
    }
}
