// Stand-in for the Zentaria host's error raised by a native kernel (no stand-in kernel raises it).
package com.zentaria.nativejni;

import com.zentaria.util.exceptions.FlException;

import java.util.ArrayList;
import java.util.List;

public class FlNativeException extends FlException {
    private final List<String[]> substitutions = new ArrayList<>();

    public FlNativeException(String message) {
        super(message);
    }

    public void substituteSymbols(String symbol, String replacement) {
        substitutions.add(new String[] {symbol, replacement});
    }

    public FlNativeException addParameterPair(int messageIndex, String name, String value) {
        addParameterPair(name, value);
        return this;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        for (String[] s : substitutions) {
            message = message.replace(s[0], s[1]);
        }
        return message;
    }
}
