// Stand-in for the Zentaria host's operation property block: a property block of a geometry operation.
package com.zentaria.core.props;

import com.zentaria.model.properties.PropBlock;

public abstract class OperationPropBlock extends PropBlock {
    protected OperationPropBlock(String tag, String title) {
        super(tag, title);
    }
}
