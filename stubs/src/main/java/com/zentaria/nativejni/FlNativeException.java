// Stand-in for the Zentaria host's error raised by a native kernel (no stand-in kernel raises it, so its symbols are never substituted).
package com.zentaria.nativejni;

import com.zentaria.util.exceptions.FlException;

public class FlNativeException extends FlException {
    public FlNativeException(String message) {
        super(message);
    }

    public void substituteSymbols(String symbol, String replacement) {
    }

    public FlNativeException addParameterPair(int messageIndex, String name, String value) {
        addParameterPair(name, value);
        return this;
    }
}
