// Stand-in for the Zentaria host's error for a feature that needs the CAD kernel in a sequence that does not use it.
package com.zentaria.util.exceptions;

public class CadKernelException extends FlException {
    public CadKernelException(String featureLabel, String sequenceLabel) {
        super("Feature_X_requires_the_CAD_kernel_in_Y#" + featureLabel + "#" + sequenceLabel);
    }
}
