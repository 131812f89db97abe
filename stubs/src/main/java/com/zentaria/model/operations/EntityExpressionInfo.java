// Stand-in for the Zentaria host's expression info: which entity a property's expressions are about (for completing names), and the entity dimension they are evaluated on.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.ModelEntity;

public class EntityExpressionInfo {
    private final ModelEntity entity;

    public EntityExpressionInfo(ModelEntity entity) {
        this.entity = entity;
    }

    public ModelEntity getEntity() {
        return entity;
    }

    /** The entity dimension the expressions are evaluated on (-1: not restricted). */
    public int resolveEdim() {
        return -1;
    }

    /** Whether the names are only offered for completion (not checked). */
    public boolean isAddAutoCompleteOnly() {
        return false;
    }
}
