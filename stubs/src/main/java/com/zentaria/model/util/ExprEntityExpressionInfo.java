// Stand-in for the Zentaria host's expression info whose names are a set of parameters.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.ModelParam;
import com.zentaria.model.operations.EntityExpressionInfo;

public class ExprEntityExpressionInfo extends EntityExpressionInfo {
    public ExprEntityExpressionInfo(ModelParam params) {
        super(null);
    }
}
