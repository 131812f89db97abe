// Stand-in for the Zentaria host's reference check: a value is the tag of an entity in a list of the model.
package com.zentaria.model.operations;

import com.zentaria.model.dbimodel.ModelEntity;
import com.zentaria.model.dbimodel.ModelEntityList;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.nativeutil.properties.PropCheck;

import java.util.Arrays;

public abstract class ReferencePropCheck extends PropCheck {
    /** The feature whose property holds the reference (under the three names the host's subclasses use). */
    protected PropFeature feature;
    protected final PropFeature owner;
    protected final PropFeature ownerFeature;
    private final ModelEntityList<?> entityList;

    protected ReferencePropCheck(PropFeature feature, ModelEntityList<?> entityList) {
        this.feature = feature;
        this.owner = feature;
        this.ownerFeature = feature;
        this.entityList = entityList;
    }

    /** A check whose entities the subclass finds itself (the second argument is not used by the stand-in). */
    protected ReferencePropCheck(PropFeature feature, Object unused) {
        this(feature, (ModelEntityList<?>) null);
    }

    public ModelEntityList<?> resolveEntityList() {
        return getInitialEntityList();
    }

    /** The list given when the check was made. */
    public ModelEntityList<?> getInitialEntityList() {
        return entityList;
    }

    public abstract ModelEntity resolveEntity(String tag);

    public abstract String[] getAllowedValues();

    public String[] getDescriptions() {
        return getAllowedValues();
    }

    /** Called when the entity that a property of the feature refers to is removed. */
    public abstract void handleRemove(PropFeature feature, String propName);

    @Override
    public boolean isValid(String value) {
        return Arrays.asList(getAllowedValues()).contains(value);
    }
}
