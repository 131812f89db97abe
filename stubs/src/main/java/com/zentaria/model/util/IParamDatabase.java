// Stand-in for the Zentaria host's parameter database of a model: what expressions of features depend on.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.FunctionFeature;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.nativeutil.constants.ParamEvaluator;
import com.zentaria.util.interfaces.IUnitConverter;

import java.util.ArrayList;
import java.util.List;

public interface IParamDatabase {
    boolean isNumeric(String expression);

    boolean isUsed(String name);

    /** Evaluates an expression (in the converter's unit). */
    ParamEvaluator.Value[] evaluate(Object context, String expression, IUnitConverter converter, String scope);

    /** The functions of the model that the values' expressions use (the stand-in's models define none). */
    default List<FunctionFeature> getFunctionDependencies(java.util.Collection<PropValue> values) {
        return new ArrayList<>();
    }
}
