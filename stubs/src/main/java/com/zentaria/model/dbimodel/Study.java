// Stand-in for the Zentaria host's study: holds its steps (no solving).
package com.zentaria.model.dbimodel;

public class Study extends ModelEntity {
    private final PropFeatureList<StudyFeature> features = HostFeatureOperation.list(this, StudyFeature::new);

    public Study(String tag) {
        super(tag);
    }

    public PropFeatureList<StudyFeature> feature() {
        return features;
    }

    public StudyFeature feature(String tag) {
        return features.get(tag);
    }

    /** Makes a step of the type (Stationary, ...). */
    public StudyFeature create(String tag, String type) {
        return features.create(tag, type);
    }
}
