// Stand-in for the Zentaria host's model entity with primitive values: what the model's history, copying and containers handle.
package com.zentaria.model.dbimodel;

public interface PrimitiveModelEntity {
    String tag();

    String getTag();

    String getDisplayString();

    ModelEntity getContainer();
}
