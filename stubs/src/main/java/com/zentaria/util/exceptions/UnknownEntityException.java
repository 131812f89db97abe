// Stand-in for the Zentaria host's error for a reference to a model entity that does not exist.
package com.zentaria.util.exceptions;

public class UnknownEntityException extends FlException {
    public UnknownEntityException(String message) {
        super(message);
    }
}
