// Stand-in for the Zentaria host's error: a message key (with '#'-separated parameters) and parameter pairs.
package com.zentaria.util.exceptions;

import java.util.ArrayList;
import java.util.List;

public class FlException extends RuntimeException {
    private final List<String> messages = new ArrayList<>();
    private final List<String[]> parameterPairs = new ArrayList<>();

    public FlException(String message) {
        super(message);
        messages.add(message);
    }

    public FlException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        messages.add(cause instanceof FlException ? ((FlException) cause).getErrorNumberMessage()
                : cause == null ? null : cause.getMessage());
        if (cause instanceof FlException) {
            parameterPairs.addAll(((FlException) cause).parameterPairs);
        }
    }

    public FlException addParameterPair(String name, String value) {
        parameterPairs.add(new String[] {name, value});
        return this;
    }

    public List<String[]> getParameterPairs() {
        return parameterPairs;
    }

    /** The message key that the error was made with, or the front one after prependMessage. */
    public String getErrorNumberMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public void prependMessage(String message) {
        messages.add(0, message);
    }

    public void appendMessage(String message) {
        messages.add(message);
    }

    public void popMessageFront() {
        if (!messages.isEmpty()) {
            messages.remove(0);
        }
    }

    public boolean isCancelException() {
        return false;
    }

    @Override
    public String getMessage() {
        return String.join("\n", messages);
    }
}
