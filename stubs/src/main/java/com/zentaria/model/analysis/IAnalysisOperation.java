// Stand-in for the Zentaria host's analysis operation: the operation of a study step.
package com.zentaria.model.analysis;

import com.zentaria.model.operations.IOperation;

public interface IAnalysisOperation extends IOperation {
    /** Whether the step solves physics. */
    boolean contributesPhysics();
}
