// Stand-in for the Zentaria host's error for a work plane that cannot be set up from its input.
package com.zentaria.util.exceptions;

public class WorkPlaneException extends FlException {
    public WorkPlaneException(String message) {
        super(message);
    }
}
