// Stand-in for the Zentaria host's selection operation: the operation of a named selection of the model.
package com.zentaria.model.operations;

public interface ISelectionOperation extends IOperation {
    /** Stops (or resumes) updating what depends on the selection. */
    void setNoDependentUpdate(boolean noUpdate);
}
