// Stand-in for the Zentaria host's expression info of a number property (no entity of its own).
package com.zentaria.model.util;

import com.zentaria.model.operations.EntityExpressionInfo;

public class DoublePropExpressionInfo extends EntityExpressionInfo {
    public DoublePropExpressionInfo() {
        super(null);
    }
}
