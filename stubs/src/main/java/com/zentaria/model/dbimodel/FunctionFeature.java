// Stand-in for the Zentaria host's function feature of a model.
package com.zentaria.model.dbimodel;

import com.zentaria.model.operations.IOperation;

public class FunctionFeature extends PropFeature {
    public FunctionFeature(String tag, IOperation operation) {
        super(tag, operation);
    }
}
