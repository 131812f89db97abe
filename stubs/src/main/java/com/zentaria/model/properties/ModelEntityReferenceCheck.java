// Stand-in for the Zentaria host's model entity reference check: "none" or the tag of an entity in a list of the model.
package com.zentaria.model.properties;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ModelEntityReferenceCheck<T extends ModelEntity> extends ReferencePropCheck {
    private final ModelEntityList<T> entities;

    protected ModelEntityReferenceCheck(PropFeature baseFeature, ModelEntityList<T> entities, String referenceName,
            ModelEntity mainEntity, String[] dependentProperties) {
        super(baseFeature, entities);
        this.entities = entities;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> values = new ArrayList<>();
        values.add("none");
        if (entities != null) {
            values.addAll(Arrays.asList(entities.tags()));
        }
        return values.toArray(new String[0]);
    }

    @Override
    public ModelEntity resolveEntity(String tag) {
        return entities == null || !entities.hasTag(tag) ? null : entities.get(tag);
    }
}
