// Stand-in for the Zentaria host's reference array check: each value is the tag of an entity in a list of the model.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PrimitiveModelEntity;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.PropCheck;

import java.util.Arrays;
import java.util.List;

public abstract class ReferenceArrayPropCheck extends PropCheck {
    protected PropFeature propFeature;
    private final ModelEntityList<?> entityList;

    protected ReferenceArrayPropCheck(PropFeature feature, ModelEntityList<?> entityList) {
        this.propFeature = feature;
        this.entityList = entityList;
    }

    public ModelEntityList<?> resolveEntityList() {
        return entityList;
    }

    public abstract String[] getAllowedValues();

    public abstract List<ModelEntity> getAllowedEntities();

    public abstract List<ModelEntity> resolveEntities(String[] tags);

    public String[] getDefaultValue() {
        return new String[0];
    }

    /** Whether a new entity of the list is added to the property's value (the host's own use). */
    public boolean autoAddNewEntity(PrimitiveModelEntity entity) {
        return false;
    }

    protected ModelEntity lookupEntity(ModelEntityList<?> entities, String tag) {
        return entities.hasTag(tag) ? entities.get(tag) : null;
    }

    @Override
    public boolean isValid(String value) {
        return Arrays.asList(getAllowedValues()).contains(value);
    }
}
