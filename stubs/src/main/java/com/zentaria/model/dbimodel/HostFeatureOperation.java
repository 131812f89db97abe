// Stand-in for the Zentaria host's own operations of study steps and solver features: each holds the properties that callers set and read (no solving).
package com.zentaria.model.dbimodel;

import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.StringListProp;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.util.exceptions.FlException;

import java.util.function.BiFunction;

class HostFeatureOperation implements IAnalysisOperation {
    private final String id;
    private final PropSet propSet;

    private HostFeatureOperation(String id, String... props) {
        this.id = id;
        this.propSet = new PropSet(id, id);
        for (int i = 0; i < props.length; i += 2) {
            propSet.registerProp(new StringProp(props[i], props[i], props[i + 1]));
        }
    }

    /** The operation of a study step or solver feature type; the properties are those that callers read and set. */
    static HostFeatureOperation create(String type) {
        switch (type) {
            case "Stationary":
                HostFeatureOperation stationary = new HostFeatureOperation(type, "usesol", "off", "notsolmethod", "init", "notstudy", "zero");
                // the meshes the step uses: pairs of geometry and mesh tags, none at first
                stationary.propSet.registerProp(new StringListProp("mesh", "mesh", new String[0], ""));
                return stationary;
            case "StudyStep":
                return new HostFeatureOperation(type, "study", "", "studystep", "");
            case "Variables":
                return new HostFeatureOperation(type, "control", "");
            default:
                throw new FlException("Unknown_operation_X#" + type).addParameterPair("operation", type);
        }
    }

    /** A list of features made with these operations (a study's steps, a solver sequence's features). */
    static <T extends PropFeature> PropFeatureList<T> list(ModelEntity container, BiFunction<String, IOperation, T> make) {
        return new PropFeatureList<T>("feature", container) {
            @Override
            protected T newFeature(String tag, String type) {
                return make.apply(tag, HostFeatureOperation.create(type));
            }

            @Override
            protected void initFeature(T feature) {
                feature.setPropSet(feature.getOperation().getPropSet());
            }
        };
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public PropSet getPropSet() {
        return propSet;
    }

    /** A study step of the physics (a stationary step is one). */
    public boolean contributesPhysics() {
        return true;
    }
}
