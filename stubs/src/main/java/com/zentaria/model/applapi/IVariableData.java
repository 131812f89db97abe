// Stand-in for the Zentaria host's variable data of a model's physics: how variable names in expressions are completed (the stand-in's models have no physics, so names stay as written).
package com.zentaria.model.applapi;

public interface IVariableData {
    /** The expression with its names given their full scope. */
    String replaceWithCompleteNames(String expression, String scope);

    /** The expression without the model root's scope prefix. */
    String checkRemoveRoot(String expression);
}
