// Stand-in for the Zentaria host's study: holds its steps (no solving).
package com.zentaria.model.dbimodel;

public class Study extends ModelEntity {
    private final PropFeatureList<StudyFeature> features = new PropFeatureList<StudyFeature>("feature", this) {
        @Override
        protected StudyFeature newFeature(String tag, String type) {
            return new StudyFeature(tag, HostFeatureOperation.create(type));
        }

        @Override
        protected void initFeature(StudyFeature feature) {
            feature.setPropSet(feature.getOperation().getPropSet());
        }
    };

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
