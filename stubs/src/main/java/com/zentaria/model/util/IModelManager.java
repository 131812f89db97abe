// Stand-in for the Zentaria host's model manager: the models the host has open and where they are stored.
package com.zentaria.model.util;

import com.zentaria.model.dbimodel.Model;

public interface IModelManager {
    /** The folder of the model with the tag (the working folder for a model not saved). */
    String getModelPath(String tag);

    /** The open model with the tag, or null. */
    Model getModel(String tag);

    /** A local model made from a copy of a model tree. */
    LocalModel createLocalModel(com.zentaria.model.data.Root root);
}
