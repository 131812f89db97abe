// Stand-in for the Zentaria host's error that cancels the running operation.
package com.zentaria.util.exceptions;

public class CsCancelException extends FlException {
    public CsCancelException() {
        super("<CANCEL>");
    }

    @Override
    public boolean isCancelException() {
        return true;
    }
}
