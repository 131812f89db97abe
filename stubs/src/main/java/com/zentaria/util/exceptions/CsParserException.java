// Stand-in for the Zentaria host's error for an expression that cannot be parsed or evaluated.
package com.zentaria.util.exceptions;

public class CsParserException extends FlException {
    public CsParserException(String message) {
        super(message);
    }
}
