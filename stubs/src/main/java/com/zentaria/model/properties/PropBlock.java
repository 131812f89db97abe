// Stand-in for the Zentaria host's property block: a titled group of properties that an operation's block adds to its set.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.operations.IPropBlock;
import com.zentaria.nativeutil.properties.PropSet;

public abstract class PropBlock {
    private final String title;

    protected PropBlock(String tag, String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds the block's properties to the set; a block overrides the form it needs. */
    public void collectProps(PropSet props, PropFeature feature) {
    }

    public void collectProps(PropSet props, PropFeature feature, IPropBlock.IOperationInformation information) {
        collectProps(props, feature);
    }

    public void collectProps(PropSet props, PropFeature feature, IPropBlock.IOperationInformation information,
            IGeomOperation.SequenceInfo seqInfo) {
        collectProps(props, feature, information);
    }
}
