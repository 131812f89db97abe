// Stand-in for the Zentaria host's entity level check: an entity dimension from -1 (all) up to the provider's maximum.
package com.zentaria.nativeutil.properties;

public class EntityLevelCheck extends PropCheck {
    /** Gives the highest entity dimension allowed. */
    public interface MaxDimensionProvider {
        int getMaximumEntityDimension();
    }

    private final MaxDimensionProvider provider;
    private boolean suspended;

    public EntityLevelCheck(int dimension, MaxDimensionProvider provider) {
        this.provider = provider;
    }

    public void setCheckSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    @Override
    public boolean isValid(double value) {
        return suspended || value == Math.rint(value) && value >= -1 && value <= provider.getMaximumEntityDimension();
    }
}
