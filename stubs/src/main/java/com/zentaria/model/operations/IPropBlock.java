// Stand-in for the Zentaria host's property block: a group of properties that an operation builds, told which operation it builds them for.
package com.zentaria.model.operations;

public interface IPropBlock {
    /** Which operation a block's properties are for. */
    interface IOperationInformation {
        IOperation getOperation();
    }
}
