// Stand-in for the Zentaria host's error: message keys (with '#'-separated parameters), front first, each with its parameter pairs.
package com.zentaria.util.exceptions;

import com.zentaria.util.classes.FlStringList;

import java.util.ArrayList;
import java.util.List;

public class FlException extends RuntimeException {
    private final List<String> messages = new ArrayList<>();
    private final ArrayList<ArrayList<String[]>> parameterPairs = new ArrayList<>();

    public FlException(String message) {
        super(message);
        addMessage(messages.size(), message);
    }

    public FlException(String message, String[] parameters) {
        this(parameters.length == 0 ? message : message + "#" + String.join("#", parameters));
    }

    public FlException(String message, Throwable cause) {
        super(message, cause);
        addMessage(0, message);
    }

    public FlException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof FlException) {
            FlException f = (FlException) cause;
            messages.addAll(f.messages);
            for (ArrayList<String[]> pairs : f.parameterPairs) {
                parameterPairs.add(new ArrayList<>(pairs));
            }
        } else {
            addMessage(0, cause == null ? null : cause.getMessage());
        }
    }

    private void addMessage(int index, String message) {
        messages.add(index, message);
        parameterPairs.add(index, new ArrayList<>());
    }

    public FlException addParameterPair(String name, Object value) {
        return addParameterPair(0, name, String.valueOf(value));
    }

    /** Adds a parameter pair to the message at the level (0 is the front message). */
    public FlException addParameterPair(int level, String name, String value) {
        parameterPairs.get(Math.min(level, parameterPairs.size() - 1)).add(new String[] {name, value});
        return this;
    }

    /** The parameter pairs of each message, front first: one String[][] of {name, value} rows per message. */
    public ArrayList<String[][]> getParameterPairs() {
        ArrayList<String[][]> pairs = new ArrayList<>();
        for (ArrayList<String[]> p : parameterPairs) {
            pairs.add(p.toArray(new String[0][]));
        }
        return pairs;
    }

    public FlStringList getMessages() {
        return new FlStringList(messages.toArray(new String[0]));
    }

    /** The front message key. */
    public String getErrorNumberMessage() {
        return messages.isEmpty() ? null : messages.get(0);
    }

    public void prependMessage(String message) {
        addMessage(0, message);
    }

    public void appendMessage(String message) {
        addMessage(messages.size(), message);
    }

    public void popMessageFront() {
        if (!messages.isEmpty()) {
            messages.remove(0);
            parameterPairs.remove(0);
        }
    }

    public boolean isCancelException() {
        return false;
    }

    /** The feature (or other model entity) in whose build the error arose; nothing in the stand-in reads it. */
    public void setOriginContext(Object context) {
    }

    /** The messages and parameter pairs as arrays, to send to another process: [0][0][0] the messages, [1][i] the pairs of message i. */
    public String[][][][] encodeException() {
        String[][][] pairs = new String[messages.size()][][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = parameterPairs.get(i).toArray(new String[0][]);
        }
        return new String[][][][] {{{messages.toArray(new String[0])}}, pairs};
    }

    public static FlException decodeException(String[][][][] data) {
        String[] msgs = data[0][0][0];
        FlException e = new FlException(msgs.length == 0 ? null : msgs[msgs.length - 1]);
        for (int i = msgs.length - 2; i >= 0; i--) {
            e.prependMessage(msgs[i]);
        }
        for (int i = 0; i < data[1].length; i++) {
            for (String[] pair : data[1][i]) {
                e.addParameterPair(i, pair[0], pair[1]);
            }
        }
        return e;
    }

    /** The message key at the level (0 is the front message). */
    public String getMessage(int level) {
        return messages.get(level);
    }

    @Override
    public String getMessage() {
        return String.join("\n", messages);
    }
}
